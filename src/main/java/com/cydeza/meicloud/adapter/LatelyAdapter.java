/*
 * Shows a feed of recent file activity with one row per LatelyItemBean group. A group with
 * file_group_kind 0 becomes a media row: a caption plus a fixed strip of mColumnCount tiles, the
 * last of which shows how many more files the group holds. Any other group becomes a single-file
 * row with a type icon, a name and a caption. Both captions are built the same way from the
 * group's time, device and action, plus the file size for one-file groups, and clicks from both
 * row kinds go to the one listener given at construction.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.views.LatelyMediaItemView;

import java.util.List;

public class LatelyAdapter extends MbkBaseAdapter<LatelyItemBean> {
    private View.OnClickListener mListener;
    /**
     * Read when a media row is inflated, to create its tiles, and again at bind time, to walk
     * them; both reads must agree, so the value should not change once rows exist.
     */
    private int mColumnCount = 4;// 图片列数，每行显示图片个数
    private String TAG = "LatelyAdapter";

    public LatelyAdapter(Context context, List<LatelyItemBean> infoList,
            View.OnClickListener listener) {
        super(context, infoList);
        this.mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any nonzero file_group_kind maps to the file row, which keeps the type within the two
        // declared by getViewTypeCount.
        return mDatas.get(position).file_group_kind == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 0) {
            return getMediaView(position, convertView, parent);
        } else if (type == 1) {
            return getFileView(position, convertView, parent);
        }
        // Not reached while getItemViewType only yields 0 or 1.
        return super.getView(position, convertView, parent);
    }

    /**
     * For the media row, the tile strip is built once per inflated row; each later bind only
     * shows, hides and rebinds the existing tiles.
     */
    private View getMediaView(int position, View convertView, ViewGroup parent) {
        View view;
        MediaViewHolder holder;
        if (convertView == null) {
            holder = new MediaViewHolder();
            view = View.inflate(mContext, R.layout.item_lately_media, null);
            holder.ivLeft = (ImageView) view.findViewById(R.id.item_latelymedia_iv_left);
            holder.tvInfo = (TextView) view.findViewById(R.id.item_latelymedia_tv_info);
            holder.llContainer = (LinearLayout) view.findViewById(R.id.item_latelymedia_ll_file);
            // A 2dp gap is converted to pixels for the current density and applied as the left
            // margin of every tile except the first, so gaps fall only between tiles.
            int i = DensityUtils.dp2px(mContext, 2);
            for (int j = 0; j < mColumnCount; j++) {
                // Zero width with weight 1 splits the container width equally among the tiles.
                LinearLayout.LayoutParams params =//
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (j > 0) {
                    params.leftMargin = i;
                }
                params.weight = 1;
                LatelyMediaItemView itemView = new LatelyMediaItemView(mContext);
                holder.llContainer.addView(itemView, params);
            }
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MediaViewHolder) view.getTag();
        }
        LatelyItemBean bean = mDatas.get(position);
        List<FileInfo> files = bean.fileList;
        String info = "";
        // The caption prefix is the localized word plus HH:mm for today's or yesterday's
        // timestamps, and the full yyyy/MM/dd date and time for anything older.
        info += DateUtils.isToday(bean.lastDateAdded) ?
                mContext.getString(R.string.today) + DateUtils.formatTime(bean.lastDateAdded,
                        "HH:mm") :
                DateUtils.isYesterday(bean.lastDateAdded) ?
                        mContext.getString(R.string.yesterday) +
                                DateUtils.formatTime(bean.lastDateAdded, "HH:mm") :
                        DateUtils.formatTime(bean.lastDateAdded, "yyyy/MM/dd  HH:mm");
        info += "  ";
        // The device name and the action name are appended back to back with no separator.
        info += FileUtils.getDeviceTypeName(mContext, bean.deviceType);
        info += FileUtils.getActionName(mContext, bean.actionKind);
        // The size appears only when the group holds exactly one file and fileList actually
        // contains it; it is formatted with one digit.
        if (bean.totalFileNumber == 1 && files.size() > 0) {
            FileInfo fi = files.get(0);
            info += "  ";
            info += FileUtils.formatFileSizeDigits(fi.filesize, 1);
        }
        holder.tvInfo.setText(info);
        for (int i = 0; i < mColumnCount; i++) {
            LatelyMediaItemView itemView = (LatelyMediaItemView) holder.llContainer.getChildAt(i);
            // Surplus tiles are made INVISIBLE rather than GONE, so they keep their weighted share
            // and the shown tiles have the same width in every row.
            if (i >= files.size()) {
                itemView.setVisibility(View.INVISIBLE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                itemView.bind(files.get(i), bean, i, mListener);
                // Only the last tile shows an overflow count: with 4 columns and a totalFileNumber
                // of 10 it shows 6. Every other tile is reset to 0, because a recycled tile may
                // still show a count from an earlier group.
                if (i == mColumnCount - 1) {
                    if (bean.totalFileNumber > mColumnCount) {
                        itemView.setFileNumber(bean.totalFileNumber - mColumnCount);
                    } else {
                        itemView.setFileNumber(0);
                    }
                } else {
                    itemView.setFileNumber(0);
                }
            }
        }
        return view;
    }

    /**
     * The file row is for non-media groups; listeners and position tags are reattached on every
     * bind because the same views are reused for other positions.
     */
    private View getFileView(int position, View convertView, ViewGroup parent) {
        View view = null;
        FileViewHolder holder = null;
        if (convertView == null) {
            holder = new FileViewHolder();
            view = View.inflate(mContext, R.layout.item_lately_file, null);
            holder.rlRoot = (RelativeLayout) view.findViewById(R.id.item_latelyfile_rl_root);
            holder.ivLeft = (ImageView) view.findViewById(R.id.item_latelyfile_iv_left);
            holder.ivMore = (ImageView) view.findViewById(R.id.item_latelyfile_iv_more);
            holder.tvName = (TextView) view.findViewById(R.id.item_latelyfile_tv_name);
            holder.tvInfo = (TextView) view.findViewById(R.id.item_latelyfile_tv_info);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FileViewHolder) view.getTag();
        }
        LatelyItemBean bean = mDatas.get(position);
        List<FileInfo> files = bean.fileList;
        String info = "";
        info += DateUtils.isToday(bean.lastDateAdded) ?
                mContext.getString(R.string.today) + DateUtils.formatTime(bean.lastDateAdded,
                        "HH:mm") :
                DateUtils.isYesterday(bean.lastDateAdded) ?
                        mContext.getString(R.string.yesterday) +
                                DateUtils.formatTime(bean.lastDateAdded, "HH:mm") :
                        DateUtils.formatTime(bean.lastDateAdded, "yyyy/MM/dd  HH:mm");
        info += "  ";
        info += FileUtils.getDeviceTypeName(mContext, bean.deviceType);
        info += FileUtils.getActionName(mContext, bean.actionKind);
        // The name and type icon are set only for one-file groups; otherwise the name is cleared.
        if (bean.totalFileNumber == 1 && files.size() > 0) {
            FileInfo fi = files.get(0);
            info += "  ";
            info += FileUtils.formatFileSizeDigits(fi.filesize, 1);
            holder.tvName.setText(fi.filename);
            setFileLeftIcon(holder, fi);
        } else {
            holder.tvName.setText("");
        }
        holder.tvInfo.setText(info);
        //添加position到view的tag
        holder.ivMore.setTag(R.id.position, position);
        // Both the more icon and the whole row carry the adapter position under R.id.position, so
        // the shared listener can tell which group was tapped.
        holder.ivMore.setOnClickListener(mListener);
        holder.rlRoot.setTag(R.id.position, position);
        holder.rlRoot.setOnClickListener(mListener);
        return view;
    }

    /**
     * Maps the file's mediatype to a drawable and loads it through ImageLoader2; any type without
     * a case falls back to the generic lately_file_icon.
     */
    private void setFileLeftIcon(FileViewHolder holder, FileInfo fi) {
        int resid = R.drawable.lately_file_icon;
        ImageLoader2 ins = ImageLoader2.getInstance();
        switch (fi.mediatype) {
        case 2:
            resid = R.drawable.lately_music_icon;
            ins.loadResourceId(mContext, holder.ivLeft, resid);
            break;
        case 7:
            resid = R.drawable.lately_word_icon;
            ins.loadResourceId(mContext, holder.ivLeft, resid);
            break;
        case 8:
            resid = R.drawable.lately_excel_icon;
            ins.loadResourceId(mContext, holder.ivLeft, resid);
            break;
        case 6:
            resid = R.drawable.lately_rar_icon;
            ins.loadResourceId(mContext, holder.ivLeft, resid);
            break;
        case 11:
            resid = R.drawable.lately_txt_icon;
            ins.loadResourceId(mContext, holder.ivLeft, resid);
            break;
        case 10:
            resid = R.drawable.lately_pdf_icon;
            ins.loadResourceId(mContext, holder.ivLeft, resid);
            break;
        case 9:
            resid = R.drawable.lately_ppt_icon;
            ins.loadResourceId(mContext, holder.ivLeft, resid);
            break;
        default:
            ins.loadResourceId(mContext, holder.ivLeft, resid);
            break;
        }
    }

    private class MediaViewHolder {
        public ImageView ivLeft;
        public LinearLayout llContainer;
        public TextView tvInfo;
    }

    private class FileViewHolder {
        public ImageView ivLeft;
        public RelativeLayout rlRoot;
        public ImageView ivMore;
        public TextView tvName;
        public TextView tvInfo;
    }
}
