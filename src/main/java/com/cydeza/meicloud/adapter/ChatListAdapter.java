/*
 * Shows chat sessions from ChatBean entries as rows with an avatar, a name, a summary of the
 * newest message, a relative time and an unread dot. The caller's click listener is attached to
 * each row once. Each bind stores that row's ChatBean under R.id.obj, so the shared listener can
 * tell the rows apart.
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
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class ChatListAdapter extends MbkBaseAdapter<ChatBean> {
    private static final String TAG = "ChatListAdapter";
    private View.OnClickListener mListener;

    public ChatListAdapter(Context context, List<ChatBean> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_chat_list, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.item_chat_list_iv);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_chat_list_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_chat_list_tv_info);
            holder.tvTime = (TextView) convertView.findViewById(R.id.item_chat_list_tv_time);
            holder.viewDot = (View) convertView.findViewById(R.id.item_chat_list_view_dot);
            convertView.setTag(holder);
            // The listener is attached only at inflate time; what changes per row is the tag
            // written below, not the listener.
            convertView.setOnClickListener(mListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatBean chatBean = mDatas.get(position);
        // This must run on every bind, or a recycled row would still point at the ChatBean it
        // showed before.
        convertView.setTag(R.id.obj, chatBean);

        ImageLoader2.getInstance().loadHeadIcon(mContext, chatBean.faceurl, holder.iv);
        // A group chat with an empty or null name falls back to defaultGroupName; any other
        // session shows its name as it is.
        if (TextUtils.isEmpty(chatBean.name) && (chatBean.target_type == ChatTargetType.GROUP)) {
            FileUtils.setTextSafe(holder.tvName, chatBean.defaultGroupName);
        } else {
            FileUtils.setTextSafe(holder.tvName, chatBean.name);
        }

        FileUtils.setTextSafe(holder.tvInfo, combinationNewestMsg(chatBean.newest_count, chatBean.newest_msg));
        FileUtils.setTextSafe(holder.tvTime, DateUtils.formatRelativeTime(mContext, chatBean.date_modified));

        holder.viewDot.setVisibility((chatBean.newest_count > 0) ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Builds the summary line: a positive count adds a bracketed prefix that holds the count and
     * the item string, and a null message adds nothing. For count 3 and message "hi", the result
     * is "[", 3, the item string, "]", then "hi"; for count 0 and a null message, it is empty.
     */
    private String combinationNewestMsg(int newest_count, String newest_msg) {
        StringBuffer stringBuffer = new StringBuffer();
        if (newest_count > 0) {
            stringBuffer.append("[");
            stringBuffer.append(newest_count);
            stringBuffer.append(mContext.getString(R.string.item));
            stringBuffer.append("]");
        }
        if (newest_msg != null) {
            stringBuffer.append(newest_msg);
        }
        return stringBuffer.toString();
    }

    /**
     * Returns the input unchanged when it is null, empty or lacks the default host prefix.
     * Otherwise only the first occurrence of that prefix is replaced by the avatar_host string.
     */
    private String convertFaceUrl(String faceurl) {
        String convertUrl = faceurl;
        if (TextUtils.isEmpty(faceurl)) {
            return convertUrl;
        }
        if (faceurl.startsWith("http://s.cloudhost.example")) {
            // swap the default avatar host for the local server address
            convertUrl = faceurl.replaceFirst("http://s.cloudhost.example", mContext.getString(R.string.avatar_host));
        }
        return convertUrl;
    }

    @Override
    public void notifyDataSetInvalidated() {
        notifyDataSetChanged(mDatas);
    }


    private class ViewHolder {
        public ImageView iv;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvTime;
        public View viewDot;
    }
}
