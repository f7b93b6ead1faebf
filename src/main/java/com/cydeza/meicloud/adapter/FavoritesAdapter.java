/*
 * Binds FavoriteInfo entries to file-list rows. Each row has an icon chosen by mediatype, the
 * name, a line joining the favourite date and the size, a duration label for videos, and either a
 * checkbox or a more button. Each getView call tags the more button and the root with the position
 * and attaches the shared click listener to both. isCheckModel switches rows between checkbox mode
 * and more-button mode, and each checkbox reflects the item's isCheck field.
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
import com.cydeza.meicloud.bean.FavoriteInfo;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.util.List;

/**
 * Description : 文件列表适配器
 */
public class FavoritesAdapter extends MbkBaseAdapter<FavoriteInfo> {
    private static final String TAG = "FavoriteAdapter";
    private View.OnClickListener mClickListener;
    /**
     * Starts true and decides whether the more button shows outside check mode.
     */
    private boolean isShowMore = true;
    /**
     * When true, rows show their checkbox and hide the more button.
     */
    private boolean isCheckModel;

    public FavoritesAdapter(Context context, List<FavoriteInfo> datas, View.OnClickListener listener) {
        super(context, datas);
        mClickListener = listener;
    }

    /**
     * Both notifyDataSetChanged overrides only call the base implementation.
     */
    @Override
    public void notifyDataSetChanged(List<FavoriteInfo> datas) {
        super.notifyDataSetChanged(datas);
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_file, null);
            holder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.item_file_rl_root);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_file_iv_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_file_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_file_tv_info);
            holder.ivMore = (ImageView) convertView.findViewById(R.id.item_file_iv_more);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.item_file_tv_time);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_file_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The more button carries the position as its plain tag and the root keeps it under
        // R.id.position; both are rewritten on every bind because recycled rows change position.
        holder.ivMore.setTag(position);
        holder.rlRoot.setTag(R.id.position, position);

        holder.ivMore.setOnClickListener(mClickListener);
        holder.rlRoot.setOnClickListener(mClickListener);

        FavoriteInfo info = mDatas.get(position);
        String text = "";
        holder.tvInfo.setVisibility(View.VISIBLE);
        holder.tvName.setText(info.filename);
        // Items favourited today or yesterday show the localised word followed by HH:mm, such as
        // the today string then 14:05. Older items show yyyy/MM/dd HH:mm. The two trailing spaces
        // in each pattern separate the time from a size that may be appended.
        if (DateUtils.isToday(info.favorite_date_added)) {
            text = DateUtils.formatTime(info.favorite_date_added, "HH:mm  ");
            text = mContext.getString(R.string.today) + text;
        } else if (DateUtils.isYesterday(info.favorite_date_added)) {
            text = DateUtils.formatTime(info.favorite_date_added, "HH:mm  ");
            text = mContext.getString(R.string.yesterday) + text;
        } else {
            text = DateUtils.formatTime(info.favorite_date_added, "yyyy/MM/dd HH:mm  ");
        }

        // A non-zero is_file appends the size with one digit; for zero only the date shows.
        if (info.is_file != 0) {
            text = text + FileUtils.formatFileSizeDigits(info.filesize, 1);
        }
        holder.tvInfo.setText(text);
        // The label is visible only for mediatype 3, and its text is set only in the case 3 branch
        // below.
        holder.tvVideoTime.setVisibility(info.mediatype == 3 ? View.VISIBLE : View.GONE);

        holder.checkBox.setChecked(info.isCheck);
        // Check mode hides the more button whatever isShowMore says.
        if (isCheckModel) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.ivMore.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.ivMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        }

        // Icon rules: 3 and 1 load through loadFileInfo with mThumbLevel, 0 shows the folder icon,
        // 2 and 6 to 11 use fixed drawables, 20 and 21 are special rows, and anything else gets
        // folder_other.
        ImageLoader2 loader = ImageLoader2.getInstance();
        // 设置文件媒体类型
        switch (info.mediatype) {
            case 3:
                holder.tvVideoTime.setText(TimeStringUtils.formatDuration(info.duration));
                loader.loadFileInfo(mContext, info, holder.ivIcon, R.color.transparent,
                        R.drawable.folder_video, mThumbLevel);
                break;
            case 1://加载缩略图
                loader.loadFileInfo(mContext, info, holder.ivIcon, R.drawable.shape_filethumb_itembkg,
                        R.drawable.folder_img, mThumbLevel);
                break;
            case 0:
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                break;
            case 2:
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            default:
                switch (info.mediatype) {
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
                        // Types 20 and 21 override the visibility set above and hide the info line
                        // and more button even outside check mode, so this switch must stay after
                        // that code.
                        switch (info.mediatype) {
                            case 20:
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.ivMore.setVisibility(View.GONE);
                                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.disk_icon);
                                break;
                            case 21:
                                holder.tvInfo.setVisibility(View.GONE); // not show info
                                holder.ivMore.setVisibility(View.GONE); // not show more
                                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                                break;
                            default:
                                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                                break;
                        }
                        break;

                }
                break;
        }
        return convertView;
    }

    @Override
    public boolean isCheckModel() {
        return isCheckModel;
    }

    /**
     * Only stores the flag; rows already on screen keep their old mode until they are rebound, for
     * example after notifyDataSetChanged.
     */
    @Override
    public void setCheckModel(boolean checkModel) {
        isCheckModel = checkModel;
    }

    private class ViewHolder {
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvInfo;
        public ImageView ivMore;
        public TextView tvVideoTime;
        public RelativeLayout rlRoot;
        public CheckBox checkBox;
    }
}
