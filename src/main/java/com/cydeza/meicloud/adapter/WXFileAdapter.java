/*
 * Backs a list that mixes five kinds of rows in one Object list: date headers, rows of photo
 * thumbnails held as FileInfo arrays, single file rows, blank spacer views and thin divider lines.
 * getItemViewType maps each entry's runtime class to a type code, and getView dispatches on that
 * code to one builder per kind. Each builder reuses the recycled view's holder from its tag when
 * there is one. Row views carry their bound bean under the R.id.obj tag, so the shared click and
 * long-click listeners passed in can tell which item was touched. Check mode, the more icon and
 * keyword highlighting are read only while binding, so the list must be redrawn before a change to
 * them shows.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DateItemBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LineBean;
import com.cydeza.meicloud.bean.OccupiedBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.views.PhotoItemView;

import java.util.List;
import java.util.Locale;

import org.apache.http.util.TextUtils;

public class WXFileAdapter extends MbkBaseAdapter<Object>{
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mOnLongClickListener;
    /**
     * Read on each file-row bind to decide whether the more icon shows; check mode and media types
     * 20 to 22 hide the icon regardless of this flag.
     */
    private boolean isShowMore = false;
    /**
     * When non-empty, file names go through setNameKeyword so the first case-insensitive match is
     * colored; null or empty leaves names as plain text.
     */
    private String mKeyWords;
    private int mDiskLineCount = 2;
    /**
     * Copied into each PhotoItemView only when a photo row is inflated, so a later change reaches
     * only rows built afterwards, not reused ones.
     */
    public boolean isShowBackupStatus = true;

    public WXFileAdapter(Context context, List<Object> datas, View.OnClickListener clickListener, View.OnLongClickListener onLongClickListener) {
        super(context, datas);
        this.mClickListener = clickListener;
        this.mOnLongClickListener = onLongClickListener;
    }

    /**
     * Type codes by entry class: DateItemBean 0, FileInfo[] 1, FileInfo 2, OccupiedBean 3,
     * LineBean 4. The array and single FileInfo checks cannot both match, because an array is not
     * an instance of its element type. A null or empty list yields 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (mDatas==null || mDatas.size()==0)
            return 0;
        Object obj = mDatas.get(position);
        if (obj instanceof  DateItemBean){
            return 0;
        }
        else if (obj instanceof FileInfo[]){
            return 1;
        }
        else if (obj instanceof FileInfo){
            return 2;
        }
        else if (obj instanceof OccupiedBean){
            return 3;
        }else if (obj instanceof LineBean){
            return 4;
        }
        return -1;
    }

    /**
     * Must cover every code getItemViewType returns, 0 through 4, because the list keeps recycled
     * views per type and expects type codes below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }


    /**
     * Recycled views are handed back only to rows of the same type, so each builder can cast a
     * non-null convertView's tag to its own holder class.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                return getDateItemView(position, convertView);
            case 2:
                return getFileView(position, convertView);
            case 1:
                return getPhotoListView(position, convertView);
            case 3:
                return getOccupiedView(position, convertView, parent);
            case 4:
                return getLineView(position,convertView);
            default:
                return convertView;
        }
    }

    /**
     * Half a dp, converted to pixels, becomes the minimum height, and the background is the gray
     * line color; both are set on every bind, so a reused view needs no holder.
     */
    private View getLineView(int position, View convertView) {
        if (convertView == null){
            convertView = new View(mContext);
        }
        convertView.setMinimumHeight(DensityUtils.dpToPx(0.5f));
        convertView.setBackgroundResource(R.color.gray_line);
        return convertView;
    }

    /**
     * An empty view used as vertical padding; its minimum height is the bean's height field,
     * applied as pixels with no dp conversion.
     */
    private View getOccupiedView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = new View(mContext);
        }
        OccupiedBean obj = (OccupiedBean)mDatas.get(position);
        convertView.setMinimumHeight(obj.height);
        return convertView;
    }

    /**
     * Builds one horizontal row with one PhotoItemView per FileInfo in the array; for example,
     * three infos give three equal cells separated by two 2 dp gaps.
     */
    private View getPhotoListView(int position, View convertView) {
        PhotoListViewHolder holder = null;
        FileInfo[] infos = (FileInfo[]) mDatas.get(position);
        int count = infos.length;
        if (convertView == null || ((PhotoListViewHolder) convertView.getTag()).rootView.getChildCount() != count) {
            holder = new PhotoListViewHolder();
            convertView = View.inflate(mContext, R.layout.item_new_photo, null);
            holder.rootView = (LinearLayout) convertView.findViewById(R.id.item_new_photo_root);
            // The 2 dp gap is applied as a left margin on every cell except the first, so n cells
            // have n-1 gaps.
            int gap = DensityUtils.dpToPx(mContext, 2.0f);
            // Children are created only when the row is inflated; a recycled row whose child
            // count differs from the array length is inflated again instead of being reused.
            for (int i = 0; i < count; i++) {
                // Zero width with weight 1 makes the LinearLayout split the row width equally
                // among the cells.
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (i > 0) {
                    rlp.leftMargin = gap;
                }
                PhotoItemView itemView = new PhotoItemView(mContext);
                itemView.showBackupStatus = isShowBackupStatus;
                holder.rootView.addView(itemView, rlp);
            }

            convertView.setTag(holder);
        } else {
            holder = (PhotoListViewHolder) convertView.getTag();
        }

        // Every cell is rebound on each call, even on a reused row, so no cell keeps a previous
        // row's FileInfo; bindData receives the row position and both shared listeners.
        for (int i = 0; i < count; i++) {
            FileInfo info = infos[i];
            PhotoItemView itemView = (PhotoItemView) holder.rootView.getChildAt(i);
            itemView.setCheckModel(isCheckModel);
            itemView.bindData(info, position, mClickListener, mOnLongClickListener);
        }
        return convertView;
    }

    /**
     * The select toggle's listener is attached once at inflation, while the bean under R.id.obj is
     * replaced on every bind, so the shared listener always reads the current header's bean.
     */
    private View getDateItemView(int position, View convertView) {
        DateViewHolder holder = null;
        if (convertView == null) {
            holder = new DateViewHolder();
            convertView = View.inflate(mContext, R.layout.item_date, null);
            holder.tvDate = (TextView) convertView.findViewById(R.id.item_date_tv_date);
            holder.tvSelect = (TextView) convertView.findViewById(R.id.item_date_tv_select);
            holder.tvSelect.setOnClickListener(this.mClickListener);
            convertView.setTag(holder);
        } else {
            holder = (DateViewHolder) convertView.getTag();
        }
        DateItemBean bean = (DateItemBean) mDatas.get(position);
        holder.tvSelect.setTag(R.id.obj,bean);
        FileUtils.setTextSafe(holder.tvDate, bean.dateInfo);
        FileUtils.setTextSafe(holder.tvSelect, mContext.getString(bean.isCheck ? R.string.select_cannel : R.string.select));
        // The toggle shows only in check mode; GONE frees its space when it is hidden.
        holder.tvSelect.setVisibility(isCheckModel?View.VISIBLE:View.GONE);
        return convertView;
    }

    /**
     * Binds one file or folder row. Listeners are set once at inflation, and everything that
     * depends on the item, visibility included, is reset on each bind, because a reused row may
     * still show another item's state.
     */
    private View getFileView(final int position, View convertView) {
        FileViewHolder holder = null;
        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = View.inflate(mContext, R.layout.item_file, null);
            holder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.item_file_rl_root);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_file_iv_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_file_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_file_tv_info);
            holder.ivMore = (ImageView) convertView.findViewById(R.id.item_file_iv_more);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.item_file_tv_time);
            holder.tvUploaded = (TextView) convertView.findViewById(R.id.item_file_tv_uploaded);
            // Made visible once here; afterwards only its text and background change for each
            // item.
            holder.tvUploaded.setVisibility(View.VISIBLE);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_file_checkbox);
            holder.ivMore.setOnClickListener(this.mClickListener);
            holder.rlRoot.setOnClickListener(this.mClickListener);
            holder.rlRoot.setOnLongClickListener(this.mOnLongClickListener);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        holder.ivMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        FileInfo mbkFileInfo = (FileInfo) mDatas.get(position);
        // Both the more icon and the row root carry the FileInfo, so the shared listener can get
        // it from whichever view was tapped.
        holder.ivMore.setTag(R.id.obj,mbkFileInfo);
        holder.rlRoot.setTag(R.id.obj,mbkFileInfo);

        // Restored on every bind because media types 20 to 22 hide the info line, and a reused row
        // could still have it hidden.
        holder.tvInfo.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(mKeyWords)) {
            holder.tvName.setText(mbkFileInfo.filename);
        } else {
            setNameKeyword(holder.tvName, mbkFileInfo.filename, mKeyWords);
        }

        // isSuccess picks between the backuped text on the gray round shape and the not_backup
        // text on the other round shape; both branches set text and background, so a reused row
        // never keeps the old badge.
        if (mbkFileInfo.isSuccess){
            holder.tvUploaded.setText(R.string.backuped);
            holder.tvUploaded.setBackgroundResource(R.drawable.shape_round_gray);
        }else {
            holder.tvUploaded.setBackgroundResource(R.drawable.shape_round_316bfe);
            holder.tvUploaded.setText(R.string.not_backup);
        }

        // The pattern ends with a space so the size can follow directly; entries with is_file 0
        // show only the time, and all others append the size formatted with the 1 passed to
        // formatFileSizeDigits.
        String time = DateUtils.formatTime(mbkFileInfo.file_modified,"yyyy/MM/dd HH:mm ");
        if (mbkFileInfo.is_file ==0)
            holder.tvInfo.setText(time);
        else
            holder.tvInfo.setText(time+FileUtils.formatFileSizeDigits(mbkFileInfo.filesize, 1));
        // The duration label shows only for mediatype 3; its text is filled in by the matching
        // case of the switch below.
        if (mbkFileInfo.mediatype == 3) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }
        holder.checkBox.setChecked(mbkFileInfo.isCheck);
        // Check mode shows the checkbox and hides the more icon; otherwise the more icon follows
        // isShowMore again.
        if (this.isCheckModel) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.ivMore.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.ivMore.setVisibility(isShowMore?View.VISIBLE:View.GONE);
        }
        ImageLoader2 imageLoader2 = ImageLoader2.getInstance();
        // mediatype picks the icon: 1 and 3 load a thumbnail from the FileInfo with a placeholder
        // and mThumbLevel, 0 and 21 use the folder icon, the other listed codes use fixed
        // drawables and unknown codes a generic icon. Codes 20 to 22 also hide the info line and
        // the more icon, so this switch must come after the visibility settings above, or they
        // would be undone.
        switch (mbkFileInfo.mediatype) {
            case 0:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                break;
            case 1:
                imageLoader2.loadFileInfo(mContext, mbkFileInfo, holder.ivIcon, R.drawable.shape_filethumb_itembkg, R.drawable.folder_img, mThumbLevel);
                break;
            case 2:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 3:
                holder.tvVideoTime.setText(TimeStringUtils.formatDuration(mbkFileInfo.duration));
                imageLoader2.loadFileInfo(mContext, mbkFileInfo, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 6:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            case 7:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 8:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            case 9:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 10:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 11:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            case 20://云存储
                holder.tvInfo.setVisibility(View.GONE);
                holder.ivMore.setVisibility(View.GONE);
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.disk_icon);
                break;
            case 21://普通文件夹
                holder.tvInfo.setVisibility(View.GONE);
                holder.ivMore.setVisibility(View.GONE);
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                break;
            case 22://双机备份文件夹
                holder.tvInfo.setVisibility(View.GONE);
                holder.ivMore.setVisibility(View.GONE);
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.big_dual_backup_icon);
                break;
            default:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                break;
        }

        return convertView;
    }

    /**
     * Colors only the first case-insensitive match in red. Both strings are lowercased with the
     * default locale before indexOf, and the span covers the keyword's length; for example, name
     * Report.PDF with keyword pdf matches at 7 and colors characters 7 to 10. No match leaves the
     * name uncolored.
     */
    private void setNameKeyword(TextView tvName, String name, String mKeyWords) {
        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        int start = name.toLowerCase(Locale.getDefault()).indexOf(mKeyWords.toLowerCase(Locale.getDefault()),0);
        if (start >= 0) {
            builder.setSpan(
                    new ForegroundColorSpan(mContext.getResources()
                            .getColor(R.color.red)), start,
                    start + mKeyWords.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvName.setText(builder);
    }

    /**
     * Its child count is compared with the FileInfo array length to decide whether a recycled
     * photo row can be reused.
     */
    private class PhotoListViewHolder {
        public LinearLayout rootView;
    }

    private class FileViewHolder {
        public RelativeLayout rlRoot;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvVideoTime;
        public TextView tvUploaded;
        public ImageView ivMore;
        public CheckBox checkBox;
    }

    private class DateViewHolder {
        public TextView tvDate;
        public TextView tvSelect;
    }


    private class ViewHolder {
        public ImageView ivMirrorStatus1;
        public ImageView ivIcon1;
        public TextView tv1;
        public ImageView ivMore1;
        public RelativeLayout rl1;

        public ImageView ivMirrorStatus2;
        public ImageView ivIcon2;
        public TextView tv2;
        public ImageView ivMore2;
        public RelativeLayout rl2;
    }

    private class DeviceViewHolder {
        public View viewRoot;
        public ImageView ivIcon;
        public TextView tvName;
        public CheckBox checkBox;
    }
}
