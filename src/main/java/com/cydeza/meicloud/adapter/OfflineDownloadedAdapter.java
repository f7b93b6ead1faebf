/*
 * Renders completed downloads as rows showing a type icon, the name, the target and folder the
 * file was saved to, and a duration for videos. Rows are recycled through a ViewHolder. The click
 * and long-click listeners are attached once per inflated row, and the bean is placed in the root
 * view's R.id.obj tag so those shared listeners can find the clicked record. setIcon loads a
 * thumbnail from the download record for images and videos, and a fixed drawable for folders and
 * other media types.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//类描述:下载完成的下载列表的适配器类,对应下载列表最后一个Tab,"已下载"这一Tab类

/**
 * OfflineDownloadedAdapter
 */
public class OfflineDownloadedAdapter extends MbkBaseAdapter<DownloadRequestBean> {

    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;
    private boolean isPauseAll;
    /**
     * Maps each row view to the position it last showed. Since the key is the view, a recycled
     * view overwrites its own entry.
     */
    private Map<View, Integer> mItemMap = new HashMap<>();

    public OfflineDownloadedAdapter(Context context, List<DownloadRequestBean> datas, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        super(context, datas);
        mListener = listener;
        mLongClickListener = longClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view;
        // template view
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_offline_downloaded, null);
            holder.rootView = view.findViewById(R.id.item_download_rl_root);
            holder.ivIcon = (ImageView) view.findViewById(R.id.item_download_iv_icon);
            holder.tvName = (TextView) view.findViewById(R.id.item_download_tv_name);
            holder.tvPath = (TextView) view.findViewById(R.id.item_download_tv_path);
            holder.tvVideoTime = (TextView) view.findViewById(R.id.item_download_tv_videotime);
            // set listener
            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        mItemMap.put(view, position);

        DownloadRequestBean bean = mDatas.get(position);
        // A null bean returns the row unbound, so it keeps whatever the recycled view showed
        // before.
        if (bean == null) {
            return view;
        } else {
            holder.rootView.setTag(R.id.obj, bean);
        }
        // load icon
        setIcon(holder, bean);

        // video time (media type 3 is video)
        if (bean.mediaType == 3) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            // A zero duration leaves the label visible but empty, unlike the downloading list,
            // which hides it.
            if (bean.duration == 0) {
                holder.tvVideoTime.setText("");
            } else {
                holder.tvVideoTime.setText(TimeStringUtils.formatDuration(bean.duration));
            }
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }

        // data to controls
        setChildItemData(holder, bean);

        return view;
    }

    private void setChildItemData(ViewHolder holder, DownloadRequestBean bean) {

        // name
        holder.tvName.setText(bean.displayName);

        // download to
        String localDisplayFilePath = TextUtils.isEmpty(bean.localDisplayFilePath) ? "" : bean.localDisplayFilePath;
        // File.getParent returns null for a path with no separator, and the isEmpty check on the
        // next line turns that into "".
        String dir = TextUtils.isEmpty(localDisplayFilePath) ? "" : new File(localDisplayFilePath).getParent();
        // Examples: "Movies/a.mp4" gives parent "Movies" and then "/Movies"; "/a.mp4" gives "/",
        // which is kept; an empty path gives "".
        dir = TextUtils.isEmpty(dir) ? "" : dir.startsWith("/") ? dir : ("/" + dir);
        // The target name and the folder are joined and passed into the download_to format string.
        holder.tvPath.setText(mContext.getString(R.string.download_to, bean.targetName + dir));
    }

    private void setIcon(ViewHolder holder, DownloadRequestBean bean) {

        ImageLoader2 laoder = ImageLoader2.getInstance();
        // isFile 0 gets the folder drawable and skips the media-type dispatch below.
        if (bean.isFile == 0) {
            laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.thumb_folder_icon);
            return;
        }
        // Types 1 and 3 load from the download record, passing a transparent colour, the type's
        // drawable and mThumbLevel. The other listed types get fixed drawables, and any unlisted
        // type gets folder_other.
        switch (bean.mediaType) {
            case 1:
                laoder.loadDownloadRequest(mContext, bean, holder.ivIcon,
                        R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 3:
                laoder.loadDownloadRequest(mContext, bean, holder.ivIcon,
                        R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 2:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 6:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            case 7:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 8:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            case 9:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 10:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 11:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            default:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
        }
    }

    private class ViewHolder {
        public View rootView;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvPath;
        public TextView tvVideoTime;
    }
}
