/*
 * Binds finished downloads to rows that show an icon, the file name, the folder the file was saved
 * to and, for media type 3, a duration label. getView reuses a recycled row through the ViewHolder
 * kept in the row's tag. It stores the current DownloadBean on the root view, then passes the bean
 * to setIcon for the picture and to setChildItemData for the text. The click and long-click
 * listeners given to the constructor are shared by every row.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.File;
import java.util.List;

public class DownloadedAdapter extends MbkBaseAdapter<DownloadBean> {
    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;

    public DownloadedAdapter(Context context, List<DownloadBean> datas, View.OnClickListener listener, View.OnLongClickListener longclickListener) {
        super(context, datas);
        mListener = listener;
        mLongClickListener = longclickListener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once and cached in a new ViewHolder; otherwise the holder
        // saved in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_downloaded, null);
            holder.rootView = convertView.findViewById(R.id.downloading_rl_root);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.downloading_iv_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.downloading_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.downloading_tv_info);
            holder.tvSpeed = (TextView) convertView.findViewById(R.id.downloading_tv_speed);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.downloading_tv_videotime);

            // Listeners are attached only at inflation, while the same row later shows other
            // items, so the item is found through the R.id.obj tag that is set on every bind
            // below.
            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DownloadBean downloadBean = mDatas.get(position);
        // This must run on every call, otherwise a recycled row would still carry the bean it
        // showed before.
        holder.rootView.setTag(R.id.obj, downloadBean);
        holder.fileid = downloadBean.file_id;
        setIcon(holder, downloadBean);
        // Both branches set the visibility, because a recycled row may still show the label left
        // by an earlier video item.
        if (downloadBean.mediatype == 3) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            holder.tvVideoTime.setText(TimeStringUtils.formatDuration(downloadBean.duration));
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }

        setChildItemData(holder, downloadBean);

        return convertView;
    }

    private void setChildItemData(ViewHolder holder, DownloadBean downloadBean) {
        holder.tvName.setText(downloadBean.filename);
        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.m_555555));
        // Uses the parent directory of savepath, so /sdcard/Download/a.mp4 yields
        // /sdcard/Download; an empty or null savepath gives an empty string, and the result fills
        // the download_to format string.
        String savePath = TextUtils.isEmpty(downloadBean.savepath) ? "" : new File(downloadBean.savepath).getParent();
        holder.tvInfo.setText(String.format(mContext.getString(R.string.download_to), savePath));
        holder.tvSpeed.setText("");

    }

    /**
     * Chooses the icon by mediatype: 1 and 3 load through loadDownload with the bean and
     * mThumbLevel (3 passes folder_video twice), 2 and 6 to 11 use fixed drawables, and any other
     * value gets folder_other.
     */
    private void setIcon(ViewHolder holder, DownloadBean downloadBean) {
        ImageLoader2 loader = ImageLoader2.getInstance();
        switch (downloadBean.mediatype) {
            case 1:
                loader.loadDownload(mContext, downloadBean, holder.ivIcon,
                        R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 2:
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 3:
                loader.loadDownload(mContext, downloadBean, holder.ivIcon,
                        R.drawable.folder_video, R.drawable.folder_video, mThumbLevel);
                break;
            // The inner switch only splits the remaining types; a value such as 4 or 12 reaches
            // its default.
            default:
                switch (downloadBean.mediatype) {
                    case 6://加载本地图标
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                        break;
                    case 7:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                        break;
                    case 8:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                        break;
                    case 9:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                        break;
                    case 10:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                        break;
                    case 11:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                        break;
                    default:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                        break;
                }
                break;
        }

    }

    private class ViewHolder {
        public String fileid;
        public View rootView;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvSpeed;
        public TextView tvVideoTime;

    }

}
