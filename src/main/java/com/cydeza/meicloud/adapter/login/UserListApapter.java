/*
 * Binds a list of user detail records to the rows of a list view, and recycles row views through a
 * holder kept in each view's tag. Each row shows the user's mobile number. If that is empty it
 * shows the email, and if both are empty the text is blank. Taps on the row and on its delete icon
 * both go to the one Callback with the row position, so the receiver tells them apart by the view
 * it gets.
 */
package com.cydeza.meicloud.adapter.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.UserDetailBean;

import java.util.ArrayList;

public class UserListApapter extends BaseAdapter {
    private Context context;
    private ArrayList<UserDetailBean> userList;
    private Callback callback;

    public UserListApapter(Context context, ArrayList<UserDetailBean> userList, Callback callback) {
        this.context = context;
        this.userList = userList;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int i) {
        return userList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when entries are added or removed before a
        // row.
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated only when the list view has no recycled view to offer; on reuse,
        // the holder stored in the tag spares repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_list_item, null);
            holder = new ViewHolder();
            holder.user_item = (RelativeLayout) convertView.findViewById(R.id.user_item);
            holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
            holder.user_delete = (ImageView) convertView.findViewById(R.id.user_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserDetailBean data = userList.get(position);
        // For example, a record with an empty mobile and email a@b shows a@b. With both empty, the
        // text is cleared so a recycled row does not keep the previous user's text.
        if (!TextUtils.isEmpty(data.mobile)) {
            holder.user_name.setText(data.mobile);
        } else if (!TextUtils.isEmpty(data.email)) {
            holder.user_name.setText(data.email);
        } else {
            holder.user_name.setText("");
        }

        // Listeners are set on every bind because the position is captured here; a recycled row
        // would otherwise report the row it showed before.
        holder.user_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.click(view, position);
            }
        });

        holder.user_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.click(view, position);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        RelativeLayout user_item;
        TextView user_name;
        ImageView user_delete;
    }

    public interface Callback {
        void click(View v, int position);
    }
}
