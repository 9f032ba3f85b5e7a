/*
 * A View.OnTouchListener that feeds touches to a GestureDetector and turns flings into four
 * directional callbacks, plus tap and long-press hooks meant for subclasses. A fling counts only
 * along its dominant axis, and only when both its distance and its speed on that axis exceed 80
 * scaled units. The tap, long-touch, up and down hooks do nothing by default.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.rentebex.daygram.util.ViewHelper;

public class SwipeTouchListener implements View.OnTouchListener {
	/**
	 * Set true on every recognised swipe and never cleared or read in this class.
	 */
	private boolean swiping;
	private final GestureDetector gestureDetector;
	
	public SwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new SwipeGestureListener());
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		private final int minSwipeDistance = ViewHelper.scaleValue(80);
		private final int minSwipeVelocity = ViewHelper.scaleValue(80);
		
		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true is needed for the detector to keep tracking the gesture and later
			// report flings and taps.
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// For example, diffX 150 and diffY 40 is horizontal, so at scale 1 with velocityX 500
			// it calls onSwipeRight. An exception from any callback is printed and makes the fling
			// report false.
			boolean result = true;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > minSwipeDistance
							&& Math.abs(velocityX) > minSwipeVelocity) {
						if (diffX > 0) {
							swiping = true;
							onSwipeRight();
						} else {
							swiping = true;
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > minSwipeDistance
							&& Math.abs(velocityY) > minSwipeVelocity) {
						if (diffY > 0) {
							swiping = true;
							onSwipeDown();
						} else {
							swiping = true;
							onSwipeUp();
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				result = false;
			}
			return result;
		}
		
		@Override
		public void onLongPress(MotionEvent event) {
			onLongTouch(event);
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			onTap(event);
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Returns false because the tap was already delivered through onSingleTapUp.
			return false;
		}
	}
	
	public void onTap(MotionEvent event) {
		
	}
	
	public void onLongTouch(MotionEvent event) {
		
	}
	
	public void onSwipeRight() {
		// Throws unless overridden
		throw null;
	}

	public void onSwipeLeft() {
		// Throws unless overridden
		throw null;
	}

	public void onSwipeUp() {

	}

	public void onSwipeDown() {

	}
}
