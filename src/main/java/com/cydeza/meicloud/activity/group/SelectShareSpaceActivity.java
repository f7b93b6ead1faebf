/*
 * Lists the user's groups as share targets. When one is picked, it opens ShareSpaceActivity for
 * that group and finishes with that activity's folder result. Groups are read from ChatDao on a
 * pool thread and delivered to the main thread through the handler, which rebuilds the chats list
 * the adapter shows. Taps come back through onClick with a ChatBean in the view's tag, and its
 * index in chats picks the matching GroupBean from groups.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.SelectShareGroupAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要共享到的共享空间，再在 ShareSpaceActivity 中选目录；其 0x510 结果原样返回。
 * 要共享的文件由调用方放在软缓存 "file_list" 中。
 */
public class SelectShareSpaceActivity extends BaseTitleAct implements View.OnClickListener {

    private Context context = this;
    private ListView listView;
    private SelectShareGroupAdapter adapter;
    private List<GroupBean> groups = new ArrayList<>();
    private List<ChatBean> chats = new ArrayList<>();

    /**
     * Created on the main thread, so its messages run there and adapter data changes stay on the
     * UI thread. groups and chats are kept index-aligned: chats[i] is built from groups[i], and
     * onClick relies on that.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1281) {
                groups = (List<GroupBean>) msg.obj;
                chats.clear();
                for (GroupBean group : groups) {
                    ChatBean chat = new ChatBean();
                    chat.target_type = ChatTargetType.GROUP;
                    chat.chat_id = group.group_id;
                    chat.name = group.group_name;
                    chat.faceurl = group.faceurl;
                    chats.add(chat);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_select_share_space);
        initStatusBarDarkFont();
        listView = (ListView) findViewById(R.id.select_share_space_listview);
        findViewById(R.id.select_share_space_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        adapter = new SelectShareGroupAdapter(context, chats, this);
        listView.setAdapter(adapter);
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                List<GroupBean> list = ChatDao.queryGroups(context, 1);
                // A null result from queryGroups becomes an empty list, so the handler never
                // iterates over null.
                Message.obtain(handler, 1281, list == null ? new ArrayList<GroupBean>() : list).sendToTarget();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_share_space_iv_back:
                finish();
                break;
            case R.id.item_chat_list_rl_root:
                // indexOf compares using equals. A tag not found in chats gives -1, and the tap is
                // ignored instead of indexing groups out of range.
                int index = chats.indexOf(v.getTag(R.id.obj));
                if (index < 0) return;
                Bundle bundle = new Bundle();
                bundle.putInt("ShowMode", 2);
                bundle.putParcelable("GroupBean", groups.get(index));
                // Request code 1 is passed here, but onActivityResult checks only the result code,
                // not the request code.
                ActivityUtils.startActivity(this, ShareSpaceActivity.class, bundle, 1, false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of ShareSpaceActivity, leaves this list open for
        // another choice.
        if (resultCode == MbkConstants.RESULT_CODE_SELECT_FOLDER) {
            setResult(resultCode, data);
            finish();
        }
    }
}
