/*
 * Action popup for a shared group. It offers share, rename, download and remove, with rename and
 * remove shown only when the session uid equals the group's master_meiid. The PopupWindow is built
 * on the first show and reused afterwards. Each action view carries the group under the R.id.obj
 * tag, so the caller's listener can read which group was acted on after the popup dismisses
 * itself.
 */
package com.cydeza.meicloud.widget.popup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DialogUtils;

public class GroupDialog implements View.OnClickListener {

    private GroupBean group;

    private Activity activity;
    private View anchor;
    private View.OnClickListener clickListener;

    private PopupWindow popupWindow;
    private String popupName = "PopupShareSpaceOperate";

    public GroupDialog(Activity activity, View anchor, View.OnClickListener clickListener, GroupBean groupBean) {
        this.activity = activity;
        this.anchor = anchor;
        this.clickListener = clickListener;
        this.group = groupBean;
    }

    public void show() {
        if (popupWindow == null) {
            createPopup();
        }
            // The popup is 60dp tall and is shifted up by the same 60dp, so it covers the anchor's
            // bottom area instead of hanging below it.
            popupWindow.showAsDropDown(anchor,0, -DensityUtils.dpToPx(60));
    }

    private void createPopup() {
        boolean isMaster = false;
        // Checked only when the popup is first built, so the visible actions stay fixed for the
        // life of this object.
        if (group.master_meiid == SessionManager.getInstance().getUid()) {
            isMaster = true;
        }
        final View contentView = View.inflate(activity, R.layout.popup_share_space_operate, null);

        LinearLayout share = (LinearLayout) contentView.findViewById(R.id.popup_share_space_operate_ll_share);
        LinearLayout rename = (LinearLayout) contentView.findViewById(R.id.popup_share_space_operate_ll_rename);
        LinearLayout download = (LinearLayout) contentView.findViewById(R.id.popup_share_space_operate_ll_download);
        LinearLayout remove = (LinearLayout) contentView.findViewById(R.id.popup_share_space_operate_ll_remove);

        share.setOnClickListener(this);
        rename.setOnClickListener(this);
        download.setOnClickListener(this);
        remove.setOnClickListener(this);

        // The listener reads the group back from this tag, because the click itself carries only
        // the view.
        share.setTag(R.id.obj, group);
        rename.setTag(R.id.obj, group);
        download.setTag(R.id.obj, group);
        remove.setTag(R.id.obj, group);

        if (!isMaster) {
            rename.setVisibility(View.GONE);
            remove.setVisibility(View.GONE);
        }

        // Focusable and outside-touchable, so a touch outside the popup or the back key dismisses
        // it. That runs the undim listener below.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(60), true);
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
        // Dismisses before forwarding, so the listener sees the popup already closed.
        popupWindow.dismiss();
        clickListener.onClick(v);
    }
}
