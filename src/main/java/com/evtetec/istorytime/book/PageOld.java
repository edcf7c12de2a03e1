/*
 * Holds one page's number, audio, image and turn-timer values, together with its text blocks,
 * animations and their start timings.
 */
package com.evtetec.istorytime.book;

import java.util.ArrayList;
import java.util.List;

public class PageOld {
	public int number;
	public int audioResource;
	public int imageResource;
	public int pageTurnTimer;

	public final List<TextBlock> textBlocks = new ArrayList<TextBlock>();

	public List<BookAnimation> animations = new ArrayList<BookAnimation>();
	public List<AnimationTiming> animationOrder = new ArrayList<AnimationTiming>();

	public boolean hasTextBlocks() {
		return textBlocks.size() > 0;
	}
}
