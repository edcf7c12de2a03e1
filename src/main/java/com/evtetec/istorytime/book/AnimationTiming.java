package com.evtetec.istorytime.book;

/**
 * Pairs an animation with the page time at which it starts.
 */
public class AnimationTiming {
	
	/** the animation this timing belongs to */
	public BookAnimation animation;
	
	/** time when the animation should start */
	public int time;

	public AnimationTiming(BookAnimation bookAnimation, int time) {
		this.animation = bookAnimation;
		this.time = time;
	}

}
