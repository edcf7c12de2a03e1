package com.evtetec.istorytime.book;

import java.util.ArrayList;
import java.util.List;

/*
 * A block of text with its line count, timer, highlight lengths
 * and word key timings.
 */
public class TextBlock {	
	public String text;
	/**
	 * Final, so the list instance is fixed. Callers add to it instead of replacing it.
	 */
	final public ArrayList<Integer> specialWords = new ArrayList<Integer>(); 
	public int[] highlightLengths;
	public int timer;
	public int lineCount;
	public List<Integer> wordKeytimings = new ArrayList<Integer>();
	
	@Override
	public String toString() {
		if(text == null)
			return "";
		else
			return text;
	}
}
