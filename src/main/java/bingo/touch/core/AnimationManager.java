package bingo.touch.core;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * The page slides.
 */
public class AnimationManager {

	/**
	 * The opposite direction, which takes a page back the way it came.
	 */
	public static String getOptSlideType(String slideType) {
		switch (AnimationType.valueOf(slideType)) {
		case left:
			return AnimationType.right.name();
		case right:
			return AnimationType.left.name();
		case up:
			return AnimationType.down.name();
		default:
			return AnimationType.up.name();
		}
	}

	/**
	 * Both pages move the same way: the new one from the far edge into place, the old one out
	 * over the near edge. Going back is the slide of the opposite type.
	 */
	public static PairAnimation getPairAnimation(Context context, AnimationType type, boolean back) {
		float x = 0, y = 0;
		switch (type) {
		case left:
			x = 1;
			break;
		case right:
			x = -1;
			break;
		case up:
			y = 1;
			break;
		case down:
			y = -1;
			break;
		}
		long duration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
		return new PairAnimation(slide(x, y, 0, 0, duration), slide(0, 0, -x, -y, duration));
	}

	private static Animation slide(float fromX, float fromY, float toX, float toY, long duration) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
				Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(duration);
		return animation;
	}
}
