/*
 * Shows one row per GroupParentFilesBean, which groups one or more files with the user who shared
 * them. Each row takes one of three shapes based on the size of its file list. An empty list hides
 * the row. A single file gets a full entry with type icon, date, size and, for video, a duration.
 * Several files get a folder-style summary. A check-mode flag, toggled through setCheckModel,
 * swaps the more button for a checkbox on single-file rows, and the root and more views share one
 * click listener that reads the bean from R.id.obj.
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
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

import java.util.List;

public class GroupFileAdapter extends MbkBaseAdapter<GroupParentFilesBean> {
    private static final String TAG = "GroupFileAdapter";
    // 是否为选择模式,选择模式则不显示MORE按钮
    private boolean isCheckModel;
    private View.OnClickListener mClickListener;

    public GroupFileAdapter(Context context, List<GroupParentFilesBean> list, View.OnClickListener clickListener) {
        super(context, list);
        mClickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        if (mDatas == null || mDatas.size() == 0) {
            return 0;
        } else {
            return mDatas.size();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getFilesBean(position, convertView);
    }

    private View getFilesBean(int position, View convertView) {
        FileViewHolder holder;
        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = View.inflate(mContext, R.layout.item_chat_file, null);
            holder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.chat_file_rl_root);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.chat_file_iv_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.chat_file_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.chat_file_tv_info);
            holder.tvFrom = (TextView) convertView.findViewById(R.id.chat_file_tv_from);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chat_file_checkbox);
            holder.ivMore = (ImageView) convertView.findViewById(R.id.chat_file_iv_more);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.chat_file_tv_time);
            // Listeners are attached once when the row is inflated. On rebinds only the tags below
            // change, which is enough for the listener to find the current bean.
            holder.rlRoot.setOnClickListener(mClickListener);
            holder.ivMore.setOnClickListener(mClickListener);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        GroupParentFilesBean bean = mDatas.get(position);
        holder.rlRoot.setTag(R.id.obj, bean);
        holder.ivMore.setTag(R.id.obj, bean);
        // A row with no files collapses its root. The other branches set the root back to VISIBLE
        // because a recycled row may have been hidden.
        if (bean.fileList == null || bean.fileList.size() == 0) {
            holder.rlRoot.setVisibility(View.GONE);
        } else if (bean.fileList.size() == 1) {
            holder.checkBox.setVisibility(isCheckModel ? View.VISIBLE : View.GONE);
            holder.ivMore.setVisibility(isCheckModel ? View.GONE : View.VISIBLE);

            FileInfo fileInfo = bean.fileList.get(0);
            // The checkbox state comes from the file itself, so selections survive scrolling;
            // outside check mode the box is hidden and its state is left alone.
            if (isCheckModel) {
                holder.checkBox.setChecked(fileInfo.isCheck);
            }

            holder.rlRoot.setVisibility(View.VISIBLE);
            holder.tvInfo.setVisibility(View.VISIBLE);
            // The info line is the upload time plus, when is_file is nonzero, the formatted size;
            // with is_file 0 only the time appears. The trailing space in the pattern separates
            // the two parts.
            String info = DateUtils.formatTime(fileInfo.dateadded, "yyyy/MM/dd HH:mm ");
            if (fileInfo.is_file != 0) {
                info += FileUtils.formatFileSizeDigits(fileInfo.filesize, 1);
            }
            holder.tvInfo.setText(info);

            if (bean.mUserDetailBean != null) {
                // Shows the localized from label, a colon and the sharer's username. Otherwise the
                // field is cleared so a recycled row does not keep an old name.
                holder.tvFrom.setText(String.format("%s:%s", mContext.getString(R.string.from), bean.mUserDetailBean.username));
            } else {
                holder.tvFrom.setText("");
            }

            // media type 3 is video
            holder.tvVideoTime.setVisibility(fileInfo.mediatype == 3 ? View.VISIBLE : View.GONE);

            ImageLoader2 imageLoader = ImageLoader2.getInstance();
            FileUtils.setTextSafe(holder.tvName, fileInfo.filename);
            // Picks the icon by media type. Only images (1) and videos (3) load a real thumbnail,
            // using a placeholder and the adapter's thumbnail level; every other type, unknown
            // ones included, gets a fixed drawable.
            switch (fileInfo.mediatype) {
                default:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                    break;
                case 0:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
                    break;
                case 1:
                    imageLoader.loadFileInfo(mContext, fileInfo, holder.ivIcon, R.drawable.shape_filethumb_itembkg, R.drawable.folder_img, mThumbLevel);
                    break;
                case 11:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                    break;
                case 10:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                    break;
                case 7:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                    break;
                case 8:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                    break;
                case 9:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                    break;
                case 3:
                    // The duration label was made visible above for this type; here it receives
                    // its text.
                    holder.tvVideoTime.setText(TimeStringUtils.formatDuration(fileInfo.duration));
                    imageLoader.loadFileInfo(mContext, fileInfo, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                    break;
                case 2:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                    break;
                case 6:
                    imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                    break;
            }
        } else {
            // Multi-file rows offer neither selection nor the more menu in either mode. INVISIBLE
            // keeps the more button's space so the text column stays aligned with single-file
            // rows.
            holder.checkBox.setVisibility(View.GONE);
            holder.ivMore.setVisibility(View.INVISIBLE);

            FileInfo fileInfo = bean.fileList.get(0);
            holder.rlRoot.setVisibility(View.VISIBLE);
            holder.tvInfo.setVisibility(View.VISIBLE);
            // Only the first file's time is shown, and the row carries no size line.
            holder.tvInfo.setText(DateUtils.formatTime(fileInfo.dateadded, "yyyy/MM/dd HH:mm "));

            if (bean.mUserDetailBean != null) {
                holder.tvFrom.setText(String.format("%s:%s", mContext.getString(R.string.from), bean.mUserDetailBean.username));
            } else {
                holder.tvFrom.setText("");
            }

            holder.tvVideoTime.setVisibility(View.GONE);

            ImageLoader2.getInstance().loadResourceId(mContext, holder.ivIcon, R.drawable.list_folder_icon);
            // The title is the first file's name followed by a localized suffix that marks the
            // entry as several files.
            String text = String.format("%s%s", fileInfo.filename, mContext.getString(R.string.rank_multi_file));
            FileUtils.setTextSafe(holder.tvName, text);
        }
        return convertView;
    }

    @Override
    public boolean isCheckModel() {
        return isCheckModel;
    }

    @Override
    public void setCheckModel(boolean checkModel) {
        // The flag is only read while rows are bound, so already visible rows change only after
        // the list is refreshed.
        isCheckModel = checkModel;
    }

    private class FileViewHolder {
        public RelativeLayout rlRoot;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvFrom;
        public CheckBox checkBox;
        public ImageView ivMore;
        public TextView tvVideoTime;
    }
}
