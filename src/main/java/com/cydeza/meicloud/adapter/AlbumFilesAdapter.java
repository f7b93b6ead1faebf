/*
 * Renders FileInfo entries as cells with a thumbnail, an optional selection checkbox and, for
 * videos, an overlay with the duration and name. Each getView call reuses a cached ViewHolder and
 * applies the inherited selection-mode flag to the checkbox. It then picks how to load the
 * thumbnail from the file's mediatype, through the shared ImageLoader2 instance, and passes along
 * the inherited thumbnail level.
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
import com.cydeza.meicloud.util.TimeStringUtils;

import java.util.List;

public class AlbumFilesAdapter extends MbkBaseAdapter<FileInfo> {
    private String TAG = "AlbumFilesAdapter";

    public AlbumFilesAdapter(Context context, List<FileInfo> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_albumfiles, null);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_albumfiles_iv_icon);
            holder.rlVideoInfo = (RelativeLayout) convertView.findViewById(R.id.item_albumfiles_rl_videoinfo);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.item_albumfiles_tv_time);
            holder.tvVideoName = (TextView) convertView.findViewById(R.id.item_albumfiles_tv_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_albumfiles_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileInfo fileInfo = mDatas.get(position);
        //根据是否是选择模式显示选择框
        if (isCheckModel) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(fileInfo.isCheck);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        ImageLoader2 imgLoad = ImageLoader2.getInstance();
        //根据文件类型分别加载显示图片
        switch (fileInfo.mediatype) {
            case 1:
                holder.rlVideoInfo.setVisibility(View.GONE);
                imgLoad.loadFileInfo(mContext, fileInfo, holder.ivIcon, R.drawable.shape_filethumb_itembkg, R.drawable.folder_thumb_img, mThumbLevel);
                break;
            case 3:
                holder.tvVideoTime.setText(TimeStringUtils.formatDuration(fileInfo.duration));
                holder.tvVideoName.setText(fileInfo.filename);
                holder.rlVideoInfo.setVisibility(View.VISIBLE);

                imgLoad.loadFileInfo(mContext, fileInfo, holder.ivIcon, R.color.transparent, R.drawable.folder_thumb_video, mThumbLevel);
                break;
            default:
                holder.rlVideoInfo.setVisibility(View.GONE);
                imgLoad.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_thumb_other);
                break;

        }
        return convertView;
    }

    public class ViewHolder {
        public ImageView ivIcon;
        public RelativeLayout rlVideoInfo;
        public TextView tvVideoTime;
        public TextView tvVideoName;
        public CheckBox checkBox;
    }

}
