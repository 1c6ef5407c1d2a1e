package com.tallario.puzzle;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on the view into one call of onSwipeTop, onSwipeDown, onSwipeLeft or
 * onSwipeRight, by the larger of the horizontal and the vertical distance. Override the ones
 * needed.
 */
public class OnSwipeMotionListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	public OnSwipeMotionListener(Context context) {
		gestureDetector = new GestureDetector(context, new SwipeGestureListener());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeTop() {
	}

	public void onSwipeDown() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		// The view is not clickable, so the gesture is claimed from its first touch.
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent start, MotionEvent end,
				float velocityX, float velocityY) {

			float diffX = end.getX() - start.getX();
			float diffY = end.getY() - start.getY();

			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (diffX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
			} else if (diffY > 0) {
				onSwipeDown();
			} else if (diffY < 0) {
				onSwipeTop();
			}
			return true;
		}
	}
}
