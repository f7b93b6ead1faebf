/*
 * ScrollView that turns a vertical drag into resizing a child PhotoView between full height and
 * two fifths of it, snapping to one of the two with an animation on release. onMeasure must run
 * first: its first pass finds the photo and records the limits. dispatchTouchEvent records the
 * down point and decides whether the gesture scrolls; onTouchEvent then either forwards to
 * ScrollView or resizes through setPhotoHeight, which the snap animation also drives.
 */
package com.cydeza.meicloud.imgload;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.widget.imagepreview.PhotoView;

public class PhotoScrollView extends ScrollView {

	private String TAG = "PhotoScrollView";
	private PhotoView photoView;
	private boolean firstMeasure = true;
	private int maxHeight, minHeight;
	private int maxWidth, minWidth;

	private long animDuration = 300;
	private ValueAnimator heightAnimator;

	private float lastRawY;
	private boolean expanded = true;
	private int currentHeight = 0;
	private boolean pulling = false;
	private float downRawY;

	public PhotoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 仅在单点触摸，且图片未展开或未被缩放时，才交给父类判断是否拦截
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Multi-touch is never intercepted, so a pinch reaches the photo; while expanded, a scale
		// other than 1.0 or 0.9999 also blocks interception.
		if (ev.getPointerCount() != 1 ||
				(expanded && photoView.getScale() != 1.0f && photoView.getScale() != 0.9999f))
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 按下时记录位置，移动时判断是否交由ScrollView自身滚动处理
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downRawY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Decided during a gesture only while no height drag has started (lastRawY 0) and
				// the photo sits at minHeight. Example: collapsed, scrollY 0, down at 500, move to
				// 480 gives pulling true.
				if (!pulling) {
					// 图片已收起且内容已滚动或向上滑动时，由ScrollView滚动
					pulling = lastRawY == 0f &&
							currentHeight == minHeight &&
							(getScrollY() != 0 || (getScrollY() == 0 && ev.getRawY() < downRawY));
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/* 滑动时调整图片高度，滚动状态下交给ScrollView处理 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pulling){
			boolean consume = super.onTouchEvent(ev);
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				lastRawY = 0;
				pulling = false;
			}
			return consume;
		}

		switch (ev.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// lastRawY is nonzero only after a move, so a tap never snaps; ending below the
				// down point expands, anything else collapses.
				if (lastRawY != 0){
					animateToState(ev.getRawY() - downRawY > 0);
				}
				lastRawY = 0;
				break;
			case MotionEvent.ACTION_MOVE: {
				float rawY = ev.getRawY();
				// The first move only records the position; later ones add the delta. Example:
				// height 800, lastRawY 300, rawY 312 gives (int)(812.5) = 812.
				if (lastRawY != 0){
					//累加差值后转成int
					int adjusting = (int) (((FrameLayout.LayoutParams) photoView.getLayoutParams()).height + rawY - lastRawY + 0.5f);
					setPhotoHeight(adjusting);
				}
				lastRawY = rawY;
				break;
			}

		}
		return true;
	}

	/**
	 * Clamps to minHeight..maxHeight and stores the result in currentHeight, which
	 * dispatchTouchEvent compares with minHeight to detect the collapsed state.
	 */
	private void setPhotoHeight(int height) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) photoView.getLayoutParams();
		lp.height = height;
		if (lp.height > maxHeight)
			lp.height = maxHeight;
		else if (lp.height < minHeight)
			lp.height = minHeight;
		currentHeight = lp.height;
		Logger.debug(TAG, "修改高度为:" + currentHeight);
		photoView.setLayoutParams(lp);
		photoView.refreshDisplay();
	}

	private void animateToState(boolean newState) {
		expanded = newState;
		if (expanded) {
			photoView.onExpand();
		} else {
			photoView.onCollapse();
		}
		// A single animator is created on first use and reused; cancelling first keeps two
		// animations from fighting over the height.
		if (heightAnimator != null) {
			heightAnimator.cancel();
		} else {
			heightAnimator = new ValueAnimator();
			heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int currentAlpha = (Integer) animation.getAnimatedValue();
					setPhotoHeight(currentAlpha);
				}
			});
		}
		heightAnimator.setIntValues(photoView.getLayoutParams().height, expanded ? maxHeight : minHeight);
		heightAnimator.setDuration(animDuration);
		heightAnimator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only the first pass sets the limits, so later layouts keep the current height; 1000 px
		// gives minHeight 1000/5*2 = 400.
		if (firstMeasure) {
			firstMeasure = false;
			Logger.debug(TAG, "onMeasure:width:" + getMeasuredWidth() + "---height:" + getMeasuredHeight());
			photoView = (PhotoView) findViewById(R.id.item_rawphoto_iv_photo);
			Logger.debug(TAG, "mPhotoView:" + photoView);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) photoView.getLayoutParams();
			maxHeight = getMeasuredHeight();
			minHeight = maxHeight / 5 * 2;
			lp.height = maxHeight;
			currentHeight = lp.height;

			maxWidth = getMeasuredWidth();
			minWidth = maxWidth / 5 * 2;
			lp.width = maxWidth;

			photoView.setLayoutParams(lp);
			photoView.refreshDisplay();
		}
	}

}
