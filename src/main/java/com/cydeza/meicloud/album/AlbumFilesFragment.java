/*
 * Shows the files of one album in a sticky-header list and lets the user check single files, whole
 * groups or everything, then hand the checked files to the attached FileSelectionListener. The
 * parent BackupAlbumFragment passes the album in through setAlbumInfo, which starts a background
 * query; its result comes back through the handler and replaces fileList. Each selection change
 * writes the isCheck flags on the FileInfo objects and group beans, then refreshCheckState
 * recounts them to update the button and the allChecked flag.
 */
package com.cydeza.meicloud.album;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.PhotoAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.entity.SelectableItem;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.log.image.MediaUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 备份相册子界面
 *
 */
public class AlbumFilesFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    private StickyListHeadersListView stickyListView;
    private PhotoAdapter photoAdapter;
    private Button selectedButton;

    /**
     * Set only when the parent fragment is a BackupAlbumFragment; child registration and back
     * handling depend on it.
     */
    private BackupAlbumFragment backupFragment;
    private FileSelectionListener callback;

    /**
     * Files of the current album as delivered by the handler, and their isCheck flags are the
     * selection state; null before the first load and after back is handled.
     */
    private List<FileInfo> fileList;

    private SelectableItem albumInfo;

    private int checkedCount; // 选中数量
    private boolean allChecked; // 全选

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

        findViews();
        setupAdapter();
        bindListeners();
    }

    /**
     * 查找控件
     */
    private void findViews() {
        stickyListView = (StickyListHeadersListView) rootView.findViewById(R.id.album_files_listview);
        selectedButton = (Button) rootView.findViewById(R.id.album_files_btn_selected);
    }

    /**
     * 设置适配器
     */
    private void setupAdapter() {
        // The fragment itself receives the adapter's item and header clicks, which onClick
        // dispatches by view id; check mode must be on for toggleItemCheck to change anything.
        photoAdapter = new PhotoAdapter(activity, this, this);
        photoAdapter.setCheckModel(true);
        stickyListView.setAdapter(photoAdapter);

    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        selectedButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 选择分组
            case R.id.item_photo_head_tv_select:
                Integer groupIndex = (Integer) v.getTag();
                toggleGroupCheck(groupIndex);
                break;
            // 选择
            case R.id.album_files_btn_selected:
                if (callback == null) return;
                List<FileInfo> checkList = getCheckedFiles();
                callback.selected(checkList);
                break;
            // 选中单项
            case R.id.view_photo_item_rl_root:
                // The item root holds its FileInfo as the plain tag and an index under the
                // R.id.position key; that index is what toggleItemCheck uses to look up the group.
                FileInfo bean = (FileInfo) v.getTag();
                int position = (int) v.getTag(R.id.position);
                if (bean == null) return;
                toggleItemCheck(bean, position);
                break;
            // 全选
            case R.id.uploadphoto_tv_checkall:
                // BackupAlbumFragment.onClick forwards clicks with this id to the current child
                // fragment.
                toggleCheckAll();
                break;
        }
    }

    /**
     * 全选
     */
    private void toggleCheckAll() {
        // Flips from the last state recorded by refreshCheckState, so a partly checked list
        // becomes fully checked, e.g. 2 of 5 checked with allChecked false turns all 5 on.
        allChecked = !allChecked;
        if (fileList != null && fileList.size() > 0) {
            for (int i = 0; i < fileList.size(); i++) {
                fileList.get(i).isCheck = allChecked;
            }
        }
        photoAdapter.notifyDataSetChanged(fileList);
        callback.setCheckAll(allChecked);
        // Recounts from the flags; with a null or empty list this puts allChecked back to false.
        refreshCheckState();
    }

    /**
     * 选中文件列表
     */
    private List<FileInfo> getCheckedFiles() {
        // Returns null, not an empty list, when the list is null or empty or when no file is
        // checked; the result list is created on the first checked file and keeps fileList order.
        if (fileList == null || fileList.size() == 0)
            return null;
        List<FileInfo> list = null;
        for (int i = 0; i < fileList.size(); i++) {
            FileInfo file = fileList.get(i);
            if (!file.isCheck) continue;
            if (list == null)
                list = new ArrayList<>();
            list.add(file);

        }
        return list;
    }

    /**
     * 选中
     *
     * @param groupIndex
     */
    private void toggleItemCheck(FileInfo item, int groupIndex) {
        if (photoAdapter.isCheckModel()) {
            item.isCheck = !item.isCheck;
            PhotoAdapter.PhotoGroupBean group = photoAdapter.getGroupBean(groupIndex);
            if (item.isCheck) {
                // Checking an item marks the group fully checked only if the scan finds no
                // unchecked member, e.g. the third of three files after the other two; unchecking
                // any item always clears the group flag.
                group.isCheckAll = true;
                for (int i = 0; i < group.list.size(); i++) {
                    FileInfo info = group.list.get(i);
                    if (!info.isCheck) {
                        group.isCheckAll = false;
                        break;
                    }
                }
            } else {
                group.isCheckAll = false;
            }
            photoAdapter.notifyDataSetChanged();
            refreshCheckState();
        }
    }

    /**
     * 选择
     *
     * @param groupIndex
     */
    private void toggleGroupCheck(int groupIndex) {
        PhotoAdapter.PhotoGroupBean groupBean = photoAdapter.getGroupBean(groupIndex);
        // The group flag is flipped and then copied to every member, so a group with 2 of 3
        // checked and the flag off ends with all 3 checked.
        groupBean.isCheckAll = !groupBean.isCheckAll;
        for (FileInfo item : groupBean.list) {
            item.isCheck = groupBean.isCheckAll;
        }
        photoAdapter.notifyDataSetChanged();
        refreshCheckState();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    /**
     * 刷新选择状态
     */
    private void refreshCheckState() {
        // allChecked ends true only when every file in a non-empty list is checked.
        checkedCount = 0;
        if (fileList != null && fileList.size() > 0) {
            for (FileInfo info : fileList) {
                if (info.isCheck)
                    checkedCount++;
            }
            allChecked = checkedCount == fileList.size();
        } else {
            allChecked = false;
        }
        // The button is enabled only with at least one checked file and shows the count after its
        // label, e.g. 4 checked gives the selected label followed by (4).
        selectedButton.setEnabled(checkedCount != 0);
        if (checkedCount > 0)
            selectedButton.setText(String.format("%s(%s)", getString(R.string.selected), checkedCount));
        else
            selectedButton.setText(R.string.selected);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Registers as the parent's current child before the shown check, so back presses and
        // check-all clicks reach this page even when the return below is taken.
        if (backupFragment != null)
            backupFragment.setChildFragment(this);
        if (!FileUtils.isParentFragmentShown(this)) {
            return;
        }
        if (callback != null) {
            callback.setCheckAllVisibile(View.VISIBLE);
            callback.setCheckAll(allChecked);
            callback.setCheckCount(checkedCount);
        }
    }

    /**
     * 加载数据
     */
    private void loadFiles() {
        if (albumInfo == null) return;
        Logger.debug("AlbumFilesFragment", "refresh");
        // The album is copied to a final local so the pool thread queries the album chosen at call
        // time even if albumInfo changes before it runs.
        final SelectableItem album = albumInfo;
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                List<FileInfo> files = MediaUtils.queryFolderFiles(activity, album.getBody());
                Message.obtain(handler, 1301, files).sendToTarget();
            }
        });
    }

    /**
     * 处理消息
     */
    private Handler handler = new Handler() {

        // The no-argument Handler is bound to the looper of the thread that built the fragment, so
        // fileList and the adapter change there rather than on the pool thread; 1301 is the only
        // code handled.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 显示相册文件
                case 1301:
                    allChecked = false;
                    fileList = (List<FileInfo>) msg.obj;
                    photoAdapter.notifyDataSetChanged(fileList);
                    break;
            }
        }

        ;
    };

    @Override
    public boolean isBackHandled() {
        if (backupFragment != null) {
            // Inside the backup parent, back clears the album, its files and the selection,
            // empties the adapter and returns the parent to the album list page, consuming the
            // event.
            albumInfo = null;
            fileList = null;
            allChecked = false;
            photoAdapter.notifyDataSetChanged(fileList);
            backupFragment.showAlbumList();
            return true;
        }
        return super.isBackHandled();
    }

    public void setAlbumInfo(SelectableItem albumInfo) {
        this.albumInfo = albumInfo;
        // The button state is refreshed from the current list before the asynchronous load
        // replaces it.
        refreshCheckState();
        loadFiles();
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity()).statusBarDarkFont(true,0.2f).statusBarColor(R.color.white).init();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_album_files;
    }
}
