/*
 * Lists the user's favourites and opens them. Each resume runs LoadFavoritesTask on a pool thread,
 * which reports back to handler with what 1283. The handler refills the list in place and toggles
 * the empty view. Tapping a non-media row opens or downloads the file. Tapping an image or video
 * fills BrowseFileActivity.browseFileList with every media favourite and starts the browser at the
 * tapped one.
 */
package com.cydeza.meicloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.FavoritesAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FavoriteInfo;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.task.LoadFavoritesTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/** 我的收藏 */
public class FavoritesActivity extends BaseTitleAct implements View.OnClickListener {

    private Context context = this;
    private ListView listView;
    private View emptyView;
    private FavoritesAdapter adapter;
    /**
     * The adapter holds this same instance, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<FavoriteInfo> favorites = new ArrayList<>();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored. A null obj leaves the list empty, which shows the
            // empty view.
            if (msg.what == 1283) {
                favorites.clear();
                if (msg.obj != null) {
                    favorites.addAll((List<FavoriteInfo>) msg.obj);
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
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
        setContentView(R.layout.activity_favorites);
        initStatusBarDarkFont();
        listView = (ListView) findViewById(R.id.favorites_listview);
        emptyView = findViewById(R.id.favorites_tv_empty);
        findViewById(R.id.favorites_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        adapter = new FavoritesAdapter(context, favorites, this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // limit 0：不分页，读出全部收藏
        ExecutorPools.getPool2().execute(new LoadFavoritesTask(context, handler, 0, 0));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favorites_iv_back:
                finish();
                break;
            case R.id.item_file_rl_root:
                // Each row stores its list index under the R.id.position tag.
                openFile(favorites.get((int) v.getTag(R.id.position)));
                break;
        }
    }

    private void openFile(FavoriteInfo fileInfo) {
        if (!FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
            FileUtils.openOrDownloadFile(this, mHandler, fileInfo);
            return;
        }
        List<FileInfo> browseFileList = BrowseFileActivity.browseFileList;
        // The browser list holds only media favourites, so the tapped item's index is recounted.
        // For example, with [doc, image A, video B] and B tapped, the list becomes [A, B] and
        // index is 1.
        browseFileList.clear();
        int index = 0;
        for (FavoriteInfo info : favorites) {
            if (FileUtils.isImageOrVideoType(info.mediatype)) {
                // Compares by reference to find the exact object that was tapped.
                if (info == fileInfo) {
                    index = browseFileList.size();
                }
                browseFileList.add(info);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("position", index);
        bundle.putString("fileName", fileInfo.filename);
        ActivityUtils.startActivity(this, BrowseFileActivity.class, bundle, 1, false);
    }
}
