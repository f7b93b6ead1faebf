/*
 * Shows users as a sectioned contact list, where each header is a String row and each user a
 * UserDetailBean row. convertDatas fills each bean's pingyin from its remark or username and sorts
 * the given list by it. It then builds mUserDatas, with one header per first character or, when
 * mSimpleGroupName is set, that single name as the only header. getCount, getItemViewType and
 * getView all read mUserDatas rather than mDatas, and both notify methods rebuild it through
 * convertDatas. mKeyword switches name and account text to highlighted form, and getLetterPosition
 * maps a letter to its header row.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.PinyinUtil;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserAdapter extends MbkBaseAdapter<UserDetailBean> {
    private static final String TAG = "UserAdapter";

    /**
     * When non-empty, setText highlights this keyword in the shown name and account text.
     */
    public String mKeyword;
    private View.OnClickListener mListener;
    private List<Object> mUserDatas;   // 每条数据要么是String类型(作为section)，要么是UserDetailBean
    /**
     * Read only by convertDatas. It is still null when the constructor runs, so the first build
     * always uses letter headers; a later value takes effect on the next notifyDataSetChanged.
     */
    public String mSimpleGroupName;

    public UserAdapter(Context context, List<UserDetailBean> datas, View.OnClickListener listener) {
        super(context, datas);
        // Runs before mListener is assigned; convertDatas touches only the data.
        convertDatas(datas);
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, and getView hands such rows to the base
        // class.
        if (mUserDatas == null || mUserDatas.size() <= position) {
            return -1;   // 当数据无效的时候返回无效
        }
        Object o = mUserDatas.get(position); // 根据位置取数据，根据数据类型返回不同item类型
        if (o instanceof String) {
            return 0;   // 索引view
        }

        if (o instanceof UserDetailBean) {
            return 1;   // 正常用户view
        }

        return super.getItemViewType(position);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int itemViewType = getItemViewType(i);
        if (itemViewType == 0) {
            return getIndicatorView(i, view, viewGroup);
        } else if (itemViewType == 1) {
            return getUserView(i, view, viewGroup);
        } else {
            return super.getView(i, view, viewGroup);
        }
    }

    private View getUserView(int i, View view, ViewGroup viewGroup) {
        UserAdapter.ViewHolder holder;
        if (view == null) {
            holder = new UserAdapter.ViewHolder();
            view = View.inflate(mContext, R.layout.item_user, null);
            holder.iv = (ImageView) view.findViewById(R.id.item_user_iv);
            holder.tvName = (TextView) view.findViewById(R.id.item_user_tv_name);
            holder.tvUserId = (TextView) view.findViewById(R.id.item_user_tv_userid);

            holder.checkBox = (CheckBox) view.findViewById(R.id.item_user_cb);
            view.setTag(holder);
            // The click listener covers the whole row, and the bound bean is stored on the row
            // under R.id.obj below.
            view.setOnClickListener(mListener);
        } else {
            holder = (UserAdapter.ViewHolder) view.getTag();
        }

        Object data = mUserDatas.get(i);
        if (data instanceof UserDetailBean) {
            UserDetailBean bean = (UserDetailBean) data;
            view.setTag(R.id.obj, bean);
            ImageLoader2.getInstance().loadHeadIcon(mContext, bean.faceurl, holder.iv);
            // A non-empty remark replaces the username as the shown name, matching the text used
            // for the pingyin sort key.
            if (!TextUtils.isEmpty(bean.remark)) {
                setText(holder.tvName, bean.remark);
            } else {
                setText(holder.tvName, bean.username);
            }
            setText(holder.tvUserId, bean.account_number);
            // isCheckModel is read on every bind, so a change shows or hides checkboxes as rows
            // are rebound.
            if (isCheckModel) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(bean.isChecked);
                holder.checkBox.setEnabled(bean.checkEnable);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private void setText(TextView tv, String text) {
        // With no keyword the text is set plainly; otherwise the keyword is highlighted in
        // R.color.file_tab_selected.
        if (TextUtils.isEmpty(mKeyword)) {
            FileUtils.setTextSafe(tv, text);
        } else {
            FileUtils.highlightKeyword(mContext, tv, text, mKeyword, R.color.file_tab_selected);
        }
    }

    private View getIndicatorView(int i, View view, ViewGroup viewGroup) {
        TextView indicatorView;
        // Header rows are plain TextViews built in code: at least 25dp tall, with 12sp text and
        // 23dp left padding.
        if (view == null) {
            indicatorView = new TextView(mContext);
            view = indicatorView;

            indicatorView.setMinHeight(DensityUtils.dip2px(25));
            indicatorView.setGravity(Gravity.CENTER_VERTICAL);
            indicatorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            indicatorView.setPadding(DensityUtils.dip2px(23), 0, 0, 0);
        }
        // 获取数据
        Object data = mUserDatas.get(i);
        // The instanceof checks keep a recycled view of another kind, or a non-String entry, from
        // being bound as a header.
        if (data instanceof String && (view instanceof TextView)) {
            FileUtils.setTextSafe((TextView) view, data.toString());
        }
        return view;
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Rebuilds mUserDatas from mDatas by going through notifyDataSetChanged.
        notifyDataSetChanged(mDatas);
    }

    @Override
    public int getCount() {
        // Counts headers and users together; null or empty data leaves mUserDatas null, which
        // gives an empty list.
        if (mUserDatas == null) {
            return 0;
        }
        return mUserDatas.size();
    }

    @Override
    public void notifyDataSetChanged(List<UserDetailBean> datas) {
        // mUserDatas is rebuilt before the base call, so it already matches datas when that call
        // runs.
        convertDatas(datas);
        super.notifyDataSetChanged(datas);
    }

    private void convertDatas(List<UserDetailBean> datas) {
        // The caller's list is sorted in place and each bean's pingyin is overwritten. A bean with
        // both remark and username empty keeps whatever pingyin it had.
        if (datas != null && datas.size() != 0) {
            for (UserDetailBean bean : datas) {
                if (!TextUtils.isEmpty(bean.remark)) {
                    bean.pingyin = PinyinUtil.toInitials(bean.remark);
                } else if (!TextUtils.isEmpty(bean.username)) {
                    bean.pingyin = PinyinUtil.toInitials(bean.username);
                }
            }
            Collections.sort(datas, new Comparator<UserDetailBean>() {
                @Override
                public int compare(UserDetailBean o1, UserDetailBean o2) {
                    // An empty key returns positive against a non-empty one, so such beans sort
                    // after all others, and two empty keys are equal. Non-empty keys use String
                    // order; for example, "b" and "a" put "a" first.
                    if (TextUtils.isEmpty(o1.pingyin)) {
                        return TextUtils.isEmpty(o2.pingyin) ? 0 : Integer.MAX_VALUE;
                    }

                    if (TextUtils.isEmpty(o2.pingyin)) {
                        return Integer.MIN_VALUE;
                    }
                    return o1.pingyin.compareTo(o2.pingyin);
                }
            });
            if (TextUtils.isEmpty(mSimpleGroupName)) {
                convertPinYin(datas);
            } else {
                convertSimpleGroupName(datas, mSimpleGroupName);
            }
        } else {
            mUserDatas = null;
        }
    }

    private void convertSimpleGroupName(List<UserDetailBean> datas, String simpleGroupName) {
        mUserDatas = new ArrayList<>();
        // The group name becomes the only header, at index 0, followed by every bean in sorted
        // order.
        mUserDatas.add(simpleGroupName);
        for (UserDetailBean bean : datas) {
            mUserDatas.add(bean);
        }
    }

    private void convertPinYin(List<UserDetailBean> datas) {
        mUserDatas = new ArrayList<>();
        String tempPinYin = null;
        for (UserDetailBean bean : datas) {

            String pingyin = null;
            // An empty key, or one starting with "~", goes under "#"; otherwise the header is the
            // key's first character.
            if (TextUtils.isEmpty(bean.pingyin) || bean.pingyin.startsWith("~")) {
                pingyin = "#";
            } else {
                pingyin = bean.pingyin.charAt(0) + "";// 取拼音首字母
            }

            // A header is added for the first bean and whenever the header text changes. Since the
            // list is sorted by the whole key, beans whose keys share a first character are
            // adjacent. Example: keys "a1", "a2", "b1" give "a", bean, bean, "b", bean.
            if (tempPinYin == null) {
                tempPinYin = pingyin;
                mUserDatas.add(pingyin);
            } else if (!tempPinYin.equals(pingyin)) {   // 前一条数据的拼音首字母和当前条拼音首字母不相同，加入section item
                tempPinYin = pingyin;
                mUserDatas.add(pingyin);
            }
            mUserDatas.add(bean);   // 将数据加入集合
        }
    }

    /**
     * Returns the index of the first header starting with str, 0 when none matches, and -1 when
     * there are no rows or only one. Example: for rows "a", bean, "b", bean, the argument "b"
     * returns 2.
     */
    public int getLetterPosition(String str) {
        if (mUserDatas == null || mUserDatas.size() == 1) {
            return -1;
        }
        for (int i = 0; i < mUserDatas.size(); i++) {
            Object object = mUserDatas.get(i);
            if (object instanceof String) {   // 找section
                String string = (String) object;
                if (string != null && string.startsWith(str)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private class ViewHolder {

        public ImageView iv;
        public TextView tvName;
        public TextView tvUserId;
        public CheckBox checkBox;
    }

    /**
     * Must cover both types, 0 and 1, returned by getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        // 正常item，索引item
        return 2;
    }
}
