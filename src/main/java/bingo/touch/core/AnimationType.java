package bingo.touch.core;

/**
 * The direction a new page slides in: left comes in from the right edge moving left, and so on.
 */
public enum AnimationType {
	left, right, up, down
}
