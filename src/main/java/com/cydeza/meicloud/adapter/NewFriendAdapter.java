/*
 * Shows new-friend requests grouped under date headers. convertDatas flattens the bean list into
 * mUserDatas, a mixed list of String headers and NewFriendBean rows, and adds a header whenever a
 * bean's display date differs from the previous bean's. getCount, getItemViewType and getView all
 * index this flattened list, not mDatas. Type 0 rows are TextViews built in code and type 1 rows
 * are inflated from item_new_friend. A refresh must go through notifyDataSetChanged(List), which
 * rebuilds the flattened list before the base class is told. The shared click listener finds the
 * request through the R.id.obj tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.NewFriendBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class NewFriendAdapter extends MbkBaseAdapter<NewFriendBean> {

    private static final String TAG = "NewFriendAdapter";
    /**
     * Holds headers and beans interleaved. It is null when the data is empty or null, and getCount
     * then returns 0.
     */
    private List<Object> mUserDatas;
    private View.OnClickListener mListener;

    public NewFriendAdapter(Context context, List<NewFriendBean> datas, View.OnClickListener listener) {
        super(context, datas);
        // convertDatas reads mContext for the "today" string, so it runs after super(...).
        convertDatas(datas);
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // There are two types, matching the 0 (header) and 1 (request) values returned by
        // getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (mUserDatas != null && mUserDatas.size() > position) {
            Object obj = mUserDatas.get(position);
            if (obj instanceof String) {
                return 0;
            } else if (obj instanceof NewFriendBean) {
                return 1;
            } else {
                return super.getItemViewType(position);
            }
        }
        // An out-of-range position returns -1, which is AdapterView's ITEM_VIEW_TYPE_IGNORE, so
        // such a view is not recycled.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        if (itemViewType == 0) {
            return getIndicatorView(position, convertView, parent);
        } else if (itemViewType == 1) {
            return getItemView(position, convertView, parent);
        } else {
            return super.getView(position, convertView, parent);
        }
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_new_friend, null);
            holder.iv = (ImageView) view.findViewById(R.id.item_new_friend_iv);
            holder.tvName = (TextView) view.findViewById(R.id.item_new_friend_tv_name);
            holder.tvUserId = (TextView) view.findViewById(R.id.item_new_friend_tv_userid);
            holder.tvOperates = (TextView) view.findViewById(R.id.item_new_friend_tv_operates);
            view.setTag(holder);

            // Listeners are attached only once per inflated row. Because rows are reused, the
            // clicked request is carried in the R.id.obj tag rather than captured here.
            view.setOnClickListener(mListener);
            holder.tvOperates.setOnClickListener(mListener);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Object obj = mUserDatas.get(position);
        if (obj instanceof NewFriendBean) {

            NewFriendBean bean = (NewFriendBean) obj;
            // The row and the operate button are both tagged with the bean, so the shared listener
            // can resolve the request whichever of the two was clicked.
            holder.tvOperates.setTag(R.id.obj, bean);
            view.setTag(R.id.obj, bean);

            // load img
            ImageLoader2.getInstance().loadHeadIcon(mContext, bean.faceurl, holder.iv);

            // name & account id
            FileUtils.setTextSafe(holder.tvName, bean.username);
            FileUtils.setTextSafe(holder.tvUserId, bean.account_number);

            // operate
            if (bean.is_friend == 1) {
                holder.tvOperates.setEnabled(false);
                holder.tvOperates.setText(R.string.already_add);
            } else {
                holder.tvOperates.setEnabled(true);
                holder.tvOperates.setText(R.string.add);
            }
        }
        return view;
    }

    private View getIndicatorView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            TextView tv = new TextView(mContext);
            // Header rows are at least 30dp tall, vertically centred, 14sp, with a 23dp left
            // inset.
            tv.setMinHeight(DensityUtils.dpToPx(30));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setPadding(DensityUtils.dpToPx(23), 0, 0, 0);
            view = tv;
        }

        Object obj = mUserDatas.get(position);
        // The instanceof checks skip binding when the position holds no String or the view is not
        // a TextView.
        if (obj instanceof String && view instanceof TextView) {
            FileUtils.setTextSafe((TextView) view, obj.toString());
        }
        return view;
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Invalidation is treated as a rebuild from mDatas, so the headers are regenerated.
        notifyDataSetChanged(mDatas);
    }

    @Override
    public int getCount() {
        // The count includes the header rows, so it is larger than mDatas.size() whenever data is
        // present.
        return mUserDatas == null ? 0 : mUserDatas.size();
    }

    @Override
    public void notifyDataSetChanged(List<NewFriendBean> datas) {
        // The list is rebuilt before super is notified, so the count and types are already current
        // when the views refresh.
        convertDatas(datas);
        super.notifyDataSetChanged(datas);
    }

    private void convertDatas(List<NewFriendBean> datas) {

        // Headers are decided by comparing each bean with the one before it, so the input must
        // already be ordered by date. Example: A and B added today and C on an earlier day give
        // [today, A, B, C's date, C]. If the input order were A, C, B, a second "today" header
        // would appear.
        String lastTime = null;
        if (datas == null || datas.size() == 0) {
            mUserDatas = null;
        } else {
            mUserDatas = new ArrayList<>();
            for (NewFriendBean bean : datas) {

                if (DateUtils.isToday(bean.date_added)) {
                    // The caller's beans are modified here: displayTime is written into each one.
                    bean.displayTime = mContext.getString(R.string.today);
                } else {
                    bean.displayTime = DateUtils.formatTime(bean.date_added, "yyyy-MM-dd");
                }
                String time = bean.displayTime;
                // The first bean always gets a header, and a new header follows only when the date
                // text changes.
                if (lastTime == null) {
                    lastTime = time;
                    mUserDatas.add(lastTime);
                } else if (!lastTime.equals(time)) {
                    lastTime = time;
                    mUserDatas.add(lastTime);
                }
                mUserDatas.add(bean);
            }
        }
    }

    private class ViewHolder {
        public ImageView iv;
        public TextView tvName;
        public TextView tvUserId;
        public TextView tvOperates;
    }
}
