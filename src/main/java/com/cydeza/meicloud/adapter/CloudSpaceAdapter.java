/*
 * Backs a list that mixes four kinds of rows, choosing the layout from each element's class and,
 * for LatelyItemBean, from its file_group_kind. Each row builder inflates a layout only when no
 * recycled view is passed in, keeps the looked-up child views in a holder stored as the view's
 * tag, and then fills them from the bean at that position. Clickable views are tagged with their
 * bean under R.id.obj, so the one click listener passed to the constructor can tell which item was
 * tapped. Media rows show a fixed grid of thumbnail cells, and the last cell carries a count of
 * the files that don't fit.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FavoriteInfo;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.views.CloudSpaceIndicatorView;
import com.cydeza.meicloud.views.LatelyMediaItemView;

import java.util.List;

public class CloudSpaceAdapter extends MbkBaseAdapter<Object> {
    private String TAG = "CloudSpaceAdapter";
    private View.OnClickListener mListener;
    /**
     * Number of thumbnail cells built into each media row, and the threshold for the overflow
     * count. Cells are added only when a row is first inflated and are later read back by index up
     * to this value, so it must not change while media rows exist.
     */
    private int mColumnCount = 4;

    public CloudSpaceAdapter(Context context, List<Object> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0 to 3) so the list keeps a separate
        // recycle pool per layout.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Object o = mDatas.get(position);
        if (o instanceof LatelyItemBean) {
            // file_group_kind 0 selects the thumbnail grid row (type 0), and any other value
            // selects the single-file row (type 1).
            return ((LatelyItemBean) o).file_group_kind == 0 ? 0 : 1;
        }
        if (o instanceof ItemBean) {
            return 2;
        }
        if (o instanceof FavoriteInfo) {
            return 3;
        }
        // Elements of any other class use the base type, and getView then hands them to the base
        // getView.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Switching on the same type the list uses for recycling means convertView always comes
        // from the matching builder, so each builder's cast of getTag() gets its own holder class.
        switch (getItemViewType(position)) {
            case 0:
                return getLatelyMediaView(position, convertView, parent);
            case 1:
                return getLatelyFileView(position, convertView, parent);
            case 2:
                return getIndicatorView(position, convertView, parent);
            case 3:
                return getFavoritesView(position, convertView, parent);
            default:
                break;
        }
        return super.getView(position, convertView, parent);
    }

    public View getFavoritesView(int position, View convertView, ViewGroup parent) {
        FavoritesViewHolder holder;
        if (convertView == null) {
            holder = new FavoritesViewHolder();
            convertView = View.inflate(mContext, R.layout.item_file, null);
            holder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.item_file_rl_root);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_file_iv_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_file_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_file_tv_info);
            holder.ivMore = (ImageView) convertView.findViewById(R.id.item_file_iv_more);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.item_file_tv_time);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_file_checkbox);
            // Listeners are attached once, at inflate time; the bean is re-tagged on every bind so
            // the shared listener reads the current item through getTag(R.id.obj).
            holder.ivMore.setOnClickListener(mListener);
            holder.rlRoot.setOnClickListener(mListener);
            convertView.setTag(holder);
        } else {
            holder = (FavoritesViewHolder) convertView.getTag();
        }
        FavoriteInfo bean = (FavoriteInfo) mDatas.get(position);
        holder.ivMore.setTag(R.id.obj, bean);
        holder.rlRoot.setTag(R.id.obj, bean);
        // Reset on every bind because mediatype 20 and 21 hide this view, and a recycled row would
        // otherwise stay hidden.
        holder.tvInfo.setVisibility(View.VISIBLE);
        holder.tvName.setText(bean.filename);
        //获取时间--------------------
        String info = "";
        // The time text always ends in two spaces so that a size appended below is separated. For
        // example, an item added today gives the today string, then the hour and minute, then two
        // spaces.
        if (DateUtils.isToday(bean.favorite_date_added)) {
            info = mContext.getString(R.string.today) + DateUtils.formatTime(bean.favorite_date_added, "HH:mm  ");
        } else if (DateUtils.isYesterday(bean.favorite_date_added)) {
            info = mContext.getString(R.string.yesterday) + DateUtils.formatTime(bean.favorite_date_added, "HH:mm  ");
        } else {
            info = DateUtils.formatTime(bean.favorite_date_added, "yyyy/MM/dd HH:mm  ");
        }
        //获取大小--------------------------
        if (bean.is_file != 0)   // 文件
        {
            // The size is appended only when is_file is non-zero; other entries show the time
            // alone.
            info += FileUtils.formatFileSizeDigits(bean.filesize, 1);
        }

        holder.tvInfo.setText(info);
        // The duration label is shown only for mediatype 3, whose case below also sets its text.
        holder.tvVideoTime.setVisibility(bean.mediatype == 3 ? View.VISIBLE : View.GONE);
        // Set on every bind, even while the box is hidden, so switching to check mode shows each
        // item's current state.
        holder.checkBox.setChecked(bean.isCheck);
        if (isCheckModel) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.ivMore.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.ivMore.setVisibility(View.VISIBLE);
        }

        //设置图标-----------------------------------
        ImageLoader2 loader = ImageLoader2.getInstance();
        // Most types get a fixed drawable. Types 1 and 3 load a thumbnail from the bean instead,
        // passing two drawable resources and mThumbLevel, and any unlisted type gets the generic
        // icon.
        switch (bean.mediatype) {
            case 0: //文件夹
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                break;
            case 1: //图片
                loader.loadFileInfo(mContext, bean, holder.ivIcon, R.drawable.shape_filethumb_itembkg, R.drawable.folder_img, mThumbLevel);
                break;
            case 2: // 音频
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 3: // 视频
                holder.tvVideoTime.setText(TimeStringUtils.formatDuration(bean.duration));
                loader.loadFileInfo(mContext, bean, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 6: // Rar
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            case 7: // Word
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 8: // Excel
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            case 9: // Ppt
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 10: // Pdf
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 11: // Txt
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            case 20: // DS
                // These overrides for types 20 and 21 come after the check-mode block above;
                // placed before it, that block would make ivMore visible again.
                holder.tvInfo.setVisibility(View.GONE);
                holder.ivMore.setVisibility(View.GONE);
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.disk_icon);
                break;
            case 21: // DSUser
                holder.tvInfo.setVisibility(View.GONE);
                holder.ivMore.setVisibility(View.GONE);
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                break;
            default:
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                break;
        }
        return convertView;
    }

    /**
     * Holds no per-item data, so it is built once with the shared listener and then reused
     * unchanged; position is not read.
     */
    private View getIndicatorView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new CloudSpaceIndicatorView(mContext);
            ((CloudSpaceIndicatorView) convertView).setListener(mListener);
        }
        return convertView;
    }

    private View getLatelyMediaView(int position, View convertView, ViewGroup parent) {
        MediaViewHolder holder;
        if (convertView == null) {
            holder = new MediaViewHolder();
            convertView = View.inflate(mContext, R.layout.item_lately_media, null);
            holder.ivLeft = (ImageView) convertView.findViewById(R.id.item_latelymedia_iv_left);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_latelymedia_tv_info);
            holder.llContainer = (LinearLayout) convertView.findViewById(R.id.item_latelymedia_ll_file);
            // 2dp gap between cells, added as a left margin on every cell except the first. Zero
            // width with weight 1 splits the row into mColumnCount equal widths.
            int basePadding = DensityUtils.dip2px(mContext, 2);
            for (int i = 0; i < mColumnCount; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (i > 0) {
                    lp.leftMargin = basePadding;
                }
                lp.weight = 1;
                LatelyMediaItemView view = new LatelyMediaItemView(mContext);
                holder.llContainer.addView(view, lp);
            }
            convertView.setTag(holder);
        } else {
            holder = (MediaViewHolder) convertView.getTag();
        }
        LatelyItemBean bean = (LatelyItemBean) mDatas.get(position);
        List<FileInfo> list = bean.fileList;
        String info = "";
        //获取时间
        if (DateUtils.isToday(bean.lastDateAdded)) {
            info += mContext.getString(R.string.today) + DateUtils.formatTime(bean.lastDateAdded, "HH:mm");
        } else if (DateUtils.isYesterday(bean.lastDateAdded)) {
            info += mContext.getString(R.string.yesterday) + DateUtils.formatTime(bean.lastDateAdded, "HH:mm");
        } else {
            info += DateUtils.formatTime(bean.lastDateAdded, "yyyy/MM/dd  HH:mm");
        }
        info += "  ";
