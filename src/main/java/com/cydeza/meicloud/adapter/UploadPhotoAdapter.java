/*
 * Binds a grid of FileInfo photos and videos. Each cell shows an image loaded from a local path or
 * from the file entry, a video overlay with name and duration, a RAW badge, and a checkbox in
 * check mode. The cell view itself gets the click listener, and its tag holds a ViewHolder with
 * the cell's position.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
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

public class UploadPhotoAdapter extends MbkBaseAdapter<FileInfo> {
    public UploadPhotoAdapter(Context context, List<FileInfo> datas, View.OnClickListener listener) {
        super(context, datas);
        // Field declarations below have no initializers, and initializers would run before the
        // constructor body anyway, so this assignment stays in place.
        mClickListener = listener;
    }

    private String TAG = "PhotoAdapter";
    private View.OnClickListener mClickListener;

    /**
     * 是否是本地相册
     */
    private boolean isLocalPhoto;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh;
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_photo, parent, false);
            vh = new ViewHolder();

            vh.iv = (ImageView) convertView.findViewById(R.id.item_photo_iv);

            vh.rlVideoInfo = (RelativeLayout) convertView.findViewById(R.id.item_photo_rl_videoinfo);
            vh.tvVideoTime = (TextView) convertView.findViewById(R.id.item_photo_tv_videotime);
            vh.tvVideoName = (TextView) convertView.findViewById(R.id.item_photo_tv_videoname);

            vh.checkbox = (CheckBox) convertView.findViewById(R.id.item_photo_checkbox);
            vh.ivRawicon = (ImageView) convertView.findViewById(R.id.item_photo_iv_rawicon);
            convertView.setTag(vh);
            // Gives every cell the same id, which a shared click listener can test for.
            convertView.setId(R.id.photo_container);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // The holder is the view's tag, so storing the position here lets click handling map the
        // cell back to its data.
        vh.position = position;

        FileInfo fileInfo = mDatas.get(position);

        ImageLoader2 imageLoader = ImageLoader2.getInstance();
        //加载图片
        if (isLocalPhoto) {
            imageLoader.loadWithSignature(mContext, fileInfo.localpath, vh.iv, fileInfo.orientation);
        } else {
            imageLoader.loadFileInfo(mContext, fileInfo, vh.iv, R.color.transparent, R.drawable.folder_img, mThumbLevel);
        }

        //视频
        vh.rlVideoInfo.setVisibility(fileInfo.mediatype == 3 ? View.VISIBLE : View.GONE);

        //显示RAW图标
        vh.ivRawicon.setVisibility(fileInfo.mediatype == 4 ? View.VISIBLE : View.GONE);

        switch (fileInfo.mediatype) {
            case 1://图片
                break;
            case 3://视频
                vh.tvVideoName.setText(fileInfo.filename);

                // The duration is cast to int. A value of 0 or less hides the time text, but the
                // name is still set.
                int left_time = (int) fileInfo.duration;
                vh.tvVideoTime.setVisibility(left_time > 0 ? View.VISIBLE : View.GONE);//时间文字
                vh.tvVideoTime.setText(TimeStringUtils.formatDuration(left_time));
                break;
        }

        // isCheckModel is inherited from the base adapter. Outside check mode the checkbox is
        // hidden, and its checked state is not updated.
        if (isCheckModel) {
            vh.checkbox.setVisibility(View.VISIBLE);
            vh.checkbox.setChecked(fileInfo.isCheck);
        } else {
            vh.checkbox.setVisibility(View.GONE);
        }

        // The listener is set on every bind. With a null listener nothing is set, and the view
        // keeps any listener it already had.
        if (mClickListener != null)
            convertView.setOnClickListener(mClickListener);

        return convertView;

    }

    public class ViewHolder {
        public ImageView iv;
        public TextView tvVideoTime;
        public TextView tvVideoName;
        public RelativeLayout rlVideoInfo;
        public int position;
        public CheckBox checkbox;
        public ImageView ivRawicon;
    }

    public void setLocalPhoto(boolean isLocalPhoto) {
        this.isLocalPhoto = isLocalPhoto;
    }

}
