/*
 * Binds a flat list of FileInfo rows for choosing files to upload. Each row shows a name,
 * modification time and size, a type icon, a checkbox and a more button. Clicks on the more button
 * and on the row go to one shared listener, which reads the position from the view tags. The
 * check-mode and show-more flags change how rows are drawn only when rows are next bound.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.util.List;

public class UploadFileAdapter extends MbkBaseAdapter<FileInfo> {
    private static final String TAG = "FileListAdapter";
    private View.OnClickListener mClickListener;
    /**
     * 标识是否是在多选模式
     */
    private boolean isCheckModel;

    //是否显示更多
    private boolean isShowMore = true;

    public UploadFileAdapter(Context context, List<FileInfo> datas, View.OnClickListener listener) {
        super(context, datas);
        mClickListener = listener;
    }

    /**
     * Both refresh overrides only add a log line to the inherited refresh.
     */
    @Override
    public void notifyDataSetChanged(List<FileInfo> datas) {
        super.notifyDataSetChanged(datas);
        Logger.debug(TAG, "notifyDataSetChanged\u5e26\u6570\u636e\u96c6\u5408\u7684");
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Logger.debug(TAG, "notifyDataSetChanged");
    }


    /**
     * Views are inflated and looked up only when nothing is recycled. Everything after that runs
     * on every bind, so each row state is set explicitly.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_file, null);
            viewHolder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.item_file_rl_root);
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.item_file_iv_icon);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.item_file_tv_name);
            viewHolder.tvInfo = (TextView) convertView.findViewById(R.id.item_file_tv_info);
            viewHolder.ivMore = (ImageView) convertView.findViewById(R.id.item_file_iv_more);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.item_file_tv_time);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_file_checkbox);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The more button's plain tag and the root's R.id.position tag both carry the position,
        // which lets the shared listener tell which row and which control was clicked.
        viewHolder.ivMore.setTag(position);
        viewHolder.rlRoot.setTag(R.id.position, position);

        viewHolder.ivMore.setOnClickListener(mClickListener);
        viewHolder.rlRoot.setOnClickListener(mClickListener);

        FileInfo fileInfo = mDatas.get(position);

        // is_file 0 hides the time and size line, so only the name shows for such entries.
        viewHolder.tvInfo.setVisibility(fileInfo.is_file == 0 ? View.GONE : View.VISIBLE);

        viewHolder.tvName.setText(fileInfo.filename);

        // The pattern ends in a space, so the size follows the time after one space; the size is
        // shown with one digit.
        String time = DateUtils.formatTime(fileInfo.file_modified, "yyyy/MM/dd HH:mm ");
        String szie = FileUtils.formatFileSizeDigits(fileInfo.filesize, 1);
        viewHolder.tvInfo.setText(time + szie);

        viewHolder.checkBox.setChecked(fileInfo.isCheck);

        //多选模式下隐藏more
        if (isCheckModel) {
            viewHolder.ivMore.setVisibility(View.GONE);
        } else {
            // Outside check mode, setShowMore decides; the flag defaults to true.
            viewHolder.ivMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        }
        // Shown on every bind first, then hidden again for media type 0 below (INVISIBLE keeps its
        // space), so a recycled row cannot keep an earlier hidden state.
        viewHolder.checkBox.setVisibility(View.VISIBLE);

        ImageLoader2 imageLoader = ImageLoader2.getInstance();
        // Types 1 and 3 load a preview from localpath with orientation 0, and type 0 uses the
        // folder icon. The listed document types get fixed icons, and any other type gets
        // folder_other.
        switch (fileInfo.mediatype) {
            case 0:
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.list_folder_icon);
                break;
            case 3:
                imageLoader.loadWithSignature(mContext, fileInfo.localpath, viewHolder.ivIcon, 0);
                break;
            case 1:
                imageLoader.loadWithSignature(mContext, fileInfo.localpath, viewHolder.ivIcon, 0);
                break;
            case 2:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_audio);
                break;
            case 11:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_txt);
                break;
            case 10:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_pdf);
                break;
            case 9:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_ppt);
                break;
            case 8:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_excel);
                break;
            case 6:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_rar);
                break;
            case 7:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_word);
                break;
            default:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_other);
                break;
        }

        return convertView;
    }

    @Override
    public boolean isCheckModel() {
        return isCheckModel;
    }

    /**
     * Stores the flag only; rows change when next bound.
     */
    @Override
    public void setCheckModel(boolean isCheckModel) {
        this.isCheckModel = isCheckModel;
    }


    public void setShowMore(boolean isShowMore) {
        this.isShowMore = isShowMore;
    }

    private class ViewHolder {

        /**
         * 根布局
         */
        public RelativeLayout rlRoot;
        /**
         * 图片
         */
        public ImageView ivIcon;
        /**
         * 更多
         */
        public ImageView ivMore;
        /**
         * 名字
         */
        public TextView tvName;
        /**
         * 展示时间和大小
         */
        public TextView tvInfo;
        /**
         * 时间
         */
        public TextView tvTime;
        /**
         * checkbox
         */
        public CheckBox checkBox;

    }
}
