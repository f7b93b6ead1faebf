/*
 * Transfer-list menu popup with clear-all, clear-all-errors and retry-errors actions. The
 * PopupWindow is built on the first show and reused afterwards. compactMode decides which builder
 * runs, and the two differ only in that the full one relabels the clear-all row for download
 * tasks. Each show dims the activity and each dismissal undims it. setErrorButtonsEnabled toggles
 * the two error actions once the views exist.
 */
package com.cydeza.meicloud.widget.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DialogUtils;

public class MoreMenuPopup implements View.OnClickListener {

    /**
     * Read only at the first show. Later shows reuse the popup already built.
     */
    private boolean compactMode;
    private Activity activity;
    private View anchor;
    private View.OnClickListener clickListener;

    private PopupWindow popupWindow;
    /**
     * Cached so setErrorButtonsEnabled can reach the error actions. All four fields stay null
     * until the popup is first built.
     */
    private View clearAllErrorView;
    private TextView clearAllErrorText;
    private View retryErrorView;
    private TextView retryErrorText;
    private String popupName = "PopupTransmitList";

    public MoreMenuPopup(Activity activity, View anchor, boolean compactMode,
                         View.OnClickListener clickListener) {
        this.activity = activity;
        this.anchor = anchor;
        this.clickListener = clickListener;
        this.compactMode = compactMode;
    }

    public void show() {
        if (popupWindow == null) {
            if (compactMode) {
                createCompactPopup();
            } else {
                createPopup();
            }
        }

        // The 334dp-wide popup is shifted 295dp left of the anchor and 1dp down, so it opens from
        // the anchor's right side toward the left.
        popupWindow.showAsDropDown(anchor,
                -DensityUtils.dpToPx(activity, 295),
                DensityUtils.dpToPx(activity, 1),
                Gravity.LEFT);
        // Dims on every show. The dismiss listener set at build time undims.
        DialogUtils.getInstance().dim(activity);
    }

    private void createPopup() {
        View contentView = View.inflate(activity, R.layout.popup_transmitlist, null);
        View clearAllView = contentView.findViewById(R.id.popup_transmitlist_rl_clear_all);
        clearAllErrorView = contentView.findViewById(R.id.popup_transmitlist_rl_clear_all_error);
        clearAllErrorText = (TextView) contentView.findViewById(R.id.popup_transmitlist_tv_clear_all_error);
        retryErrorView = contentView.findViewById(R.id.popup_transmitlist_rl_retry_error);
        retryErrorText = (TextView) contentView.findViewById(R.id.popup_transmitlist_tv_retry_error);

        TextView tvClearAll = (TextView) contentView.findViewById(R.id.popup_transmitlist_tv_clear_all);
        // Only the full variant relabels the clear-all row. The compact one keeps the layout's own
        // text.
        tvClearAll.setText(R.string.clear_download_task);

        clearAllView.setOnClickListener(this);
        clearAllErrorView.setOnClickListener(this);
        retryErrorView.setOnClickListener(this);

        // Focusable and outside-touchable, so a touch outside or the back key dismisses the popup
        // and triggers the undim.
        popupWindow = new PopupWindow(contentView, DensityUtils.dpToPx(activity, 334),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                DialogUtils.getInstance().undim(activity);
            }
        });
    }

    public void setErrorButtonsEnabled(boolean enable) {
        // Does nothing before the first show, because the views are created in the builders.
        // Checking one field is enough since all four are assigned together.
        if (clearAllErrorText != null) {
            clearAllErrorText.setEnabled(enable);
            clearAllErrorView.setEnabled(enable);
            retryErrorView.setEnabled(enable);
            retryErrorText.setEnabled(enable);
        }
    }

    /**
     * Same layout, size and dismiss behaviour as createPopup, without relabelling the clear-all
     * row.
     */
    private void createCompactPopup() {
        View contentView = View.inflate(activity, R.layout.popup_transmitlist, null);
        View clearAllView = contentView.findViewById(R.id.popup_transmitlist_rl_clear_all);
        clearAllErrorView = contentView.findViewById(R.id.popup_transmitlist_rl_clear_all_error);
        clearAllErrorText = (TextView) contentView.findViewById(R.id.popup_transmitlist_tv_clear_all_error);
        retryErrorView = contentView.findViewById(R.id.popup_transmitlist_rl_retry_error);
        retryErrorText = (TextView) contentView.findViewById(R.id.popup_transmitlist_tv_retry_error);

        clearAllView.setOnClickListener(this);
        clearAllErrorView.setOnClickListener(this);
        retryErrorView.setOnClickListener(this);
        popupWindow = new PopupWindow(contentView, DensityUtils.dpToPx(activity, 334),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                DialogUtils.getInstance().undim(activity);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dismissing first runs the undim before the caller handles the click.
        popupWindow.dismiss();
        clickListener.onClick(v);
    }
}
