/*
 * Detects the soft keyboard appearing and disappearing by comparing the activity's visible display
 * height on each global layout pass with the last height kept. attach creates a watcher and sets
 * its listener. The layout listener is registered in the constructor, and the class never removes
 * it.
 */
package com.cydeza.meicloud.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardWatcher {

	private View decorView;
	private OnKeyboardChangeListener listener;

	/**
	 * A value of 0 means no baseline height has been recorded yet.
	 */
	int lastVisibleHeight;

	public SoftKeyboardWatcher(Activity mAct) {
		decorView = mAct.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect   rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				int visibleDisplayHeight = rect.height();
				System.out.println(""+visibleDisplayHeight);
				// The first layout pass only records the baseline and triggers no callback.
				if (lastVisibleHeight == 0) {
					lastVisibleHeight = visibleDisplayHeight;
					return;
				}
				if (lastVisibleHeight == visibleDisplayHeight) {
					return;
				}

				// A shrink of more than 200 px reports that the keyboard is shown; going from 1800
				// to 1000 reports 800. Changes of 200 px or less leave the baseline as it is, so
				// several small changes can add up past the threshold.
				if (lastVisibleHeight - visibleDisplayHeight > 200) {
				    if(listener!=null)
					listener.onKeyboardShown(lastVisibleHeight - visibleDisplayHeight);
					lastVisibleHeight = visibleDisplayHeight;
					return;
				}
				if (visibleDisplayHeight - lastVisibleHeight > 200) {

				    if(listener!=null)
					listener.onKeyboardHidden(visibleDisplayHeight - lastVisibleHeight);
					lastVisibleHeight = visibleDisplayHeight;
					return;
				}

			}

		});

	}

	/**
	 * Private, so a listener can be set only through attach.
	 */
	private void setListener(OnKeyboardChangeListener listener) {
		this.listener = listener;
	}

	public interface OnKeyboardChangeListener {

		void onKeyboardShown(int keyboardHeight);

		void onKeyboardHidden(int keyboardHeight);

	}

	public static void attach(Activity mAct, OnKeyboardChangeListener listener) {
		// The listener is set after the constructor has registered for layout events. The null
		// checks in the callback cover any pass that runs before then.
		new SoftKeyboardWatcher(mAct).setListener(listener);
	}
}
