package com.evtetec.istorytime.book;

/*
 * A class that holds per-page sound effect info: the sound ID and
 * the filename (if applicable).
 */
public class SoundEffect {
	/**
	 * Plain data holder whose fields start as null and 0.
	 */
	public String soundFileName;
	public int soundID;
}
