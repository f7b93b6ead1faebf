/*
 * Lists the albums returned by MediaUtils.queryAlbums and, when one is tapped, asks the parent
 * BackupAlbumFragment to open it on the files page. A pool thread first posts the album list
 * cached in SessionManager, then queries the albums again, caches that result and posts it too,
 * and the handler swaps each list into the adapter in turn. When shown, it hides the activity's
 * check-all control and reports a count of zero.
 */
package com.cydeza.meicloud.album;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.AlbumListAdapter;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.entity.SelectableItem;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.log.image.MediaUtils;

import java.util.List;

/**
 * 备份相册界面
 *
 */
public class AlbumListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private AlbumListAdapter adapter;

    private BackupAlbumFragment backupFragment;
    private FileSelectionListener callback;

    /**
     * Null until the handler delivers the first list; onItemClick indexes into it.
     */
    private List<SelectableItem> albumList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FileSelectionListener)
            callback = (FileSelectionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof BackupAlbumFragment)
            backupFragment = (BackupAlbumFragment) parentFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findListView();
        setupAdapter();
        bindListener();
    }

    /**
     * 查找列表控件
     */
    private void findListView() {
        listView = (ListView) rootView.findViewById(R.id.album_list_listview);
    }

    /**
     * 设置适配器
     */
    private void setupAdapter() {
        // albumList is still null here, so the adapter gets real data only through the handler.
        adapter = new AlbumListAdapter(activity, albumList);
        listView.setAdapter(adapter);
        //加载相册
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                // Posting the cached list first lets the page show the previously stored albums
                // while the new query runs; both posts use code 1300.
                List<SelectableItem> shares = SessionManager.getInstance().getShareList();
                Message.obtain(handler, 1300, shares).sendToTarget();

                List<SelectableItem> albums = MediaUtils.queryAlbums(activity);
                // The fresh result replaces the cache before it is posted, so the next load starts
                // from it.
                SessionManager.getInstance().setShareList(albums);
                Message.obtain(handler, 1300, albums).sendToTarget();
            }
        });
    }

    /**
     * 绑定事件监听器
     */
    private void bindListener() {
        listView.setOnItemClickListener(this);
    }

    /**
     * 点击监听
     */
    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void initImmersionBar() {

        ImmersionBar.with(getActivity())
                .statusBarDarkFont(true,0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // The row index maps straight into albumList, which matches the adapter's data because the
        // handler sets both together.
        SelectableItem albumInfo = albumList.get(index);
        if (backupFragment != null)
            backupFragment.openAlbum(albumInfo);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        if (backupFragment != null)
            backupFragment.setChildFragment(this);
        if (!FileUtils.isParentFragmentShown(this))
            return;
        Logger.debug("AlbumListFragment", "onVisible:");
        if (callback != null) {
            // This page has no selection, so the check-all control is hidden and the count reset.
            callback.setCheckAllVisibile(View.INVISIBLE);
            callback.setCheckCount(0);
        }
    }

    /**
     * 处理子线程发送的异步消息
     */
    private Handler handler = new Handler() {

        // Runs on the looper of the thread that built the fragment; each 1300 message replaces the
        // whole list.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 显示相册列表
                case 1300:
                    albumList = (List<SelectableItem>) msg.obj;
                    adapter.notifyDataSetChanged(albumList);
                    break;
            }
        }

        ;
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_album_list;
    }
}
