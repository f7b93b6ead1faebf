/*
 * Shows a small dropdown menu beside an anchor view, created on the first show and reused
 * afterwards. A tap on its create row closes it and forwards the click to the caller's listener.
 */
package com.cydeza.meicloud.widget.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DialogUtils;

/**
 * 自定义分享空间弹出框
 */
public class PopupShareSpace implements OnClickListener {
	
	private String tag = "PopupShareSpace";
	
	private PopupWindow popupWindow;
	
	private OnClickListener clickListener;
	
	private Activity activity;
	
	private View anchorView;
	
	public PopupShareSpace(Activity activity, View anchorView, OnClickListener listener) {
		this.activity = activity;
		this.anchorView = anchorView;
		this.clickListener = listener;
	}

	public void show() {
		if (popupWindow == null) {
			initPopup();
		}
		// Shifts the popup 11dp left and 4dp up from the anchor, aligned to the anchor's right
		// edge.
		int offsetX = -DensityUtils.dpToPx(activity, 11);
		int offsetY = -DensityUtils.dpToPx(activity, 4);
		popupWindow.showAsDropDown(anchorView, offsetX, offsetY, Gravity.RIGHT);
	}
	
	private void initPopup() {
		View contentView = View.inflate(activity, R.layout.popup_share_space, null);
		
		contentView.findViewById(R.id.popup_share_space_ll_create).setOnClickListener(this);
		
		// Fixed at 145dp wide and as tall as its content; the true argument makes the popup
		// focusable.
		popupWindow = new PopupWindow(contentView, DensityUtils.dpToPx(activity, 145), 
				LayoutParams.WRAP_CONTENT, true);
		
		popupWindow.setTouchable(true);     
		popupWindow.setOutsideTouchable(true);
		
		popupWindow.getContentView().setFocusableInTouchMode(true);     
		popupWindow.getContentView().setFocusable(true);
		
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Every dismissal calls DialogUtils undim on the activity.
				DialogUtils.getInstance().undim(activity);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Closes before forwarding, so the caller's handler runs with the popup already gone.
		popupWindow.dismiss();
		clickListener.onClick(v);
	}

}
