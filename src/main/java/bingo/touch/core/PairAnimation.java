package bingo.touch.core;

import android.view.animation.Animation;

/**
 * The animations of a page change: the page coming in and the page going out.
 */
public class PairAnimation {

	private Animation inAnimation;
	private Animation outAnimation;

	public PairAnimation(Animation inAnimation, Animation outAnimation) {
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}

	public Animation getInAnimation() {
		return inAnimation;
	}

	public Animation getOutAnimation() {
		return outAnimation;
	}
}
