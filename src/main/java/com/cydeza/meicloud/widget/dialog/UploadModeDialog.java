/*
 * Shows a full-width dialog at the bottom of the screen listing upload sources: one row per
 * YunbangEntity, followed by fixed local-upload and create-folder rows. Each row and the cancel
 * button report to this class's onClick, which dismisses the dialog and hands the clicked view to
 * the caller's listener. Each row carries its data in the R.id.obj tag.
 */
package com.cydeza.meicloud.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.MbkBaseAdapter;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import java.util.ArrayList;
import java.util.List;

public class UploadModeDialog implements OnClickListener {

    private Context context;
    private View contentView;
    private ListView listView;
    private Dialog dialog;

    private UploadModeAdapter adapter;
    private OnClickListener callback;

    private List<YunbangEntity> items;

    /**
     * The dialog is built and filled here, and fillAdapter copies items into a new list, so later
     * changes to items do not reach the rows. Call show() to display the dialog.
     */
    public UploadModeDialog(Context context, OnClickListener callback, List<YunbangEntity> items) {
        super();
        this.context = context;
        this.callback = callback;
        this.items = items;

        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.dialog_upload_mode, null);
        dialog.setContentView(contentView);

        listView = (ListView) contentView.findViewById(R.id.dialog_upload_mode_listview);
        // The adapter starts with no data and gets the combined list in fillAdapter.
        adapter = new UploadModeAdapter(context, null);
        listView.setAdapter(adapter);
        fillAdapter();

        contentView.findViewById(R.id.dialog_upload_mode_btn_cancel).setOnClickListener(this);

        // 对话框宽度设为屏幕宽度，显示在底部
        Window window = dialog.getWindow();
        // The width is the screen width in pixels, read by casting context to Activity, so context
        // must be an Activity.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = AlertDialogs.getScreenWidth(context);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setAttributes(lp);
    }

    /**
     * Device entries come first and the two action ids come last. These ids also serve as row
     * markers that getView turns into labels.
     */
    private void fillAdapter() {
        List<Object> datas = new ArrayList<Object>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                datas.add(items.get(i));
            }
        }
        datas.add(Integer.valueOf(R.id.local_upload));
        datas.add(Integer.valueOf(R.id.create));
        adapter.notifyDataSetChanged(datas);
        // 手动计算列表高度，超过7项时使用固定高度
        int dataSize = datas.size();
        int height = 0;
        if (dataSize > 7) height = DensityUtils.dpToPx(context, 343);
        else height = DensityUtils.dpToPx(context, dataSize * 49);
        ViewGroup.LayoutParams vgp = listView.getLayoutParams();
        vgp.height = height;
        listView.setLayoutParams(vgp);
    }

    public void show() {
        if (dialog != null) dialog.show();
    }

    public void dismiss() {
        if (dialog == null) return;
        else if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Dismisses first, then forwards the view, so callback must not be null. The caller tells a
     * row from the cancel button by the view, and reads a row's YunbangEntity or Integer id from
     * its R.id.obj tag.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        callback.onClick(v);
    }

    private class UploadModeAdapter extends MbkBaseAdapter<Object> {

        public UploadModeAdapter(Context context, List<Object> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The click listener is set only when a row view is inflated, and recycled views keep
            // it. The tag and the text are refreshed on every call.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_dialog_upload_mode, null);
                convertView.setOnClickListener(UploadModeDialog.this);
            }
            TextView tvItem = (TextView) convertView.findViewById(R.id.item_dialog_upload_mode_tv_name);
            Object data = mDatas.get(position);
            convertView.setTag(R.id.obj, data);
            if (data instanceof YunbangEntity) {
                YunbangEntity device = (YunbangEntity) data;
                tvItem.setText(String.format(mContext.getString(R.string.from_device_xx_upload), device.yunbangname));
            } else if (data instanceof Integer) {
                Integer type = (Integer) data;
                int id = type.intValue();
                switch (id) {
                    case R.id.local_upload:
                        tvItem.setText(R.string.from_phone_local_upload);
                        break;
                    case R.id.create:
                        tvItem.setText(R.string.folder_create);
                        break;
                    default:
                        tvItem.setText("");// 找不到显示内容,设置为空
                        break;
                }
            }

            return convertView;
        }
    }

}
