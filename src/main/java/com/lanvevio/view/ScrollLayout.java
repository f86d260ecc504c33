/*
 * Lays its children out side by side at full width each, and moves between them by scrolling the
 * layout itself. onInterceptTouchEvent decides when a gesture becomes a page drag, and
 * onTouchEvent scrolls with the finger. On release it picks a page from the fling speed or the
 * nearest page, and snapToScreen animates there through the Scroller that computeScroll advances.
 * mCurScreen holds the current page, and setPage is the only place that changes it and tells the
 * listener.
 */
package com.lanvevio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页容器: 每个子 View 占一整页, 手指左右滑动或 snapToScreen 切换, 页码变化时通知 OnViewChangeListener
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling threshold in pixels per second, matching the computeCurrentVelocity(1000) call below.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private OnViewChangeListener mOnViewChangeListener;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mDragging;
	/** 引导页模式: 任意方向的拖动都翻页; 否则只有横向为主的拖动才翻页, 竖向留给子 View */
	private boolean guide = true;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	public void setGuide(boolean guide) {
		this.guide = guide;
	}

	/** 直接跳到指定页, 没有动画 */
	public void setCurlayout(int whichScreen) {
		// Clamped to 0..count-1; with no children this gives 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mScroller.abortAnimation();
		scrollTo(whichScreen * getWidth(), 0);
		setPage(whichScreen);
	}

	/** 滑动到指定页 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// The duration is two milliseconds per pixel, so a full 1080 px page takes 2160 ms.
		int delta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		// The page and listener change at once, before the animation ends.
		setPage(whichScreen);
	}

	private void setPage(int page) {
		// Asking for the current page again sends no callback.
		if (page != mCurScreen) {
			mCurScreen = page;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(page);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Children get the layout's own measure specs, so each one is as large as the layout.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + width, b - t);
			left += width;
		}
		// After a size change such as rotation, the offset is recomputed from mCurScreen, because
		// the old offset was measured in the old width.
		if (changed) {
			mScroller.abortAnimation();
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch while a snap is still animating is taken at once, so the user can catch the
			// moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			float dy = Math.abs(ev.getY() - mLastMotionY);
			// Outside guide mode, a mostly vertical move is left to the child, for example a
			// scrolling list.
			if (dx > mTouchSlop && (guide || dx > dy)) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Once this returns true, later events go to onTouchEvent. mLastMotionX still holds the
		// down point, so the first scroll step covers the distance moved so far.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int max = (getChildCount() - 1) * getWidth();
			// Clamped so the finger cannot pull past the first or last page; three children of
			// width 1080 give a max of 2160.
			scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, max)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, which brings in the previous page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else if (getWidth() > 0) {
				// Otherwise it snaps to the nearest page by offset: width 1080 and offset 1700
				// give (1700+540)/1080 = 2. The width check avoids dividing by zero before layout.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}
}