//        设备类型
        info += FileUtils.getDeviceTypeName(mContext, bean.deviceType);

//        操作类型
        info += FileUtils.getActionName(mContext, bean.actionKind);

        // totalFileNumber can exceed fileList's size; the size is taken from the first FileInfo
        // only for single-file groups that actually carry it.
        if (bean.totalFileNumber == 1 && list.size() > 0) {
            FileInfo fileInfo = list.get(0);
            info += "  ";
            info += FileUtils.formatFileSizeDigits(fileInfo.filesize, 1);
        }
        holder.tvInfo.setText(info);
        // Each cell is either bound or hidden on every call, so no data from a recycled row is
        // left showing.
        for (int i = 0; i < mColumnCount; i++) {
            LatelyMediaItemView child = (LatelyMediaItemView) holder.llContainer.getChildAt(i);
            if (i >= list.size()) {
                // INVISIBLE rather than GONE keeps the empty cells' space, so with a two-file list
                // the two bound cells stay at a quarter of the row's width each.
                child.setVisibility(View.INVISIBLE);
            } else {
                child.setVisibility(View.VISIBLE);
                child.bind(list.get(i), bean, i, mListener);
                // Only the last cell shows an overflow count. For example, 9 files with 4 columns
                // gives 9 - 4 = 5 on the fourth cell; every other cell is given 0 to clear a count
                // left on a recycled row.
                if (i == mColumnCount - 1) {
                    if (bean.totalFileNumber > mColumnCount) {
                        child.setFileNumber(bean.totalFileNumber - mColumnCount);
                    } else {
                        child.setFileNumber(0);
                    }
                } else {
                    child.setFileNumber(0);
                }
            }
        }
        return convertView;
    }

    /**
     * Unlike the favorites row, listeners here are set on every bind rather than only at inflate.
     */
    private View getLatelyFileView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = View.inflate(mContext, R.layout.item_lately_file, null);
            holder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.item_latelyfile_rl_root);
            holder.ivLeft = (ImageView) convertView.findViewById(R.id.item_latelyfile_iv_left);
            holder.ivMore = (ImageView) convertView.findViewById(R.id.item_latelyfile_iv_more);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_latelyfile_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_latelyfile_tv_info);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        LatelyItemBean bean = (LatelyItemBean) mDatas.get(position);
        List<FileInfo> list = bean.fileList;
        String info = "";

        //获取时间
        if (DateUtils.isToday(bean.lastDateAdded)) {
            info += mContext.getString(R.string.today) + DateUtils.formatTime(bean.lastDateAdded, "HH:mm");
        } else if (DateUtils.isYesterday(bean.lastDateAdded)) {
            info += mContext.getString(R.string.yesterday) + DateUtils.formatTime(bean.lastDateAdded, "HH:mm");
        } else {
            info += DateUtils.formatTime(bean.lastDateAdded, "yyyy/MM/dd  HH:mm");
        }
        info += "  ";
