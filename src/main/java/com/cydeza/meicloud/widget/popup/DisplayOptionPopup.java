/*
 * Shows a drop-down for choosing a list or thumbnail layout and a sort order, with a check icon
 * marking each current choice. The popup view is built on the first show() and reused afterwards.
 * Opening it dims HomeActivity.activityInstance, and any dismissal undims it. A tapped row closes
 * the popup and, for sort rows, moves the check icon itself, then passes the same view to the
 * caller's listener, which must call setViewMode for layout rows.
 */
package com.cydeza.meicloud.widget.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DialogUtils;

public class DisplayOptionPopup implements View.OnClickListener{

    private Context context;
    private View anchorView;
    private PopupWindow popupWindow;
    /**
     * Receives every row click after the popup has handled it; the view's id tells which row was
     * tapped.
     */
    private View.OnClickListener itemClickListener;
    private String tag = "PopupDisplayOption";

    /**
     * Check marks beside the active option; these stay null until the first show() assigns them.
     */
    private ImageView listViewIcon, thumbViewIcon;
    private ImageView orderByTimeIcon, orderByUploadIcon, orderByNameIcon;

    public DisplayOptionPopup(Context context, View anchorView, View.OnClickListener itemClickListener) {
        this.context = context;
        this.anchorView = anchorView;
        this.itemClickListener = itemClickListener;
    }

    public void show() {
        // Building only once keeps the icon states set earlier when the popup is shown again.
        if(popupWindow == null) {
            View popupView = View.inflate(context, R.layout.popup_display_option, null);
            listViewIcon = (ImageView) popupView.findViewById(R.id.popup_display_iv_list_view);
            thumbViewIcon = (ImageView) popupView.findViewById(R.id.popup_display_iv_thumb_view);
            orderByTimeIcon = (ImageView) popupView.findViewById(R.id.popup_display_iv_orderby_time);
            orderByUploadIcon = (ImageView) popupView.findViewById(R.id.popup_display_iv_orderby_upload);
            orderByNameIcon = (ImageView) popupView.findViewById(R.id.popup_display_iv_orderby_name);

            View listView = popupView.findViewById(R.id.popup_display_rl_list_view);
            View thumbView = popupView.findViewById(R.id.popup_display_rl_thumb_view);
            View orderByTime = popupView.findViewById(R.id.popup_display_rl_orderby_time);
            View orderByUpload = popupView.findViewById(R.id.popup_display_rl_orderby_upload);
            View orderByName = popupView.findViewById(R.id.popup_display_rl_orderby_name);

            listView.setOnClickListener(this);
            thumbView.setOnClickListener(this);
            orderByTime.setOnClickListener(this);
            orderByUpload.setOnClickListener(this);
            orderByName.setOnClickListener(this);

            // The by-time row is hidden, so only the upload and name sort rows can be tapped,
            // though setSortOrder(4) still shows the time icon.
            orderByTime.setVisibility(View.GONE);
            // The last argument makes the window focusable, and outside touch is enabled, so
            // tapping elsewhere closes it.
            popupWindow = new PopupWindow(popupView, DensityUtils.dpToPx(context, 334.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.getContentView().setFocusableInTouchMode(true);
            popupWindow.getContentView().setFocusable(true);
            // Every dismissal, from a row click or an outside tap, ends here and undoes the dim
            // applied in show().
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    DialogUtils.getInstance().undim(HomeActivity.activityInstance);
                }
            });
        }
        // With Gravity.LEFT the popup starts at the anchor's left edge and is shifted 306dp left;
        // being 334dp wide, it ends 28dp right of that edge, 3dp below the anchor.
        popupWindow.showAsDropDown(anchorView, -DensityUtils.dpToPx(context, 306.0F), DensityUtils.dpToPx(context, 3.0F), Gravity.LEFT);
        DialogUtils.getInstance().dim(HomeActivity.activityInstance);
    }

    // 0 = list, 1 = thumbnails
    public void setViewMode(int mode) {
        switch (mode) {
            case 0:
                listViewIcon.setVisibility(View.VISIBLE);
                thumbViewIcon.setVisibility(View.GONE);
                break;
            case 1:
                listViewIcon.setVisibility(View.GONE);
                thumbViewIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    // 3 = by name, 4 = by time, 5 = by upload
    public void setSortOrder(int order) {
        // Exactly one icon is made visible, e.g. 5 shows upload and hides time and name; other
        // values, including 0 or 1, leave the icons as they are.
        switch (order) {
            case 5:
                orderByTimeIcon.setVisibility(View.GONE);
                orderByUploadIcon.setVisibility(View.VISIBLE);
                orderByNameIcon.setVisibility(View.GONE);
                break;
            case 4:
                orderByTimeIcon.setVisibility(View.VISIBLE);
                orderByUploadIcon.setVisibility(View.GONE);
                orderByNameIcon.setVisibility(View.GONE);
                break;
            case 3:
                orderByTimeIcon.setVisibility(View.GONE);
                orderByUploadIcon.setVisibility(View.GONE);
                orderByNameIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissing first runs the undim listener before the caller reacts to the tap.
        popupWindow.dismiss();
        switch (v.getId()) {
            case R.id.popup_display_rl_orderby_time:
                setSortOrder(4);
                break;
            case R.id.popup_display_rl_orderby_upload:
                setSortOrder(5);
                break;
            case R.id.popup_display_rl_orderby_name:
                setSortOrder(3);
                break;
            default:
                break;
        }
        // Forwarded for every row, including the layout rows whose icons are not updated above.
        itemClickListener.onClick(v);
    }
}
