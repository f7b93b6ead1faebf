/*
 * Lets the user pick locally stored files of one media type and hands the picked ones back to the
 * caller. onCreate reads the type from the intent and builds the list with a checkable
 * PhotoAdapter. It then starts a query on a single-thread pool, whose result comes back through
 * the handler and replaces fileList. Taps on group headers or items flip the isCheck flags on the
 * FileInfo objects, keep each group's isCheckAll in step and refresh the confirm button. Confirm
 * collects every checked entry of fileList into the result intent and closes the activity.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.PhotoAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.ViewAnimUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ShareMediaFileActivity extends BaseTitleAct implements View.OnClickListener, View.OnLongClickListener {

    private StickyListHeadersListView listView;
    private LazyExecutor threadPool;
    private List<FileInfo> fileList;
    private Context context;

    private int mediaType;
    private PhotoAdapter adapter;
    private View operateContainer;
    private Button confirmButton;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. The
     * worker in loadFiles posts its query result here, so the list and adapter are only touched on
     * the UI thread.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message sent by loadFiles: obj is the List<FileInfo> from the query, which
                // becomes the list that getCheckedFiles and updateConfirmButton scan.
                case 0x503:
                    fileList = (List<FileInfo>) msg.obj;
                    adapter.notifyDataSetChanged(fileList);
                    break;
            }
        }
    };

    public ShareMediaFileActivity() {
        context = this;
        // Starts empty so the count and checked-file scans have a list to walk before the query
        // result arrives.
        fileList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: mediaType must be read before initData starts the query. The views must
        // exist before initData attaches the adapter and before setListeners binds the confirm
        // button.
        parseIntent();
        initView();
        initData();
        setListeners();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // Falls back to type 1 when the caller passes no media_type extra.
        mediaType = intent.getIntExtra("media_type", 1);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_share_media_file);
        initStatusBarDarkFont();

        listView = (StickyListHeadersListView) findViewById(R.id.share_media_file_listview);
        operateContainer = findViewById(R.id.operate_container);
        confirmButton = (Button) findViewById(R.id.operate_btn_confirm);
    }

    @Override
    public void initData() {
        adapter = new PhotoAdapter(context, this, this);
        // Check mode must be on for toggleItemCheck to change anything.
        adapter.setCheckModel(true);
        listView.setAdapter(adapter);
        listView.setSelector(R.color.transparent);

        threadPool = ExecutorPools.getSinglePool();
        loadFiles();
    }

    private void setListeners() {
        findViewById(R.id.activity_iv_back).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.activity_iv_back:
                finish();
                break;

            case R.id.item_photo_head_tv_select:
                // Group header views carry their adapter position as the plain tag.
                int position = (int) view.getTag();
                toggleGroupCheck(position);
                break;
            case R.id.view_photo_item_rl_root: {
                // Item views carry the FileInfo as the plain tag and their position under
                // R.id.position; a null FileInfo leaves the selection unchanged.
                FileInfo fileInfo = (FileInfo) view.getTag();
                int pos = (int) view.getTag(R.id.position);
                if (fileInfo == null) {
                    return;
                }
                toggleItemCheck(fileInfo, pos);
                break;
            }

            case R.id.operate_btn_confirm:// 确定
                Intent intent = new Intent();
                // Null rather than empty when nothing is checked, so the list extra is then null.
                ArrayList<FileInfo> checkedFiles = getCheckedFiles();
                intent.putParcelableArrayListExtra("list", checkedFiles);
                setResult(1285, intent);
                finish();
                break;
        }
    }

    /**
     * Walks fileList in order and creates the result list only on the first checked entry. So it
     * returns null, not an empty list, when fileList is empty or nothing is checked.
     */
    private ArrayList<FileInfo> getCheckedFiles() {
        ArrayList<FileInfo> checkedList = null;
        if (fileList != null && fileList.size() > 0) {
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo fileInfo = fileList.get(i);
                if (fileInfo.isCheck) {
                    if (checkedList == null) checkedList = new ArrayList<>();
                    checkedList.add(fileInfo);
                }
            }
        }
        return checkedList;
    }

    /** 切换 组 选中状态 */
    private void toggleGroupCheck(int position) {
        PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(position);// 得到组，选中 选中该组 所有图片
        // The group flag is flipped and then copied to every member, so a partly checked group
        // (flag false) becomes fully checked in one tap.
        groupBean.isCheckAll = !groupBean.isCheckAll;
        for (FileInfo file : groupBean.list) {
            file.isCheck = groupBean.isCheckAll;
        }
        adapter.notifyDataSetChanged();
        updateConfirmButton();
    }

    /** 切换 Item 选中状态 */
    private void toggleItemCheck(FileInfo fileInfo, int position) {
        if (adapter.isCheckModel()) {// 只有多选模式下才可以
            fileInfo.isCheck = !fileInfo.isCheck;
            PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(position);// 得到组， 只有全部被选定才表示组已经被选定
            // Checking an item marks the group complete only if no member is still unchecked. For
            // example, a group of three with two checked becomes all-checked when the third is
            // tapped. Unchecking any item clears the group flag.
            if (fileInfo.isCheck) {
                groupBean.isCheckAll = true;
                for (int i = 0; i < groupBean.list.size(); i++) {
                    if (!groupBean.list.get(i).isCheck) {
                        groupBean.isCheckAll = false;
                        break;
                    }
                }
            } else {
                groupBean.isCheckAll = false;
            }
            adapter.notifyDataSetChanged();
            updateConfirmButton();
        }
    }

    /** 更新 确定 按钮 */
    private void updateConfirmButton() {
        // Counts checked files over the whole fileList, across all groups, so two picks give the
        // label affirm text followed by (2).
        int count = 0;
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                if (fileList.get(i).isCheck) count++;
            }
        }
        String txt = String.format("%s(%s)", getString(R.string.affirm), count);
        confirmButton.setText(txt);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        // With no picks the operate container goes back to its resting translation and the list
        // takes the full height. Otherwise the container is animated with slideUpOut and the list
        // keeps 49dp free at its bottom.
        if (count == 0) {// 隐藏
            ViewAnimUtils.resetTranslation(operateContainer);
            params.bottomMargin = 0;
        } else {// 显示
            ViewAnimUtils.slideUpOut(operateContainer);
            params.bottomMargin = DensityUtils.dpToPx(49.0F);
        }
        listView.setLayoutParams(params);
    }

    private void loadFiles() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread; the result goes to the handler rather than straight to
                // the adapter.
                List<FileInfo> list = ChatDao.queryLocalFilesByType(mediaType);
                Message.obtain(handler, 0x503, list).sendToTarget();
            }
        });
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
