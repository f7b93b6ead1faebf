/*
 * Shows contacts under header rows. The list passed in is turned into mUserDatas, a flat list of
 * String headers and ContactsBean rows that drives the count, the view types and the binding,
 * while the base class keeps the list itself. The conversion fills in each contact's initials,
 * sorts the list in place, and then either inserts a header wherever the first initial changes or
 * puts a single header named by mSimpleGroupName first. The public fields mKeyword, isShowOperate
 * and mSimpleGroupName are read at bind or convert time, so changes to them show after the next
 * notifyDataSetChanged(list).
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
import com.cydeza.meicloud.bean.ContactsBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsAdapter extends MbkBaseAdapter<ContactsBean> {

    private static final String TAG = "ContactsAdapter";
    public boolean isShowOperate; // 显示添加与已添加字样
    private View.OnClickListener mListener;
    /**
     * Null when the source list is null or empty, and getCount then returns 0.
     */
    private List<Object> mUserDatas;
    public String mKeyword;
    /**
     * Read only in convertDatas. The constructor converts before a caller can set this, so the
     * first build always uses letter headers.
     */
    public String mSimpleGroupName;

    public ContactsAdapter(Context context, List<ContactsBean> list, View.OnClickListener listener) {
        super(context, list);
        // Converting here sorts the caller's list in place and writes pingyin into its beans.
        convertDatas(list);
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside mUserDatas get -1, and getView then falls back to the base getView.
        if (mUserDatas == null || mUserDatas.size() <= position) {
            return -1;
        }
        Object o = mUserDatas.get(position);
        if (o instanceof String) {
            return 0;
        }
        if (o instanceof ContactsBean) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                return getIndicatorView(position, convertView, parent);
            case 1:
                return getUserView(position, convertView, parent);
            default:
                break;
        }
        return super.getView(position, convertView, parent);
    }

    private View getUserView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_contacts, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.item_contacts_iv);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_contacts_tv_name);
            holder.tvUserId = (TextView) convertView.findViewById(R.id.item_contacts_tv_userid);
            holder.tvOperates = (TextView) convertView.findViewById(R.id.item_contacts_tv_operates);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_contacts_cb);
            convertView.setTag(holder);
            // Listeners are attached once; the bean is stored under R.id.obj on every bind, a
            // different key from the holder tag.
            convertView.setOnClickListener(mListener);
            holder.tvOperates.setOnClickListener(mListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Object o = mUserDatas.get(position);
        if (o instanceof ContactsBean) {
            ContactsBean bean = (ContactsBean) o;
            holder.tvOperates.setTag(R.id.obj, bean);
            convertView.setTag(R.id.obj, bean);
            String url = bean.faceurl;
            ImageLoader2.getInstance().loadHeadIcon(mContext, url, holder.iv);
            setText(holder.tvName, bean.contactName);
            setText(holder.tvUserId, bean.mobile);
            if (isShowOperate) {
                holder.tvOperates.setVisibility(View.VISIBLE);
                // is_friend equal to 1 shows a disabled "already added" label; any other value
                // shows an enabled "add" label.
                if (bean.is_friend == 1) {
                    holder.tvOperates.setEnabled(false);
                    holder.tvOperates.setText(R.string.already_add);
                } else {
                    holder.tvOperates.setEnabled(true);
                    holder.tvOperates.setText(R.string.add);
                }
            } else {
                holder.tvOperates.setVisibility(View.GONE);
            }
            if (isCheckModel) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Checked state is updated only in check mode.
                holder.checkBox.setChecked(bean.isChecked);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private void setText(TextView tv, String info) {
        // With no keyword the text is set plainly; otherwise occurrences of mKeyword are
        // highlighted in the name and mobile fields.
        if (TextUtils.isEmpty(mKeyword)) {
            FileUtils.setTextSafe(tv, info);
        } else {
            FileUtils.highlightKeyword(mContext, tv, info, mKeyword, R.color.file_tab_selected);
        }
    }

    /**
     * A header row is a TextView built in code: minimum height 25, 12sp text, vertically centred,
     * with left padding 23, both sizes passed through DensityUtils.toPx.
     */
    private View getIndicatorView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            TextView tv = new TextView(mContext);
            convertView = tv;
            tv.setMinHeight(DensityUtils.toPx(25));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setPadding(DensityUtils.toPx(23), 0, 0, 0);
        }
        Object o = mUserDatas.get(position);
        if (o instanceof String) {
            if (convertView instanceof TextView) {
                FileUtils.setTextSafe((TextView) convertView, o.toString());
            }

        }
        return convertView;
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Rebuilds the grouped list from the current base list instead of only invalidating the
        // views.
        notifyDataSetChanged(mDatas);
    }

    @Override
    public int getCount() {
        if (mUserDatas == null) {
            return 0;
        }
        return mUserDatas.size();
    }

    @Override
    public void notifyDataSetChanged(List<ContactsBean> datas) {
        // mUserDatas is rebuilt before the base class receives the new list.
        convertDatas(datas);
        super.notifyDataSetChanged(datas);
    }

    private void convertDatas(List<ContactsBean> datas) {
        if (datas == null || datas.size() == 0) {
            mUserDatas = null;
            return;
        }
        // 转成拼音
        for (ContactsBean bean : datas) {
            // Beans with an empty contactName keep whatever pingyin they already had.
            if (!TextUtils.isEmpty(bean.contactName)) {
                bean.pingyin = PinyinUtil.toInitials(bean.contactName);
            }
        }

        // 排序
        Collections.sort(datas, new Comparator<ContactsBean>() {
            @Override
            public int compare(ContactsBean lhs, ContactsBean rhs) {
                // Contacts with empty initials sort after all others; non-empty initials compare
                // as strings, so "ab" comes before "b".
                if (TextUtils.isEmpty(lhs.pingyin) && TextUtils.isEmpty(rhs.pingyin)) {
                    return 0;
                }
                if (TextUtils.isEmpty(lhs.pingyin)) {
                    return Integer.MAX_VALUE;
                }
                if (TextUtils.isEmpty(rhs.pingyin)) {
                    return Integer.MIN_VALUE;
                }
                return lhs.pingyin.compareTo(rhs.pingyin);
            }
        });

        if (TextUtils.isEmpty(mSimpleGroupName)) {
            convertPinYin(datas);
        } else {
            convertSimpleGroupName(datas, mSimpleGroupName);
        }
    }

    /**
     * 首项为分组名，其后为全部联系人
     */
    private void convertSimpleGroupName(List<ContactsBean> datas, String simpleGroupName) {
        mUserDatas = new ArrayList<Object>();
        mUserDatas.add(simpleGroupName);
        for (ContactsBean data : datas) {
            mUserDatas.add(data);
        }
    }

    /**
     * 自定义规则生成分类字母指示器
     */
    private void convertPinYin(List<ContactsBean> datas) {
        mUserDatas = new ArrayList<Object>();
        String lastH = null;
        for (ContactsBean data : datas) {
            String h = null;
            // Empty initials, or initials starting with "~", go under the "#" header; others use
            // their first character as it stands.
            if (TextUtils.isEmpty(data.pingyin) || data.pingyin.startsWith("~")) {
                h = "#";
            } else {
                h = "" + data.pingyin.charAt(0);
            }
            // A header is added only when the first character differs from the previous one, so
            // this depends on the sort above having placed equal initials next to each other. For
            // example, initials "ab", "ac", "b" give "a", ab, ac, "b", b.
            if (lastH == null) {
                lastH = h;
                mUserDatas.add(h);
            } else if (!lastH.equals(h)) {
                lastH = h;
                mUserDatas.add(h);
            }
            mUserDatas.add(data);
        }
    }

    private class ViewHolder {
        public ImageView iv;
        public TextView tvName;
        public TextView tvOperates;
        public CheckBox checkBox;
        public TextView tvUserId;
    }
}
