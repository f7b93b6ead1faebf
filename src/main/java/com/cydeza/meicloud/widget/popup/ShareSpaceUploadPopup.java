/*
 * Upload-source popup offering "from local" and, when an entity is given, "from device". It is
 * built once on the first show and placed over the anchor, at a higher offset when both rows are
 * present. A tap dismisses the popup and passes the tapped view to the caller. The from-device
 * view carries the entity under R.id.obj.
 */
package com.cydeza.meicloud.widget.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.DensityUtils;

public class ShareSpaceUploadPopup implements View.OnClickListener {
    private Activity activity;
    private View anchor;
    private View.OnClickListener clickListener;
    /**
     * May be null. It fixes for the life of this object whether the from-device row and its
     * divider appear.
     */
    private YunbangEntity entity;

    private PopupWindow popupWindow;
    private String popupName = "PopupShareSpaceUpload";

    public ShareSpaceUploadPopup(Activity activity, View anchor, View.OnClickListener clickListener,
                                 YunbangEntity entity) {
        this.activity = activity;
        this.anchor = anchor;
        this.clickListener = clickListener;
        this.entity = entity;
    }

    public void show() {
        if (popupWindow == null) {
            createPopup();
        }

        // Lifts the popup by its own height: 46dp with only the local row, and 86dp when the
        // from-device row is also shown.
        int offset = entity == null ? -DensityUtils.dpToPx(activity, 46) :
                -DensityUtils.dpToPx(activity, 86);
        // Shifted 50dp left and aligned by Gravity.RIGHT relative to the anchor.
        popupWindow.showAsDropDown(anchor, -DensityUtils.dpToPx(activity, 50), offset, Gravity.RIGHT);
    }

    private void createPopup() {
        View contentView = View.inflate(activity, R.layout.popup_share_space_upload, null);
        View tvShareSpace = contentView.findViewById(R.id.popup_tv_from_device);
        View tvLocal = contentView.findViewById(R.id.popup_tv_from_local);

        tvLocal.setOnClickListener(this);
        tvShareSpace.setOnClickListener(this);

        contentView.setFocusable(true);
        // Without an entity, the from-device row and the divider line are removed, leaving one
        // option.
        if (entity == null) {
            tvShareSpace.setVisibility(View.GONE);
            contentView.findViewById(R.id.popup_view_line).setVisibility(View.GONE);
        } else {
            // The caller reads the entity back from this tag when the from-device row is tapped.
            tvShareSpace.setTag(R.id.obj, entity);
        }

        popupWindow = new PopupWindow(contentView, DensityUtils.dpToPx(activity, 194), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);
    }

    @Override
    public void onClick(View v) {
        // Dismisses before forwarding. No dimming is applied by this popup.
        popupWindow.dismiss();
        clickListener.onClick(v);
    }
}
