/*
 * Binds a list of FileInfo items to three kinds of list row: a device row for mediatype 30, a row
 * holding up to two disks side by side for mediatypes 20 and 22, and a file row for everything
 * else. getItemViewType picks the kind, and getView passes the row to the matching builder. Each
 * builder reuses a recycled view through a holder kept in the view's tag. When the first item is a
 * disk, the whole list is shown as disk rows: getCount packs items into rows, and the disk builder
 * maps a row back to data indices. One click listener serves every clickable view and tells items
 * apart by the FileInfo or position stored in view tags.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.TextUtils;

public class ShareSpaceFileListAdapter extends MbkBaseAdapter<FileInfo> {

    private static final String TAG = ShareSpaceFileListAdapter.class.getSimpleName();

    /**
     * Search text; when non-empty, the first case-insensitive match in each file name is drawn in
     * red.
     */
    private String mKeyWords;
    /**
     * When true, device and file rows show their checkbox, and file rows hide the more button.
     */
    private boolean isCheckModel;
    /**
     * Shows the more button on file rows while check mode is off; starts out true.
     */
    private boolean isShowMore = true;
    /**
     * Shared by every clickable view in all three row kinds, so the handler has to read the
     * clicked view's tags to know which item was hit.
     */
    private View.OnClickListener mClickListener;

    /**
     * Number of items per disk row used by getCount; getDiskItemView itself fills at most two
     * slots.
     */
    private int mDiskLineCount = 2;

    public ShareSpaceFileListAdapter(Context context, List<FileInfo> list, View.OnClickListener onClickListener) {
        super(context, list);
        mClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        // Null or empty data gives zero rows before item 0 is read.
        if (mDatas == null || mDatas.size() == 0) return 0;
        int viewType0 = getItemViewType(0);
        // A disk as the first item switches the whole list to disk rows, and the count rounds size
        // / mDiskLineCount up: 5 disks give 5 / 2 = 2 with remainder 1, so 3 rows, while 1 or 2
        // disks give a single row.
        if (viewType0 == 1) {
            int size = mDatas.size();
            if (size <= mDiskLineCount) return 1;
            return size % mDiskLineCount == 0 ? size / mDiskLineCount : size / mDiskLineCount + 1;
        }
        // Device and file lists show one row per item.
        return mDatas.size();
    }

    /**
     * Maps mediatype to row kind: 30 is a device row, 20 and 22 are disk rows when the first item
     * is a disk too (file rows otherwise), and anything else is a file row.
     */
    @Override
    public int getItemViewType(int position) {
        if (mDatas == null || mDatas.size() == 0) {
            return 0;
        }
        FileInfo fileInfo = mDatas.get(position);
        if (fileInfo.mediatype == 30) {
            return 0;
        } else if (fileInfo.mediatype == 20 || fileInfo.mediatype == 22) {
            // A disk after position 0 is a disk row only when item 0 is one. The recursive call
            // ends at once because the first test settles position 0. Example: [folder, disk]
            // gives types 2 and 2, and [disk, disk] gives 1 and 1.
            return position == 0 || getItemViewType(0) == 1 ? 1 : 2;
        } else {
            return 2;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 to 2, so that the list hands each
        // builder only recycled views of its own kind.
        return 3;
    }

    @Override
    public void notifyDataSetChanged(List<FileInfo> list) {
        super.notifyDataSetChanged(list);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because recycled views come from rows of the same type, each builder can cast the tag to
        // its own holder class.
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 0:
                return getDeviceItemView(position, convertView);
            case 1:
                return getDiskItemView(position, convertView);
            case 2:
                return getFileView(position, convertView);
        }
        return convertView;
    }

    private View getDeviceItemView(int position, View convertView) {
        DeviceViewHolder deviceViewHolder = null;
        // A new view gets its holder and its click listener once; later binds only refresh content
        // and tags.
        if (convertView == null) {
            deviceViewHolder = new DeviceViewHolder();
            convertView = View.inflate(mContext, R.layout.item_device_list, null);
            deviceViewHolder.viewRoot = convertView.findViewById(R.id.item_device_list_rl_root);
            deviceViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_device_list_checkbox);
            deviceViewHolder.tvName = (TextView) convertView.findViewById(R.id.item_device_list_tv_name);
            deviceViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.item_device_list_iv_icon);

            deviceViewHolder.viewRoot.setOnClickListener(mClickListener);
            convertView.setTag(deviceViewHolder);
        } else {
            deviceViewHolder = (DeviceViewHolder) convertView.getTag();
        }
        FileInfo fileInfo = mDatas.get(position);
        // The item is stored on the root at every bind, since a recycled row may have shown
        // another device before.
        deviceViewHolder.viewRoot.setTag(R.id.obj, fileInfo);
        deviceViewHolder.ivIcon.setImageResource(R.drawable.style1_shellcloud);
        // The checkbox only appears in check mode, but its checked state follows fileInfo.isCheck
        // either way.
        deviceViewHolder.checkBox.setVisibility(isCheckModel ? View.VISIBLE : View.GONE);
        deviceViewHolder.checkBox.setChecked(fileInfo.isCheck);
        FileUtils.setTextSafe(deviceViewHolder.tvName, fileInfo.filename);
        return convertView;
    }

    private View getDiskItemView(int position, View convertView) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_file_disk, null);
            viewHolder.rl1 = (RelativeLayout) convertView.findViewById(R.id.item_file_disk_rl_1);
            viewHolder.rl2 = (RelativeLayout) convertView.findViewById(R.id.item_file_disk_rl_2);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.item_file_disk_tv_1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.item_file_disk_tv_2);
            viewHolder.ivMore1 = (ImageView) convertView.findViewById(R.id.item_file_disk_iv_more_1);
            viewHolder.ivMore2 = (ImageView) convertView.findViewById(R.id.item_file_disk_iv_more_2);
            viewHolder.ivIcon1 = (ImageView) convertView.findViewById(R.id.item_file_disk_iv_icon_1);
            viewHolder.ivIcon2 = (ImageView) convertView.findViewById(R.id.item_file_disk_iv_icon_2);
            viewHolder.ivMirrorStatus1 = (ImageView) convertView.findViewById(R.id.item_file_disk_iv_mirror_status_1);
            viewHolder.ivMirrorStatus2 = (ImageView) convertView.findViewById(R.id.item_file_disk_iv_mirror_status_2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // In disk mode the position is a row index, and row r starts at data index mDiskLineCount
        // * r. With 3 disks, row 1 starts at index 2, and because the size equals index + 1 it
        // gets only one item.
        int index = mDiskLineCount * position;
        List<FileInfo> list = new ArrayList<>();
        list.add(mDatas.get(index));
        if (mDatas.size() != index + 1) {
            list.add(mDatas.get(index + 1));
        }
        if (list.size() == 1) {
            // INVISIBLE rather than GONE keeps the second slot's space in the layout; the loop
            // below makes the slot visible again when a recycled row has two items.
            viewHolder.rl2.setVisibility(View.INVISIBLE);
        }
        RelativeLayout rl;
        TextView tv;
        ImageView iv_more;
        ImageView iv_icon, ivMirrorStatus;
        for (int i = 0; i < list.size(); i++) {
            final FileInfo fileInfo = list.get(i);

            switch (i) {
                // Listing default with case 0 gives every local a value on all paths, as the
                // compiler requires; only i of 0 and 1 reach here.
                default:
                case 0:
                    rl = viewHolder.rl1;
                    tv = viewHolder.tv1;
                    iv_more = viewHolder.ivMore1;
                    iv_icon = viewHolder.ivIcon1;
                    ivMirrorStatus = viewHolder.ivMirrorStatus1;
                    break;

                case 1:
                    rl = viewHolder.rl2;
                    tv = viewHolder.tv2;
                    iv_more = viewHolder.ivMore2;
                    iv_icon = viewHolder.ivIcon2;
                    ivMirrorStatus = viewHolder.ivMirrorStatus2;
                    break;
            }

            if (rl != null) {
                rl.setTag(R.id.obj, fileInfo);
                rl.setOnClickListener(mClickListener);
                // The more button still gets the item and the listener, but it is hidden in every
                // disk row.
                iv_more.setTag(R.id.obj, fileInfo);
                iv_more.setOnClickListener(mClickListener);
                iv_more.setVisibility(View.GONE);
                rl.setVisibility(View.VISIBLE);
                tv.setText(fileInfo.filename);
                int w;
                int h;
                // Mediatype 22 disks use a 128 x 123 dp icon and show a sync badge: sync_status 1
                // and 2 each pick their own icon, and any other value gets the remaining one.
                if (fileInfo.mediatype == 22) {
                    w = DensityUtils.dpToPx(128.0F);
                    h = DensityUtils.dpToPx(123.0F);
                    ivMirrorStatus.setVisibility(View.VISIBLE);
                    switch (fileInfo.sync_status) {
                        case 1:
                            ivMirrorStatus.setImageResource(R.drawable.backup_completed_icon_little);
                            break;
                        case 2:
                            ivMirrorStatus.setImageResource(R.drawable.backup_error_icon_little);
                            break;
                        default:
                            ivMirrorStatus.setImageResource(R.drawable.backuping_icon_little);
                            break;
                    }
                    iv_icon.setImageResource(R.drawable.big_dual_backup_icon);
                } else {
                    w = DensityUtils.dpToPx(95.0F);
                    h = w;
                    ivMirrorStatus.setVisibility(View.GONE);
                    iv_icon.setImageResource(R.drawable.disk_icon);
                }
                // The size is set at every bind because a recycled row may still carry the other
                // disk kind's icon size.
                ViewGroup.LayoutParams layoutParams = iv_icon.getLayoutParams();
                layoutParams.width = w;
                layoutParams.height = h;
                iv_icon.setLayoutParams(layoutParams);
            }
        }
        return convertView;
    }

    private View getFileView(int position, View convertView) {
        FileViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new FileViewHolder();
            convertView = View.inflate(mContext, R.layout.item_file, null);
            viewHolder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.item_file_rl_root);
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.item_file_iv_icon);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.item_file_tv_name);
            viewHolder.tvInfo = (TextView) convertView.findViewById(R.id.item_file_tv_info);
            viewHolder.ivMore = (ImageView) convertView.findViewById(R.id.item_file_iv_more);
            viewHolder.tvVideoTime = (TextView) convertView.findViewById(R.id.item_file_tv_time);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_file_checkbox);
            viewHolder.viewDot = convertView.findViewById(R.id.item_file_view_dot);

            viewHolder.ivMore.setOnClickListener(mClickListener);
            viewHolder.rlRoot.setOnClickListener(mClickListener);

            // The root carries its dot view, so the click handler can reach the dot from the
            // clicked view.
            viewHolder.rlRoot.setTag(R.id.dot_view, viewHolder.viewDot);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileViewHolder) convertView.getTag();
        }
        viewHolder.ivMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        // Both clickable views carry the adapter position, refreshed at every bind; unlike device
        // and disk rows, file rows do not store the FileInfo in a tag.
        viewHolder.ivMore.setTag(position);
        viewHolder.rlRoot.setTag(R.id.position, position);
        FileInfo fileInfo = mDatas.get(position);

        // The dot is shown only for items whose new_change is 1.
        viewHolder.viewDot.setVisibility(fileInfo.new_change == 1 ? View.VISIBLE : View.GONE);
        viewHolder.tvInfo.setVisibility(View.VISIBLE);
        // Without a keyword the plain name is set, which also clears any highlight a recycled row
        // kept from an earlier search.
        if (TextUtils.isEmpty(mKeyWords)) {
            viewHolder.tvName.setText(fileInfo.filename);
        } else {
            setNameKeyword(viewHolder.tvName, fileInfo.filename, mKeyWords);
        }
        // The time pattern ends in a space so the size can follow it; entries with is_file 0 show
        // only the time.
        String modifiedTime = DateUtils.formatTime(fileInfo.file_modified, "yyyy/MM/dd HH:mm ");
        modifiedTime += (fileInfo.is_file != 0 ? FileUtils.formatFileSizeDigits(fileInfo.filesize, 1) : "");
        viewHolder.tvInfo.setText(modifiedTime);
        // The duration label is shown only for mediatype 3, and its text is set in the icon switch
        // below.
        viewHolder.tvVideoTime.setVisibility(fileInfo.mediatype == 3 ? View.VISIBLE : View.GONE);

        viewHolder.checkBox.setChecked(fileInfo.isCheck);

        // Check mode takes precedence over isShowMore for the more button, so the visibility set
        // at the start of the bind is decided again here.
        if (isCheckModel) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.ivMore.setVisibility(View.GONE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.ivMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        }

        //根据不同的文件类型显示不同的图标
        ImageLoader2 imageLoader2 = ImageLoader2.getInstance();
        // Images and videos load a thumbnail through loadFileInfo with two drawable arguments,
        // other known kinds load a fixed drawable, and unknown kinds fall through to the generic
        // icon.
        switch (fileInfo.mediatype) {
            case 0: //文件夹
                imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.list_folder_icon);
                break;
            case 1: //图片
                imageLoader2.loadFileInfo(mContext, fileInfo, viewHolder.ivIcon, R.drawable.shape_filethumb_itembkg, R.drawable.folder_img, mThumbLevel);
                break;
            case 2: //音频
                imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_audio);
                break;
            case 3: //视频
                viewHolder.tvVideoTime.setText(TimeStringUtils.formatDuration(fileInfo.duration));
                imageLoader2.loadFileInfo(mContext, fileInfo, viewHolder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            default:
                switch (fileInfo.mediatype) {
                    case 6: //压缩包
                        imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_rar);
                        break;
                    case 7: //word
                        imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_word);
                        break;
                    case 9: //ppt
                        imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_ppt);
                        break;
                    case 11: //txt
                        imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_txt);
                        break;
                    case 10: //pdf
                        imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_pdf);
                        break;
                    case 8: //excel
                        imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_excel);
                        break;
                    default:
                        switch (fileInfo.mediatype) {
                            case 20: //单备份盘
                                // Disk and backup-folder entries shown as file rows hide the info
                                // line and the more button; this runs after the check-mode block,
                                // so it overrides both earlier visibility settings.
                                viewHolder.tvInfo.setVisibility(View.GONE);
                                viewHolder.ivMore.setVisibility(View.GONE);
                                imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.disk_icon);
                                break;
                            case 21: //单备份文件夹
                                viewHolder.tvInfo.setVisibility(View.GONE);
                                viewHolder.ivMore.setVisibility(View.GONE);
                                imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.list_folder_icon);
                                break;
                            case 22: //双备份盘
                                viewHolder.tvInfo.setVisibility(View.GONE);
                                viewHolder.ivMore.setVisibility(View.GONE);
                                imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.big_dual_backup_icon);
                                break;
                            default:
                                imageLoader2.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_other);
                                break;
                        }
                        break;
                }
                break;
        }
        return convertView;
    }

    private void setNameKeyword(TextView textView, String name, String keyword) {
        SpannableStringBuilder style = new SpannableStringBuilder(name);
        // The match ignores case in the default locale, and only the first occurrence is coloured;
        // with no match the name is set without a span. Example: name "Report.PDF" and keyword
        // "pdf" give start 7 and end 10.
        int resultStart = name.toLowerCase(Locale.getDefault())
                .indexOf(keyword.toLowerCase(Locale.getDefault()), 0);
        if (resultStart >= 0) {
            int resultEnd = resultStart + keyword.length();
            style.setSpan(new ForegroundColorSpan(mContext.getResources()
                            .getColor(R.color.red)), resultStart, resultEnd,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(style);
    }

    public String getKeyWords() {
        return mKeyWords;
    }

    /**
     * Only stores the keyword; rows show it once the list is refreshed through
     * notifyDataSetChanged.
     */
    public void setKeyWords(String keyWords) {
        mKeyWords = keyWords;
    }

    @Override
    public boolean isCheckModel() {
        return isCheckModel;
    }

    @Override
    public void setCheckModel(boolean checkModel) {
        // Visible rows change only after the list is refreshed, since getView reads this flag at
        // bind time.
        isCheckModel = checkModel;
    }

    public void setShowMore(boolean showMore) {
        // Like setCheckModel, this takes effect on the next bind.
        isShowMore = showMore;
    }

    /**
     * Views of a device row, kept in the row's tag so findViewById runs only when the row is first
     * inflated.
     */
    private class DeviceViewHolder {
        public View viewRoot;
        public CheckBox checkBox;
        public ImageView ivIcon;
        public TextView tvName;
    }


    /**
     * Holds the two side-by-side slots of a disk row; fields ending in 1 belong to the first item
     * and fields ending in 2 to the second.
     */
    private class ViewHolder {
        public RelativeLayout rl1, rl2;
        public TextView tv1, tv2;
        public ImageView ivMore1, ivMore2, ivIcon1, ivIcon2;
        public ImageView ivMirrorStatus1, ivMirrorStatus2;
    }

    /**
     * Views of a file row; the dot view is also stored on rlRoot for the click handler.
     */
    private class FileViewHolder {
        public RelativeLayout rlRoot;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvVideoTime;
        public ImageView ivIcon;
        public ImageView ivMore;
        public CheckBox checkBox;
        public View viewDot;
    }
}
