/*
 * Two-step picker over phone media: first a list of albums, then a grid of one album's files,
 * shown one at a time by toggling visibility. Both queries run on a pool thread and return through
 * the handler. The handler swaps in the new list and, for files, switches to the grid. Check state
 * lives in each FileInfo's isCheck flag, and the confirm button gathers the checked ones into the
 * result. Back from the grid returns to the album list instead of closing.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.AlbumFilesAdapter;
import com.cydeza.meicloud.adapter.AlbumListAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.entity.SelectableItem;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.log.image.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/** 从手机相册选择要共享的文件：先选相册，再勾选文件，返回 1285 与 "list" */
public class ShareAlbumActivity extends BaseTitleAct implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context = this;
    private ListView albumListView;
    private GridView fileGridView;
    private View confirmButton;
    private AlbumListAdapter albumAdapter;
    private AlbumFilesAdapter fileAdapter;
    private List<SelectableItem> albums = new ArrayList<>();
    private List<FileInfo> files = new ArrayList<>();

    /**
     * Handles 1300 (album list loaded) and 1301 (one album's files loaded). Each message replaces
     * the field list wholesale and hands that same list to its adapter, so positions in
     * onItemClick index the list the adapter last received.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1300:
                    albums = (List<SelectableItem>) msg.obj;
                    albumAdapter.notifyDataSetChanged(albums);
                    break;
                case 1301:
                    files = (List<FileInfo>) msg.obj;
                    fileAdapter.notifyDataSetChanged(files);
                    showFiles(true);
                    break;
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
        setContentView(R.layout.activity_share_album);
        initStatusBarDarkFont();
        albumListView = (ListView) findViewById(R.id.share_album_listview);
        fileGridView = (GridView) findViewById(R.id.share_album_gridview);
        confirmButton = findViewById(R.id.share_album_btn_confirm);
        albumListView.setOnItemClickListener(this);
        fileGridView.setOnItemClickListener(this);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.share_album_iv_back).setOnClickListener(this);
    }

    @Override
    public void initData() {
        albumAdapter = new AlbumListAdapter(context, albums);
        albumListView.setAdapter(albumAdapter);
        fileAdapter = new AlbumFilesAdapter(context, files);
        fileAdapter.setCheckModel(true);
        fileGridView.setAdapter(fileAdapter);
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                Message.obtain(handler, 1300, MediaUtils.queryAlbums(context)).sendToTarget();
            }
        });
    }

    private void showFiles(boolean show) {
        albumListView.setVisibility(show ? View.GONE : View.VISIBLE);
        fileGridView.setVisibility(show ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (parent == albumListView) {
            // getBody of the tapped album item is passed to queryFolderFiles as the folder. The
            // grid stays hidden until the 1301 message arrives.
            final String folder = albums.get(position).getBody();
            ExecutorPools.getPool2().execute(new Runnable() {
                @Override
                public void run() {
                    Message.obtain(handler, 1301, MediaUtils.queryFolderFiles(context, folder)).sendToTarget();
                }
            });
        } else {
            FileInfo info = files.get(position);
            // Toggling isCheck on the FileInfo itself is what confirm reads later. A second tap on
            // the same file clears the mark.
            info.isCheck = !info.isCheck;
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_album_iv_back:
                onBackPressed();
                break;
            case R.id.share_album_btn_confirm:
                // Only the currently loaded files are scanned, so checks made in an album that was
                // later replaced by another are not included. An empty selection still returns
                // 1285 with an empty list.
                ArrayList<FileInfo> checked = new ArrayList<>();
                for (FileInfo info : files) {
                    if (info.isCheck) {
                        checked.add(info);
                    }
                }
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("list", checked);
                setResult(1285, intent);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A visible grid means the user is in the second step. Back hides the grid and the confirm
        // button but keeps files and their checks until another album loads.
        if (fileGridView.getVisibility() == View.VISIBLE) {
            showFiles(false);
            return;
        }
        super.onBackPressed();
    }
}
