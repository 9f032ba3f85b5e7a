/*
 * Lays out diary children at fixed vertical positions and scrolls them vertically by hand,
 * handling drag, fling, snap-back and edge swipes. A GestureDetectorCompat turns touches into
 * three kinds of action: drags that move scrollOffset through scrollTo, flings that drive a
 * Scroller polled by the flingSnap runnable, and taps or long presses that are routed by child tag
 * to the DiaryEventListener. onLayout sets contentHeight, which every scroll bound reads, so the
 * bounds are only right after a layout pass. When a fling or a release leaves the view past the
 * top or past the content end, the Scroller is restarted toward that edge, and topSnapRunnable or
 * bottomSnapRunnable animates it there; onScrollChanged reports bottom overscroll to the listener.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;

import net.rentebex.daygram.App;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.util.ViewHelper;

public class DiaryScrollLayout extends ViewGroup {
	private DiaryEventListener eventListener;
	
	/**
	 * Extra scroll range below the content. Drags may go this far past the last full position
	 * before they are clamped, and the value is passed as the range to onOverscroll.
	 */
	private final int bottomMargin = ViewHelper.scaleValue(100);
	
	private int contentHeight = 0;
	/**
	 * The layout's own record of the vertical scroll position, kept equal to getScrollY by the
	 * gesture and snap paths; a negative value means the content is pulled down past the top.
	 */
	private int scrollOffset = 0;
	/**
	 * scrollOffset captured at each touch down, so that onScrollChanged can tell whether the
	 * gesture began exactly at the bottom.
	 */
	private int touchDownOffset = 0;
	/**
	 * While set, onScroll consumes drags without moving anything; flings, taps and snaps still
	 * run.
	 */
	private boolean scrollLocked;
	
	private final GestureDetectorCompat gestureDetector;
	private final Scroller scroller;
	
	/**
	 * A cell built with a top is inset and placed from that top. A fullWidth child is placed from
	 * its bottom value instead. The 0 by 0 size passed to super is not used, because onLayout
	 * measures every child with its own specs.
	 */
	public static class DiaryLayoutParams extends ViewGroup.LayoutParams {
		private int top;
		private boolean fullWidth;
		private int bottom;
		
		public DiaryLayoutParams(int top) {
			super(0, 0);
			this.top = top;
			fullWidth = false;
		}
		
		public DiaryLayoutParams(int bottom, boolean fullWidth) {
			super(0, 0);
			this.top = -1;
			this.bottom = bottom;
			this.fullWidth = fullWidth;
		}
	}
	
	/* Callbacks for taps, edge swipes and overscroll on the diary */
	public interface DiaryEventListener {
		void onPreviousMonth();
		void  onNextMonth();
		void onDayTapped(Integer day);
		void onEntryLongPressed(DiaryItem entry);
		void onEntryTapped(DiaryItem entry);
		boolean onOverscroll(int offset, int range, boolean startedAtBottom);
		void onOverscrollBottom();
	}
	
	public DiaryScrollLayout(Context context) {
		super(context);
		scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
		// Polls the Scroller once per animation frame during a fling. If the position passes 80
		// scaled pixels above the top, or passes bottomLimit (contentHeight - height +
		// bottomMargin), it aborts the fling and starts a 500 ms scroll back to 0 or to
		// contentHeight - height. Otherwise it follows the fling, and when the fling ends inside
		// the overscroll band it still snaps back.
		final Runnable flingSnap = new Runnable() {
			@Override
			public void run() {
				int overScrollDelta = ViewHelper.scaleValue(80);
				int topLimit = -overScrollDelta;
				int bottomLimit = (contentHeight - getHeight() + bottomMargin);
				boolean working = scroller.computeScrollOffset();
				int pos = scroller.getCurrY();
				if (pos < topLimit) {
					scroller.abortAnimation();
					int dur = 500;
					// Starting from pos, a delta of -pos always ends at 0; for example, -200
					// scrolls by +200.
					scroller.startScroll(0, pos, 0, -pos, dur);
					post(topSnapRunnable);
				} else if (pos > bottomLimit) {
					scroller.abortAnimation();
					int dur = 500;
					// The target is contentHeight - getHeight(), the last fully filled position,
					// not bottomLimit. For example, with contentHeight 2000, height 800 and pos
					// 1350, the delta is -150 and the scroll ends at 1200.
					scroller.startScroll(0, pos, 0, -(pos-(contentHeight - getHeight())), dur);
					post(bottomSnapRunnable);
				} else {
					scrollTo(0, pos);
					if (working) {
						postOnAnimation(this);
					} else {
						// The fling has ended, so scrollOffset is synced here, letting the next
						// drag continue from the resting position.
						scrollOffset = pos;
						scrollTo(0, scrollOffset);
						if (pos < 0) {
							int dur = 500;
							scroller.startScroll(0, pos, 0, -pos, dur);
							post(topSnapRunnable);
						} else if (pos > (contentHeight - getHeight())) {
							int dur = 500;
							scroller.startScroll(0, pos, 0, -(pos - (contentHeight - getHeight())), dur);
							post(bottomSnapRunnable);
						}
					}
				}
			}
		};
		gestureDetector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
			@Override public void onShowPress(MotionEvent e) { }
			@Override
			public boolean onDown(MotionEvent event) {
				// Stops any running fling or snap so a new touch takes over from where things are.
				// The posted runnables then see a finished Scroller and stop after one last frame.
				touchDownOffset = scrollOffset;
				scroller.forceFinished(true);
				return true;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int velX = (int) velocityX;
				int velY = (int) velocityY;
				// Edge swipe: a fling starting within 30 raw pixels of the left edge and moving
				// right faster than 1000 px/s goes to the previous month. The mirror case at the
				// right edge goes to the next month. Either case skips scrolling.
				if (e1.getX() < 30 && velocityX > 1000) {
					eventListener.onPreviousMonth();
					return true;
				} else if (e1.getX() > (getWidth() - 30) && velocityX < -1000) {
					eventListener.onNextMonth();
					return true;
				}
				// Velocity is negated because a downward finger motion must lower scroll Y. The Y
				// bounds are unbounded, so flingSnap applies the limits itself, and min X equal to
				// max X equal to 0 pins horizontal motion.
				scroller.fling(0, scrollOffset, velX, -velY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
				post(flingSnap);
				return true;
			}
			@Override
			public void onLongPress(MotionEvent event) {
				View childView = findChildAt(event);
				if (childView != null && eventListener != null) {
					Object tag = childView.getTag();
					if (tag != null && tag instanceof DiaryItem) {
						eventListener.onEntryLongPressed((DiaryItem) tag);
					}
				}
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scrollLocked) {
					return true;
				}
				// distanceY is positive when the finger moves up. Pulling down past 80 scaled
				// pixels above the top pins the offset there and reports the event unhandled.
				if ((scrollOffset + distanceY) < -ViewHelper.scaleValue(80) && distanceY < 0) {
					scrollOffset = -ViewHelper.scaleValue(80);
					scrollTo(0, scrollOffset);
					return false;
				}
				// Once the visible bottom is already beyond contentHeight + bottomMargin, further
				// upward drags pin the offset at its maximum.
				if (((scrollOffset + getHeight()) > (contentHeight + bottomMargin)) && distanceY > 0) {
					scrollOffset = (contentHeight - getHeight()) + bottomMargin;
					scrollTo(0, scrollOffset);
					return false;
				}
				// The float distance is truncated on the int compound add, and the result is
				// clamped to the bottom limit. For example, with contentHeight 2000, height 800
				// and bottomMargin 100, the offset never exceeds 1300.
				scrollOffset += distanceY;
				if (scrollOffset > (contentHeight - getHeight() + bottomMargin)) {
					scrollOffset = (contentHeight - getHeight()) + bottomMargin;
				}
				scrollTo(0, scrollOffset);
				return true;
			}
			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				View v = findChildAt(event);
				if (v != null && v.getTag() != null) {
					Object tag = v.getTag();
					if (tag instanceof Integer) {
						if (eventListener != null) {
							eventListener.onDayTapped((Integer)tag);
						}
					} else if (tag instanceof DiaryItem) {
						if (eventListener != null) {
							eventListener.onEntryTapped((DiaryItem)tag);
						}
					}
				}
				// Reports the tap as handled whenever it landed on any child, even one whose tag
				// matched neither type.
				return (v != null);
			}
		});
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children placed from top are inset 12 scaled pixels on each side and shifted up by 70
		// scaled pixels, and contentHeight becomes the bottom of the last such cell. Full-width
		// children are stacked instead, each pushed down by the heights of the earlier full-width
		// children plus a 21 scaled pixel gap.
		int leftMargin = ViewHelper.scaleValue(12);
		int rightEdge = getWidth() - ViewHelper.scaleValue(12);
		int widthMeasure = rightEdge - leftMargin;
		int heightMeasure = getHeight();
		int cellTopMargin = ViewHelper.scaleValue(70);
		int summaryTopMargin = -cellTopMargin;
		boolean foundAnyFullWidth = false;
		for (int x = 0; x < getChildCount(); x++) {
			View child = getChildAt(x);
			DiaryLayoutParams dlp = (DiaryLayoutParams) child.getLayoutParams();
			if (!dlp.fullWidth) {
				int widthSpec = MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.EXACTLY);
				int heightSpec = MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.AT_MOST);
				child.measure(widthSpec, heightSpec);
				// For example, at scale 1 a top of 300 puts the cell at 230.
				int top = dlp.top - cellTopMargin;
				int bottom = top + child.getMeasuredHeight();
				child.layout(leftMargin, top, rightEdge, bottom);
				contentHeight = bottom;
			} else {
				foundAnyFullWidth = true;
				leftMargin = 0;
				rightEdge = getWidth();
				widthMeasure = rightEdge - leftMargin;
				int widthSpec = MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.EXACTLY);
				int heightSpec = MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.AT_MOST);
				child.measure(widthSpec, heightSpec);
				int top = dlp.bottom + summaryTopMargin;
				int bottom = top + child.getMeasuredHeight();
				child.layout(leftMargin, top, rightEdge, bottom);
				// At scale 1, with two full-width children of height 100, the first is placed at
				// its bottom - 70 and the second at its bottom + 51 (-70 + 100 + 21).
				summaryTopMargin += child.getMeasuredHeight() + ViewHelper.scaleValue(21);
				contentHeight = summaryTopMargin;
			}
		}
		// Keeps contentHeight no smaller than the view, so contentHeight - getHeight() used by the
		// scroll bounds is never negative.
		if (contentHeight < getHeight()) {
			contentHeight = getHeight();
		}
		
		if (foundAnyFullWidth) {
			contentHeight += cellTopMargin;
		}
		
		scroller.setFinalY(contentHeight);
	}
	
	/**
	 * Advances the Scroller one step per animation frame, keeping scrollOffset equal to the drawn
	 * position, and reposts itself until the Scroller reports it is finished.
	 */
	private final Runnable topSnapRunnable = new Runnable() {
		@Override
		public void run() {
			boolean working = scroller.computeScrollOffset();
			int pos = scroller.getCurrY();
			scrollTo(0, pos);
			scrollOffset = pos;
			if (working) {
				postOnAnimation(this);
			}
		}
	};
	
	/**
	 * Runs the same frame loop as topSnapRunnable, posted for the snaps toward the content end.
	 */
	private final Runnable bottomSnapRunnable = new Runnable() {
		@Override
		public void run() {
			boolean working = scroller.computeScrollOffset();
			int pos = scroller.getCurrY();
			scrollTo(0, pos);
			scrollOffset = pos;
			if (working) {
				postOnAnimation(this);
			}
		}
	};
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int bottomScrollY = (contentHeight - getHeight());
		if (t > bottomScrollY) {
			int offset = t - bottomScrollY;
			boolean atBottom = (touchDownOffset == bottomScrollY);
			boolean cancel = eventListener.onOverscroll(offset, bottomMargin, atBottom);
			if (cancel) {
				scroller.abortAnimation();
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean snapping = false;
		if (event.getActionMasked() == MotionEvent.ACTION_UP && scroller.isFinished()) {
			int contentOffset = getScrollY();
			if (contentOffset < 0) {
				scroller.startScroll(0, contentOffset, 0, -contentOffset, 300);
				post(topSnapRunnable);
				snapping = true;
			} else if ((getHeight() + contentOffset) > contentHeight) {
				eventListener.onOverscrollBottom();
				scroller.startScroll(0, contentOffset, 0, -(contentOffset-(contentHeight - getHeight())), 300);
				post(bottomSnapRunnable);
				snapping = true;
			}
		}
		return gestureDetector.onTouchEvent(event) || snapping;
	}
	
	public void setDiaryEventListener(DiaryEventListener listener) {
		this.eventListener = listener;
	}
	
	public void unlockScrolling() {
		this.scrollLocked = false;
	}
	
	public void lockScrolling() {
		this.scrollLocked = true;
	}
	
	/**
	 * Hit test in content coordinates: getScrollY is added to the touch y because children keep
	 * their unscrolled positions. The inequalities are strict, so a point exactly on an edge
	 * misses, and the first child in order wins.
	 */
	private View findChildAt(MotionEvent event) {
		float x = event.getX();
		float y = event.getY() + getScrollY();
		for (int w = 0; w < getChildCount(); w++) {
			View child = getChildAt(w);
			if (child.getLeft() < x && child.getRight() > x
					&& child.getTop() < y && child.getBottom() > y) {
				return child;
			}
		}
		return null;
	}
	
	/**
	 * FOCUS_DOWN animates over 350 ms from the current position to contentHeight - height and does
	 * nothing if already there. FOCUS_UP only logs, and any other value throws.
	 */
	public void arrowScroll(int direction) {
		if (direction == View.FOCUS_DOWN) {
			int startY = getScrollY();
			scroller.abortAnimation();
			int deltaY = contentHeight - getHeight() - startY;
			if (deltaY != 0) {
				scroller.startScroll(0, startY, 0, deltaY, 350);
				post(bottomSnapRunnable);
			}
		} else if (direction == View.FOCUS_UP) {
			App.logDebug("Not supported flag (ScrollView.FOCUS_UP) yet");
		} else {
			throw new IllegalArgumentException("Unsupported flag: " + direction 
					+ ", must be in ScrollView.FOCUS_DOWN or FOCUS_UP");
		}
	}
}
