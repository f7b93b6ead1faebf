/*
 * Binds the rows of a list of finished uploads, each showing an UploadRequestBean's icon, display
 * name, "upload to" destination and, for media type 3, a duration label. A ViewHolder is built
 * once per inflated row and reused through the view tag when the list recycles the row. The
 * caller's click and long-click listeners are attached to each row's root. The bound bean is
 * stored on that root under R.id.obj so those listeners can tell which upload was touched.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.UploadRequestBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineUploadedAdapter extends MbkBaseAdapter<UploadRequestBean> {

    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;
    /**
     * Keyed by row view, so a recycled view keeps one entry, overwritten with the position it was
     * last bound to.
     */
    private Map<View, Integer> mItemMap = new HashMap<View, Integer>();
    private boolean isPauseAll;

    public OfflineUploadedAdapter(Context context, List<UploadRequestBean> list, View.OnClickListener listener,
                                  View.OnLongClickListener longClickListener) {
        super(context, list);
        this.mListener = listener;
        this.mLongClickListener = longClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated row gets a holder and listeners; a recycled row already carries
        // both, so listeners are attached once per view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_offline_uploaded, null);
            holder.rootView = convertView.findViewById(R.id.item_download_rl_root);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_download_iv_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_download_tv_name);
            holder.tvPath = (TextView) convertView.findViewById(R.id.item_download_tv_path);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.item_download_tv_videotime);
            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Recorded before the null check, so a row whose entry is null still has its position
        // stored.
        mItemMap.put(convertView, position);
        UploadRequestBean bean = mDatas.get(position);
        // A null entry returns the view without binding anything to it.
        if (bean == null) {
            return convertView;
        }
        holder.rootView.setTag(R.id.obj, bean);
        setIcon(holder, bean);
        // For type 3 the label stays visible even when duration is 0, showing empty text; every
        // other type removes it with GONE.
        if (bean.mediaType == 3) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            if (bean.duration == 0) {
                holder.tvVideoTime.setText("");
            } else {
                holder.tvVideoTime.setText(TimeStringUtils.formatDuration(bean.duration));
            }
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }
        setChildItemData(holder, bean);
        return convertView;
    }

    private void setChildItemData(ViewHolder holder, UploadRequestBean bean) {
        holder.tvName.setText(bean.displayName);
        // A null or empty display path becomes "", so the destination is targetName alone; with
        // targetName "Disk" and path "/Photos" the string gets "Disk/Photos".
        String uploadPath = TextUtils.isEmpty(bean.displayUploadPath) ? "" : bean.displayUploadPath;
        holder.tvPath.setText(mContext.getString(R.string.upload_to, bean.targetName + uploadPath));
    }

    private void setIcon(ViewHolder holder, UploadRequestBean bean) {
        ImageLoader2 il = ImageLoader2.getInstance();
        // isFile 0 shows the folder icon whatever the mediaType, and the return skips the type
        // switch.
        if (bean.isFile == 0) {
            il.loadResourceId(mContext, holder.ivIcon, R.drawable.thumb_folder_icon);
            return;
        }
        // Types 1 and 3 load a thumbnail for the request at mThumbLevel, with a transparent
        // placeholder and a type-specific fallback drawable; the other listed types get a fixed
        // drawable, and any unlisted value, such as 4 or 5, gets the generic one.
        switch (bean.mediaType) {
            case 1:
                il.loadUploadRequest(mContext, bean, holder.ivIcon, R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 2: // AUDIO=2;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 3: // VIDEO=3;
                il.loadUploadRequest(mContext, bean, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 7: // WORD=7;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 8: // EXCEL=8;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            case 9: // PPT=9;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 10: // PDF=10;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 11: // TXT=11;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            case 6: // RAR=6;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            default: // OTHER
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                break;
        }
    }

    private class ViewHolder {
        public View rootView;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvVideoTime;
        public TextView tvPath;
    }
}
