/*
 * Shows a list of FileInfo whose same-day items are consecutive as a grid with sticky day headers
 * in a ListView. convertData cuts the input into rows of at most mColumnCount files that never mix
 * two days. getSectionIndices then marks the first row of each day and builds one shared
 * PhotoGroupBean per day. getView and getHeaderView render rows and day headers from those
 * results. Data has to be loaded through notifyDataSetChanged(List), which runs these steps in
 * order before asking the list to redraw; check mode and both listeners are passed to every cell
 * and header.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.views.PhotoItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PhotoAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

    private String TAG = "PhotoAdapter";

    private Context mContext;
    /**
     * One entry per list row; each inner list holds 1 to mColumnCount files, all from a single
     * day.
     */
    private List<List<FileInfo>> mDatas = new ArrayList<>();

    /**
     * Maps each row index to the PhotoGroupBean of its day; all rows of one day share the same
     * bean, so its counts and isCheckAll cover the whole day, not just one row.
     */
    private Map<Integer, PhotoGroupBean> mGroupMap = new HashMap<>();//记录组信息
    /**
     * Ascending row indices where each day begins; the first entry is 0 whenever there is data.
     */
    private int[] mSectionIndices;//记录组对应分组
    /**
     * One label per section, holding just the section number as text; null when there are no rows.
     */
    private String[] mSectionLetters;
    private boolean isCheckModel;//是否是多选模式

    /**
     * Both row splitting in convertData and the number of cells built in getView read this value.
     */
    private int mColumnCount = 4;//每行显示多少张图片
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;
    /**
     * Read only when a row view is first inflated, so a change affects rows created after it, not
     * recycled ones.
     */
    public boolean isShowUploadStatus;//是否显示上传状态

    public PhotoAdapter(Context context, View.OnClickListener clickListener,
                        View.OnLongClickListener longClickListener) {
        mContext = context;
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
    }

    public boolean isCheckModel() {
        return isCheckModel;
    }

    public void setCheckModel(boolean checkModel) {
        isCheckModel = checkModel;
    }

    /**
     * 数据改变时
     */
    public void notifyDataSetChanged(List<FileInfo> datas) {
        Logger.debug(TAG, "notifyDataSetChanged");
        // Order matters: the section indices read the rebuilt mDatas, and the section letters read
        // the new indices.
        convertData(datas);
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        notifyDataSetChanged();
    }

    private String[] getSectionLetters() {
        if (mDatas.size() == 0) {
            return null;
        }
        String[] letters = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            letters[i] = "" + i;
        }
        return letters;
    }

    /**
     * 转化数据
     */
    private void convertData(List<FileInfo> datas) {
        // Clearing first means a null or empty input leaves the adapter with no rows.
        mDatas.clear();
        if (datas == null || datas.size() == 0) return;
        int maxCount = datas.size();
        List<FileInfo> list = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            FileInfo info = datas.get(i);
            // A row is closed early when the day changes: with 6 files on day A, then 3 on day B
            // and 4 columns, the rows are [A,A,A,A], [A,A], [B,B,B].
            if (list.size() > 0 && !getYearMonthDay(list.get(0)).equals(getYearMonthDay(info))) {//判断上一次是否都是同一天的
                mDatas.add(list);
                list = new ArrayList<>();
            }
            list.add(info);   //添加相片信息

            // The last file closes the row whatever its size; the break skips the size check
            // below, which would otherwise add an exactly full last row a second time.
            if (i == maxCount - 1) {//数据最后了
                mDatas.add(list);
                break;
            }

            if (list.size() == mColumnCount) {
                mDatas.add(list);
                list = new ArrayList<>();
            }
        }
    }

    /**
     * 获取组的热导航
     */
    private int[] getSectionIndices() {
        // With no rows there are no sections; the SectionIndexer methods then return 0.
        if (mDatas.size() == 0) return null;
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
        String lastYearMonthDay = getYearMonthDay(mDatas.get(0).get(0));
        sectionIndices.add(0);
        PhotoGroupBean groupBean = new PhotoGroupBean();
        // A new section and a new bean start whenever a row's first file is from another day than
        // the previous one; convertData never mixes days in a row, so the first file stands for
        // the whole row.
        for (int i = 0; i < mDatas.size(); i++) {
            List<FileInfo> infoList = mDatas.get(i);
            String tempYearMonthDay = getYearMonthDay(infoList.get(0));
            if (!tempYearMonthDay.equals(lastYearMonthDay)) {
                sectionIndices.add(i);
                lastYearMonthDay = tempYearMonthDay;
                groupBean = new PhotoGroupBean();
            }
            // Every row of a day maps to the same bean, which collects all files of those rows:
            // rows [A×4], [A×2], [B×3] give rows 0 and 1 one bean with 6 files, row 2 another, and
            // sections {0, 2}.
            mGroupMap.put(i, groupBean);
            for (int j = 0; j < infoList.size(); j++) {
                FileInfo info = infoList.get(j);
                groupBean.list.add(info);
                // Mediatype 1 counts as a photo and 3 as a video; other values go into the list
                // but into neither count.
                if (info.mediatype == 1) {
                    groupBean.photoCount++;
                } else if (info.mediatype == 3) {
                    groupBean.VideoCount++;
                }
            }
        }
        int[] sections = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }
        return sections;
    }

    /**
     * Builds a day key from the year plus a zero-padded month and day, e.g. year 2021, month 3,
     * day 7 gives "20210307"; it is used for grouping and, parsed as a number, as the header id.
     */
    private String getYearMonthDay(FileInfo info) {
        return new StringBuilder()
                .append("")
                .append(info.year)
                .append(info.month < 10 ? "0" + info.month : info.month)
                .append(info.day < 10 ? "0" + info.day : info.day)
                .toString();
    }

    /**
     * The header takes its date from the row's first file and its totals from the shared day bean.
     * The select label carries the row position as its tag, so the shared click listener can look
     * up the group, and it is shown only in check mode.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeadViewHolder holder;
        if (convertView == null) {
            holder = new HeadViewHolder();
            convertView = View.inflate(mContext, R.layout.item_photo_head, null);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_photo_head_tv_info);
            holder.tvSelect = (TextView) convertView.findViewById(R.id.item_photo_head_tv_select);
            convertView.setTag(holder);
        } else {
            holder = (HeadViewHolder) convertView.getTag();
        }
        List<FileInfo> list = mDatas.get(position);
        FileInfo info = list.get(0);
        PhotoGroupBean groupBean = mGroupMap.get(position);
        holder.tvSelect.setTag(position);
        holder.tvSelect.setText(groupBean.isCheckAll ? R.string.select_cannel : R.string.select);
        holder.tvSelect.setOnClickListener(mClickListener);
        String infoText;
        String month = info.month < 10 ? "0" + info.month : info.month + "";
        String day = info.day < 10 ? "0" + info.day : info.day + "";

        // One of four formats is chosen so that a zero count is left out; with 5 photos and 2
        // videos the text is the date, the photo label with 5, then the video label with 2.
        if (groupBean.photoCount > 0 && groupBean.VideoCount > 0) {
            infoText = String.format("%s-%s-%s  %s%s、%s%s"
                    , info.year, month, day
                    , mContext.getString(R.string.photo), groupBean.photoCount
                    , mContext.getString(R.string.subbar_info4), groupBean.VideoCount);

        } else if (groupBean.photoCount > 0) {
            infoText = String.format("%s-%s-%s  %s%s"
                    , info.year, month, day
                    , mContext.getString(R.string.photo), groupBean.photoCount);

        } else if (groupBean.VideoCount > 0) {
            infoText = String.format("%s-%s-%s  %s%s"
                    , info.year, month, day
                    , mContext.getString(R.string.subbar_info4), groupBean.VideoCount);

        } else {
            infoText = String.format("%s-%s-%s", info.year, month, day);

        }
        holder.tvInfo.setText(infoText);
        holder.tvSelect.setVisibility(isCheckModel ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows of the same day get the same id, which is how the sticky header list knows they
        // share one header; day key "20210307" becomes id 20210307.
        return Long.parseLong(getYearMonthDay(mDatas.get(position).get(0)));
    }

    @Override
    public int getPositionForSection(int section) {
        // An out-of-range section is clamped to the nearest valid one, so section 9 with 3
        // sections returns the start row of section 2.
        if (mSectionIndices == null || mSectionIndices.length == 0) {
            return 0;
        }
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        if (mSectionIndices == null) {
            return 0;
        }
        // Returns the last section that starts at or before the position: with starts {0, 2, 5},
        // position 3 stops at 5 and returns 1, and position 7 runs past the end and returns 2.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getCount() {
        if (mDatas == null) {
            return 0;
        } else {
            return mDatas.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        List<FileInfo> list = mDatas.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_new_photo, null);
            holder.rootView = (LinearLayout) convertView.findViewById(R.id.item_new_photo_root);
            int margin = DensityUtils.dp2px(mContext, 2);

            // Each new row view gets mColumnCount equal-weight cells, each after the first with a
            // 2dp left margin; recycled rows reuse these cells, so the cell count is fixed when
            // the row is inflated.
            for (int i = 0; i < mColumnCount; i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (i > 0) {
                    layoutParams.leftMargin = margin;
                }
                PhotoItemView itemView = new PhotoItemView(mContext);
                itemView.showUploadStatus=isShowUploadStatus;
                holder.rootView.addView(itemView, layoutParams);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        for (int i = 0; i < mColumnCount; i++) {
            // Cells past the row's file count are bound with null, which happens in a day's last,
            // partly filled row.
            FileInfo info = i >= list.size() ? null : list.get(i);
            PhotoItemView itemView = ((PhotoItemView) holder.rootView.getChildAt(i));
            itemView.setCheckModel(isCheckModel);
            itemView.bindData(info, position, mClickListener, mLongClickListener);
        }

        return convertView;
    }


    private class ViewHolder {
        public LinearLayout rootView;
    }

    private class HeadViewHolder {
        public TextView tvInfo;
        public TextView tvSelect;
    }

    /**
     * Per-day state shared by all rows of that day: its files, its photo and video counts, and
     * whether the whole day is selected; the adapter only reads isCheckAll, and callers change it
     * through getGroupBean or getGroupMap.
     */
    public class PhotoGroupBean {
        public boolean isCheckAll;
        public int photoCount;
        public int VideoCount;
        public List<FileInfo> list = new ArrayList<>();
    }

    public PhotoGroupBean getGroupBean(int position) {
        return mGroupMap.get(position);
    }

    /**
     * Returns the live map, so callers see and change the same beans that the headers read.
     */
    public Map<Integer, PhotoGroupBean> getGroupMap() {
        return mGroupMap;
    }
}