//        设备类型
        info += FileUtils.getDeviceTypeName(mContext, bean.deviceType);

//        操作类型
        info += FileUtils.getActionName(mContext, bean.actionKind);

        // 操作文件总数量 为1时才显示文件名
        if (bean.totalFileNumber == 1 && list.size() > 0) {
            FileInfo fileInfo = list.get(0);
            info += "  ";
            // 文件大小
            info += FileUtils.formatFileSizeDigits(fileInfo.filesize, 1);
            // 文件名
            holder.tvName.setText(fileInfo.filename);
            // 设置图标
            setFileLeftIcon(holder, fileInfo);
        } else {
            holder.tvName.setText("");
        }
        holder.tvInfo.setText(info);
        // The bean is tagged under R.id.obj so the shared listener can tell which row's view was
        // clicked.
        holder.ivMore.setTag(R.id.obj, bean);
        holder.ivMore.setOnClickListener(mListener);
        holder.rlRoot.setTag(R.id.obj, bean);
        holder.rlRoot.setOnClickListener(mListener);
        return convertView;
    }

    /**
     * 设置文件左侧图标
     */
    private void setFileLeftIcon(FileViewHolder holder, FileInfo fileInfo) {
        ImageLoader2 imageLoader = ImageLoader2.getInstance();
        switch (fileInfo.mediatype) {
            case 6:
                imageLoader.loadResourceId(mContext, holder.ivLeft, R.drawable.lately_rar_icon);
                break;
            case 7:
                imageLoader.loadResourceId(mContext, holder.ivLeft, R.drawable.lately_word_icon);
                break;
            case 8:
                imageLoader.loadResourceId(mContext, holder.ivLeft, R.drawable.lately_excel_icon);
                break;
            case 9:
                imageLoader.loadResourceId(mContext, holder.ivLeft, R.drawable.lately_ppt_icon);
                break;
            case 10:
                imageLoader.loadResourceId(mContext, holder.ivLeft, R.drawable.lately_pdf_icon);
                break;
            case 11:
                imageLoader.loadResourceId(mContext, holder.ivLeft, R.drawable.lately_txt_icon);
                break;
            case 2:
                imageLoader.loadResourceId(mContext, holder.ivLeft, R.drawable.lately_music_icon);
                break;
            default:
                imageLoader.loadResourceId(mContext, holder.ivLeft, R.drawable.lately_file_icon);
                break;
        }

    }

    private class MediaViewHolder {
        public ImageView ivLeft;
        public TextView tvInfo;
        public LinearLayout llContainer;
    }


    private class FileViewHolder {
        public ImageView ivLeft;
        public ImageView ivMore;
        public RelativeLayout rlRoot;
        public TextView tvName;
        public TextView tvInfo;
    }

    /**
     * Views of one favorites row, looked up once at inflate and kept in the row's tag.
     */
    private class FavoritesViewHolder {
        public RelativeLayout rlRoot;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvVideoTime;
        public ImageView ivMore;
        public CheckBox checkBox;
    }
}
