package com.evtetec.istorytime.book;

/*
 * This is a struct class that wraps all of the information held by the 
 * reader.
 */
public class ReaderState {
	public ReaderStates state;
	
	public int page;
	public int block;
	public int action;
	
	public enum ReaderStates {
		UNINITIALIZED,
		PREPARING,
		STOPPED,
		PLAYING,
		PAUSED,
		COMPLETE
	}
	
	/**
	 * A value of -1 in page, block and action means no position has been set yet.
	 */
	public ReaderState() {
		state = ReaderStates.UNINITIALIZED;
		page = -1;
		block = -1;
		action = -1;
	}
}
