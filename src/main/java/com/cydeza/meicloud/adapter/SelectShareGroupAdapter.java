/*
 * Shows a list of ChatBean conversations to choose from when sharing, reusing the chat-list row
 * layout with its time field hidden. Each row shows a head icon loaded through ImageLoader2, a
 * name, a summary built from the unread count and the newest message, and a dot when there are
 * unread messages. The click listener given to the constructor is attached once per inflated row.
 * Each bind tags the row with its ChatBean under R.id.obj so the listener can identify the chosen
 * conversation.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class SelectShareGroupAdapter extends MbkBaseAdapter<ChatBean> {
    private final static String TAG = SelectShareGroupAdapter.class.getSimpleName();

    private View.OnClickListener mListener;

    public SelectShareGroupAdapter(Context context, List<ChatBean> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_chat_list, null);
            holder.iv = convertView.findViewById(R.id.item_chat_list_iv);
            holder.tvName = convertView.findViewById(R.id.item_chat_list_tv_name);
            holder.tvInfo = convertView.findViewById(R.id.item_chat_list_tv_info);
            holder.tvTime = convertView.findViewById(R.id.item_chat_list_tv_time);
            // Hidden once at inflation; nothing here shows it again, so recycled rows keep it
            // hidden.
            holder.tvTime.setVisibility(View.GONE);
            holder.viewDot = convertView.findViewById(R.id.item_chat_list_view_dot);
            convertView.setTag(holder);

            convertView.setOnClickListener(mListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatBean bean = mDatas.get(position);
        // Set on every bind so that a recycled row refers to the bean it now displays.
        convertView.setTag(R.id.obj, bean);

        ImageLoader2.getInstance().loadHeadIcon(mContext, bean.faceurl, holder.iv);

        // A group with an empty name falls back to defaultGroupName; a non-group entry with an
        // empty name shows that empty name as it is.
        if (TextUtils.isEmpty(bean.name) && bean.target_type == ChatTargetType.GROUP) {
            FileUtils.setTextSafe(holder.tvName, bean.defaultGroupName);
        } else {
            FileUtils.setTextSafe(holder.tvName, bean.name);
        }

        FileUtils.setTextSafe(holder.tvInfo, combinationNewestMsg(bean.newest_count, bean.newest_msg));
        // The dot uses the same count test as the bracketed prefix in the summary, so the two
        // always appear together.
        holder.viewDot.setVisibility(bean.newest_count > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Builds the summary line. For example, a count of 3 and the message "hi" give "[3" followed
     * by the item string, then "]hi". A count of 0 gives just the message. A null message with a
     * count of 0 gives an empty string.
     */
    private String combinationNewestMsg(int newest_count, String newest_msg) {
        StringBuffer sb = new StringBuffer();
        if (newest_count > 0) {
            sb.append("[").append(newest_count).append(mContext.getString(R.string.item)).append("]");
        }
        if (newest_msg != null) {
            sb.append(newest_msg);
        }

        return sb.toString();
    }

    private String convertFaceUrl(String faceUrl) {
        if (TextUtils.isEmpty(faceUrl)) {
            return faceUrl;
        }

        if (faceUrl.startsWith("http://files.example")) {
            faceUrl = faceUrl.replaceFirst("http://files.example", mContext.getString(R.string.avatar_host));
        }

        return faceUrl;
    }

    private class ViewHolder {
        public ImageView iv;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvTime;

        public View viewDot;
    }
}
