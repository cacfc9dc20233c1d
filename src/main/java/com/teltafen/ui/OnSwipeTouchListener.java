package com.teltafen.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into swipes: onSwipeTop, onSwipeRight, onSwipeLeft and
 * onSwipeBottom, each returning whether it handled the swipe. A touch that is no swipe is left to
 * the view, so its click listener still gets taps.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Return true to consume the swipe; false leaves the touch to the view.
	 */
	public boolean onSwipeTop() {
		return false;
	}

	public boolean onSwipeRight() {
		return false;
	}

	public boolean onSwipeLeft() {
		return false;
	}

	public boolean onSwipeBottom() {
		return false;
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// When both distances are equal, the vertical branch decides.
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// the longer axis decides the direction
			if (Math.abs(diffX) > Math.abs(diffY)) {
				// Distance is in pixels and velocity in pixels per second, so a 150 px move at 80
				// px/s is no swipe.
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					return diffX > 0 ? onSwipeRight() : onSwipeLeft();
				}
			} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
				// View Y grows downward, so a positive diffY is a swipe toward the bottom.
				return diffY > 0 ? onSwipeBottom() : onSwipeTop();
			}
			return false;
		}
	}
}
