/*
 * Splits a flat list of FileInfo into grid rows for a list view: runs of consecutive items with
 * the same is_file value are cut into rows of at most 2 folders or 3 files, and each row is one
 * list item. convertData rebuilds the row list from the constructor and from
 * notifyDataSetChanged(List), so getCount, getItemViewType and getView always read the latest
 * grouping. getView picks the folder or file row layout from the first item of the row, builds a
 * fixed number of child views once per recycled row, then rebinds every slot with the shared click
 * listener and the current check mode.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.views.ThumbFileItemView;
import com.cydeza.meicloud.views.ThumbFolderItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件缩略图的适配器-------- 将目录与文件缩略图分别按行进行分组
 */
public class FileThumbAdapter extends MbkBaseAdapter<FileInfo> {

    private static final String TAG = "FileThumbAdapter";
    /**
     * Grouped rows built by convertData; each inner list is non-empty and all its items share one
     * is_file value.
     */
    private List<List<FileInfo>> datas = new ArrayList<>();
    /**
     * Passed to every child item view on each bind, so one listener serves all folder and file
     * cells.
     */
    private View.OnClickListener mClickListener;


    /**
     * Grouping happens after super(...) so the row list is ready before the first getCount call.
     */
    public FileThumbAdapter(Context context, List<FileInfo> datas, View.OnClickListener listener) {
        super(context, datas);
        this.mClickListener = listener;
        convertData(datas);
        Logger.debug(TAG, "FileThumbAdapter");
    }

    @Override
    public void notifyDataSetChanged(List<FileInfo> datas) {
        // Regroups before notifying; calling only the no-argument notifyDataSetChanged would leave
        // the old rows in place.
        convertData(datas);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Example: D,D,D,F,F,F,F (D folder, F file) becomes [D,D], [D], [F,F,F], [F]: the third folder
     * is cut off when the type changes, and the seventh file is the last item and is flushed
     * alone.
     */
    private void convertData(List<FileInfo> fileInfos) {
        // Cleared first so that null or empty input leaves zero rows.
        datas.clear();
        if (fileInfos ==null || fileInfos.size() == 0){
            return;
        }
        List<FileInfo> mDdatas = new ArrayList<>();//分组装字数据
        int totalSize = fileInfos.size();//总大小
        //遍历整个集合进行分组
        for (int i = 0; i < fileInfos.size(); i++) {
            FileInfo info = fileInfos.get(i);
            //集合已有数据，且其类型与当前数据不同，则将集合中的数据放进结果集中，用新集合装当前数据
            if (mDdatas.size() > 0 && mDdatas.get(0).is_file != info.is_file){
                datas.add(mDdatas);
                mDdatas = new ArrayList<>();
            }
            mDdatas.add(info);
            // The last item flushes its row at once, whatever its size, so a short final row is
            // never dropped.
            if (i == totalSize -1){
                datas.add(mDdatas);//集合中最后一个数据，直接放到结果集
                break;
            }
            // 目录每行2个，文件每行3个
            int item_allCount = info.is_file == 0 ? 2 : 3;
            if (mDdatas.size() == item_allCount){
                datas.add(mDdatas);
                mDdatas = new ArrayList<>();//放到结果集，再new一个新集合装新数据
            }
        }
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row type is the is_file of its first item; getView handles 0 and 1, within the range
        // set by getViewTypeCount.
        return datas.get(position).get(0).is_file;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int fileType = getItemViewType(position);
        switch (fileType) {
            case 0:
                convertView = getFolderItem(position, convertView);
                break;
            case 1:
                convertView = getFileItem(position, convertView);
                break;
            default:
                convertView = null;
                break;
        }
        return convertView;
    }

    private View getFileItem(int position, View convertView) {
        List<FileInfo> infos = datas.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_file_thumb, null);
            holder = new ViewHolder();
            holder.rootView = (LinearLayout) convertView.findViewById(R.id.item_filethumb_ll_root);
            // Each of the three cells takes an equal share of the width through weight 1 and zero
            // width; cells after the first are indented by 10dp.
            int space = DensityUtils.dpToPx(mContext, 10);//子视图之间的间距
            for (int j = 0; j < 3; j++) {//平均布局上设置每个视图的权重
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (j > 0) params.leftMargin = space;
                ThumbFileItemView item = new ThumbFileItemView(mContext);//创建自定义版缩略图视图，并添加到线性布局中
                holder.rootView.addView(item, params);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        for (int j = 0; j < 3; j++) {//遍历更新该行线性布局的每一个视图
            // A row shorter than three items binds null to the empty slots, for example a one-file
            // last row gives null to slots 1 and 2.
            FileInfo info = j >= infos.size() ? null : infos.get(j);
            ThumbFileItemView item = (ThumbFileItemView) holder.rootView.getChildAt(j);
            item.setCheckModel(isCheckModel);
            item.bindData(info, mClickListener);
        }
        return convertView;
    }

    private View getFolderItem(int position, View convertView) {
        List<FileInfo> infos = datas.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_folder_thumb, null);
            holder = new ViewHolder();
            holder.rootView = (LinearLayout) convertView.findViewById(R.id.item_folderthumb_ll_root);
            for (int j = 0; j < 2; j++) {
                // Folder cells are a fixed 54dp high with a 6dp gap, two per row, to match
                // convertData's limit of 2.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, DensityUtils.dpToPx(mContext, 54), 1);
                if (j > 0) params.leftMargin = DensityUtils.dpToPx(mContext, 6);
                ThumbFolderItemView item = new ThumbFolderItemView(mContext);
                holder.rootView.addView(item, params);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        for (int j = 0; j < 2; j++) {
            FileInfo info = j >= infos.size() ? null : infos.get(j);
            ThumbFolderItemView item = (ThumbFolderItemView) holder.rootView.getChildAt(j);
            item.setCheckModel(isCheckModel);
            item.bindData(info, mClickListener);
        }
        return convertView;
    }

    private class ViewHolder {
        public LinearLayout rootView;
    }

    /**
     * Must cover every value getItemViewType returns, here 0 and 1, for view recycling to work.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
