/*
 * Backs a file browser list that shows one of three row kinds per position: device rows for
 * mediatype 30, rows that pack two disks side by side for mediatypes 20 and 22, and file rows for
 * everything else. getItemViewType picks the kind from the item at the position, and getView
 * dispatches to the matching builder. getCount counts two-disk rows when the first item is a disk.
 * Every row reports clicks to the one listener given at construction, with the FileInfo or the
 * position stored in view tags.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.TextUtils;

public class FileListAdapter extends MbkBaseAdapter<FileInfo> {

    private static final String TAG = FileListAdapter.class.getSimpleName();

    /**
     * When true, device and file rows show check boxes, and file rows hide the more icon.
     */
    private boolean isCheckModel;

    /**
     * Shows the more icon on file rows outside check mode; mediatypes 20, 21 and 22 hide it
     * regardless.
     */
    private boolean isShowMore = true;

    /**
     * Text to highlight in file names; null or empty shows plain names.
     */
    private String mKeyWords;

    private View.OnClickListener mClickListener;

    /**
     * Disks per row, used by getCount and getDiskItemView. The disk row has exactly two slots, so
     * this must stay 2 to match.
     */
    private int mDiskLineCount =2;//每一行显示的磁盘数

    public FileListAdapter(Context context, List<FileInfo> list, View.OnClickListener clickListener) {
        super(context, list);
        mClickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list reports type 0, which keeps the value inside the three declared types.
        int viewType = 0;
        if (mDatas != null && mDatas.size()!=0) {
            FileInfo info = mDatas.get(position);
           if (info.mediatype == 30) {
                viewType = 0;
            } else if (info.mediatype ==20||info.mediatype == 22) {
                viewType = 1;
            } else {
                viewType = 2;
            }
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns, so that recycled views are reused
        // only for the same row kind.
        return 3;
    }

    @Override
    public int getCount() {
        if (mDatas == null || mDatas.size()==0) {
            return 0;
        }
        // Only the first item decides the counting mode, so a disk list is expected to hold disks
        // only.
        if (getItemViewType(0) != 1) {
            return mDatas.size();
        }else {
            int size = mDatas.size();
            if(size<=mDiskLineCount){
                return 1;
            }
            // Rounds up. Five disks give 5/2=2 rows plus 1 for the remainder, so 3 rows; four give
            // exactly 2; one or two fill a single row.
            return  (size%mDiskLineCount==0?size/mDiskLineCount:(size/mDiskLineCount)+1);

        }

    }

   @Override
   public void notifyDataSetChanged(List<FileInfo> mVolumeList) {
       super.notifyDataSetChanged(mVolumeList);
   }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Each builder receives only convertViews of its own kind, because the framework recycles
        // views per type.
        switch (getItemViewType(position)) {
            case 0:
                view = getDeviceItemView(position, convertView);
                break;
            case 1:
                view = getDiskItemView(position, convertView);
                break;
            case 2:
                view = getFileView(position, convertView);
                break;
        }
        return view;
    }
    private class DeviceViewHolder{
        public View viewRoot;
        public CheckBox checkBox;
        public TextView tvName;
        public ImageView ivIcon;
    }

    private View getDeviceItemView(int position, View convertView) {
        DeviceViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new DeviceViewHolder();
            view = View.inflate(mContext, R.layout.item_device_list, null);
            holder.viewRoot = view.findViewById(R.id.item_device_list_rl_root);
            holder.checkBox=(CheckBox) view.findViewById(R.id.item_device_list_checkbox);
            holder.tvName = (TextView) view.findViewById(R.id.item_device_list_tv_name);
            holder.ivIcon =(ImageView) view.findViewById(R.id.item_device_list_iv_icon);
            // The listener is attached once at inflation. Each bind only swaps the FileInfo under
            // R.id.obj, which tells the listener which device was tapped.
            holder.viewRoot.setOnClickListener(mClickListener);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DeviceViewHolder) view.getTag();
        }

        final FileInfo info = mDatas.get(position);
        holder.viewRoot.setTag(R.id.obj,info);
        holder.ivIcon.setImageResource(R.drawable.style1_shellcloud);
        // The check box follows check mode and the item's isCheck flag on every bind, so recycled
        // rows do not keep a stale state.
        holder.checkBox.setVisibility(isCheckModel?View.VISIBLE:View.GONE);
        holder.checkBox.setChecked(info.isCheck);
        FileUtils.setTextSafe(holder.tvName,info.filename);
        return view;
    }

    /**
     * 全部文件列表显示的 磁盘显示列表。
     */
    private class ViewHolder{
        public RelativeLayout rl1;
        public TextView tv1;
        public ImageView ivMore1;
        public ImageView ivIcon1;
        public ImageView ivMirrorStatus1;
        public RelativeLayout rl2;
        public TextView tv2;
        public ImageView ivMore2;
        public ImageView ivIcon2;
        public ImageView ivMirrorStatus2;
    }
    private View getDiskItemView(int position, View convertView) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_file_disk, null);
            holder.rl1 = (RelativeLayout) view.findViewById(R.id.item_file_disk_rl_1);
            holder.rl2 = (RelativeLayout) view.findViewById(R.id.item_file_disk_rl_2);
            holder.tv1 = (TextView) view.findViewById(R.id.item_file_disk_tv_1);
            holder.tv2 = (TextView) view.findViewById((R.id.item_file_disk_tv_2));
            holder.ivMore1=(ImageView) view.findViewById(R.id.item_file_disk_iv_more_1);
            holder.ivMore2=(ImageView)view.findViewById((R.id.item_file_disk_iv_more_2));
            holder.ivIcon1=(ImageView) view.findViewById(R.id.item_file_disk_iv_icon_1);
            holder.ivIcon2=(ImageView) view.findViewById(R.id.item_file_disk_iv_icon_2);
            holder.ivMirrorStatus1=(ImageView) view.findViewById(R.id.item_file_disk_iv_mirror_status_1);
            holder.ivMirrorStatus2=(ImageView) view.findViewById(R.id.item_file_disk_iv_mirror_status_2);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        List<FileInfo> listItem=new ArrayList<FileInfo>();
        // Row p covers items 2p and 2p+1. The second is added unless 2p is the last index; with
        // five disks, row 2 holds only item 4.
        listItem.add(mDatas.get(position*mDiskLineCount));
        if(mDatas.size()!=(position*mDiskLineCount+1)){
            listItem.add(mDatas.get(position*mDiskLineCount+1));
        }
        if(listItem.size()==1){
            // INVISIBLE keeps the empty cell's space; the loop makes it visible again when a
            // recycled row gets two disks.
            holder.rl2.setVisibility(View.INVISIBLE);
        }
        for(int i=0;i<listItem.size();i++) {
            FileInfo info = listItem.get(i);
            RelativeLayout rlRoot=null;
            TextView tv=null;
            ImageView ivMore=null;
            ImageView ivIcon=null;
            ImageView ivMirrorStatus=null;//双盘备份状态
            switch (i) {
                case 0:
                    rlRoot= holder.rl1;
                    tv= holder.tv1;
                    ivMore=holder.ivMore1;
                    ivIcon=holder.ivIcon1;
                    ivMirrorStatus=holder.ivMirrorStatus1;
                    break;
                case 1:
                    rlRoot= holder.rl2;
                    tv= holder.tv2;
                    ivMore=holder.ivMore2;
                    ivIcon=holder.ivIcon2;
                    ivMirrorStatus=holder.ivMirrorStatus2;
                    break;
            }
           if(rlRoot!=null){
                // Disk cells store the FileInfo under R.id.obj, the same key device rows use, so
                // the shared listener reads both the same way.
                rlRoot.setTag(R.id.obj,info);
                rlRoot.setOnClickListener(mClickListener);
                ivMore.setTag(R.id.obj, info);
                ivMore.setOnClickListener(mClickListener);
                ivMore.setVisibility(View.GONE);
                rlRoot.setVisibility(View.VISIBLE);
                tv.setText(info.filename);
               //修改图片的大小
               int width=0;
               int height=0;
               // mediatype 22 gets a 128x123 dp icon and a badge, with sync_status 1 and 2
               // choosing their own drawables and any other value the third. Other types get a 95
               // dp square and a hidden badge.
               if(info.mediatype== 22){//双盘备份
                   width = DensityUtils.dpToPx(128);
                   height = DensityUtils.dpToPx(123);
                   //设置备份状态显示位置
                   ivMirrorStatus.setVisibility(View.VISIBLE);
                   //设置备份状态
                   switch (info.sync_status){
                       case 1://同步完成
                           ivMirrorStatus.setImageResource(R.drawable.backup_completed_icon_little);
                           break;
                       case 2://同步异常
                           ivMirrorStatus.setImageResource(R.drawable.backup_error_icon_little);
                           break;
                       default://备份中
                           ivMirrorStatus.setImageResource(R.drawable.backuping_icon_little);
                           break;
                   }

                       //设置背景
                   ivIcon.setImageResource(R.drawable.big_dual_backup_icon);
               }else {
                   width = DensityUtils.dpToPx(95);
                   ivMirrorStatus.setVisibility(View.GONE);
                   //设置背景
                   ivIcon.setImageResource(R.drawable.disk_icon);
                   height = width;
               }

                // Writes the pixel size into the icon's existing params; setLayoutParams applies
                // it.
                ViewGroup.LayoutParams params= ivIcon.getLayoutParams();
                params.width=width;
                params.height=height;
                ivIcon.setLayoutParams(params);
            }
        }
        return view;
    }
    private class FileViewHolder{
        public RelativeLayout rlRoot;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvVideoTime;
        public ImageView ivMore;
        public ImageView ivIcon;
        public CheckBox checkBox;
    }
    private View getFileView(int position, View convertView) {
        FileViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new FileViewHolder();
            view = View.inflate(mContext, R.layout.item_file, null);
            holder.rlRoot = (RelativeLayout) view.findViewById(R.id.item_file_rl_root);
            holder.ivIcon = (ImageView) view.findViewById(R.id.item_file_iv_icon);
            holder.tvName = (TextView) view.findViewById(R.id.item_file_tv_name);
            holder.tvInfo =(TextView) view.findViewById(R.id.item_file_tv_info);
            holder.ivMore = (ImageView) view.findViewById(R.id.item_file_iv_more);
            holder.tvVideoTime=(TextView)view.findViewById(R.id.item_file_tv_time);
            holder.checkBox = (CheckBox)view.findViewById(R.id.item_file_checkbox);
            // Listeners are attached once at inflation. On each bind the root gets its position
            // under R.id.position and the more icon gets it as its plain tag, so the listener
            // looks in a different place for each view.
            holder.ivMore.setOnClickListener(mClickListener);
            holder.rlRoot.setOnClickListener(mClickListener);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FileViewHolder) view.getTag();
        }
        // Reset on every bind so recycled rows recover the icon; check mode and mediatypes 20, 21
        // and 22 may hide it again below.
        holder.ivMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        holder.ivMore.setTag(Integer.valueOf(position));
        holder.rlRoot.setTag(R.id.position, Integer.valueOf(position));

        final FileInfo info = mDatas.get(position);
        // Reset because a recycled row may come from a type 20, 21 or 22 item that hid the info
        // line.
        holder.tvInfo.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(mKeyWords)) {
            holder.tvName.setText(info.filename);
        } else {
            setNameKeyword(holder.tvName, info.filename, mKeyWords);
        }
        // The date pattern ends in a space so the size, added only when is_file is nonzero, reads
        // as a separate field; other items show the date alone.
        String date = DateUtils.formatTime(info.file_modified,"yyyy/MM/dd HH:mm ");
        holder.tvInfo.setText(info.is_file != 0 ? date + FileUtils.formatFileSizeDigits(info.filesize, 1) : date);
        // Only mediatype 3 shows the duration label, and its case below fills the text.
        holder.tvVideoTime.setVisibility(info.mediatype == 3?View.VISIBLE:View.GONE);
        holder.checkBox.setChecked(info.isCheck);
        if (isCheckModel) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.ivMore.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.ivMore.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        }
        ImageLoader2 imageLoader2 = ImageLoader2.getInstance();
        // Types 1 and 3 load a thumbnail of the file at mThumbLevel with placeholder resources.
        // Every other type maps to a fixed icon, and unlisted types fall to the default.
        switch (info.mediatype) {
            case 0:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                break;
            case 2:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 1:
                imageLoader2.loadFileInfo(mContext, info, holder.ivIcon, R.drawable.shape_filethumb_itembkg,
                        R.drawable.folder_img, mThumbLevel);
                break;
            case 3://视频
                holder.tvVideoTime.setText(TimeStringUtils.formatDuration(info.duration));
                imageLoader2.loadFileInfo(mContext, info, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 11:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            case 10:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 9:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 8:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            case 7:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 6:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            case 20:
                // Types 20, 21 and 22 hide the info line and the more icon after the earlier
                // settings, so this wins even outside check mode.
                holder.tvInfo.setVisibility(View.GONE);
                holder.ivMore.setVisibility(View.GONE);
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.disk_icon);
                break;
            case 21:
                holder.tvInfo.setVisibility(View.GONE);
                holder.ivMore.setVisibility(View.GONE);
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                break;
            case 22://双盘备份
                holder.tvInfo.setVisibility(View.GONE);
                holder.ivMore.setVisibility(View.GONE);
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.big_dual_backup_icon);
                break;

            default:
                imageLoader2.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                break;
        }
        return view;
    }

    /**
     * Highlights only the first match, compared in lowercase under the default locale. For the
     * name "Report.PDF" and the keyword "pdf", the match starts at 7 and red covers 7 to 10. With
     * no match the name shows unstyled.
     */
    private void setNameKeyword(final TextView tvName, String fullName, String keyWords) {
        SpannableStringBuilder style = new SpannableStringBuilder(fullName);
        int start = fullName.toLowerCase(Locale.getDefault()).indexOf(keyWords.toLowerCase(Locale.getDefault()), 0);
        if (start >= 0) {
            int end = start + keyWords.length();
            style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvName.setText(style);
    }

    public String getKeyWords() {
        return mKeyWords;
    }

    /**
     * Takes effect on the next bind; callers notify the adapter to re-highlight rows already
     * shown.
     */
    public void setKeyWords(String keyWords) {
        this.mKeyWords = keyWords;

    }

    @Override
    public boolean isCheckModel() {
        return this.isCheckModel;
    }

    @Override
    public void setCheckModel(boolean isCheckModel) {
        // Like the other switches, this does not refresh rows by itself.
        this.isCheckModel = isCheckModel;

    }

    /**
     * Read on each bind of a file row, and only outside check mode.
     */
    public void setShowMore(boolean isShowMore) {
        this.isShowMore = isShowMore;
    }


}
