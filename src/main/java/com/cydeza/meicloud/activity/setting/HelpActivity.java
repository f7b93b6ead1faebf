/*
 * A help center screen that lists the questions from the help_issue_array string resource and
 * opens IssueAnswerActivity for the tapped one. Its feedback link opens UserfeedBackActivity.
 * IssueAdapter renders each question as a single text row and reuses recycled row views through
 * ViewHolder.
 */
package com.cydeza.meicloud.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.personalcenter.UserfeedBackActivity;
import com.cydeza.meicloud.adapter.MbkBaseAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.Arrays;
import java.util.List;

public class HelpActivity extends BaseTitleAct implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String tag = HelpActivity.class.getSimpleName();

    private ListView listView;
    private IssueAdapter adapter;

    /**
     * Filled once in initData from the resource array, and read by both the adapter and
     * onItemClick.
     */
    private List<String> issues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_help);
        initStatusBarDarkFont();
        listView = (ListView) findViewById(R.id.help_listview);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(tvTitle, getString(R.string.help_center));
    }

    @Override
    public void initData() {
        // Arrays.asList wraps the array as a fixed-size list, so it cannot grow or shrink.
        issues = Arrays.asList(getResources().getStringArray(R.array.help_issue_array));

        adapter = new IssueAdapter(HelpActivity.this, issues);
        listView.setAdapter(adapter);
    }

    private void bindClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.help_tv_feedback).setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.help_tv_feedback:
                ActivityUtils.startActivity(HelpActivity.this, UserfeedBackActivity.class, false);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes issues directly. The answer screen receives both the question text and
        // its index under the "title" and "position" keys.
        String title = issues.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("position", position);
        ActivityUtils.startActivity(HelpActivity.this, IssueAnswerActivity.class, bundle, false);
    }

    /**
     * Listview适配器
     */
    private class IssueAdapter extends MbkBaseAdapter<String> {
        public IssueAdapter(Context context, List<String> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is offered. The ViewHolder stored
            // as that view's tag then saves the findViewById lookup whenever the row is reused.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_help, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.item_help_tv_name);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String title = mDatas.get(position);
            // Text is set on every call, so a recycled row never keeps the previous question.
            holder.titleText.setText(title);

            return convertView;
        }
    }

    /**
     * Holds the row's title view and is attached to the row view as its tag.
     */
    private class ViewHolder {
        public TextView titleText;
    }
}
