/*
 * Lets the user pick local photos to back up. When the fragment becomes visible with nothing
 * checked, a pool thread loads local files of type 4 and marks each one whose local path is in the
 * upload history as succeeded. It then posts the list to the main-thread handler, which stores it
 * in photos and gives it to the adapter. Clicks from group headers, rows, the check-all control
 * and the select button all arrive in onClick. Each toggle flips isCheck flags on the shared
 * photos list and the adapter's group beans, refreshes the adapter, then calls updateSelection to
 * recount and report to the host.
 */
package com.cydeza.meicloud.album;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.PhotoAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UploadedHisDBManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BackupPhotoFragment extends BaseFragment implements View.OnClickListener,
        View.OnLongClickListener {
    private String logTag = "BackupPhotoFragment";
    private StickyListHeadersListView listView;

    private PhotoAdapter adapter;
    private List<FileInfo> photos;
    private Button selectButton;
    /**
     * Number of checked photos as last counted by updateSelection; onVisible reloads only while
     * this is zero, so an existing selection survives leaving and returning to the fragment.
     */
    private int selectedCount;
    /**
     * Flipped by toggleCheckAll and recomputed by updateSelection, so it tracks whether every
     * loaded photo is checked.
     */
    private boolean allChecked;
    /**
     * Set only when the attaching context implements FileSelectionListener; each use in this class
     * checks it for null first.
     */
    private FileSelectionListener hostCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FileSelectionListener) {
            this.hostCallback = (FileSelectionListener) context;
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * list built on the pool thread is swapped into photos and the adapter here rather than on the
     * worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1281: {
                    // msg.obj can be null when the query returned null; updateSelection and
                    // getCheckedFiles treat a null photos list as empty.
                    photos = (List<FileInfo>) msg.obj;
                    adapter.notifyDataSetChanged(photos);
                }
                break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the views must exist before the adapter is attached to listView, and
        // bindListeners needs selectButton.
        initViews();
        initAdapter();
        bindListeners();
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(getActivity()).
                statusBarDarkFont(true, 0.2f).
                statusBarColor(R.color.white).init();
    }

    private void initViews() {
        listView = (StickyListHeadersListView) rootView.findViewById(R.id.select_photo_listview);
        selectButton = (Button) rootView.findViewById(R.id.select_photo_btn_selected);
    }

    private void initAdapter() {
        // The fragment is passed as both click and long-click listener, so header, row and
        // check-all clicks come back to onClick.
        adapter = new PhotoAdapter(activity, this, this);
        adapter.setCheckModel(true);
        adapter.isShowUploadStatus = true;
        listView.setAdapter(adapter);
    }

    private void bindListeners() {
        selectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_photo_head_tv_select: {
                // The header view's tag carries the group id that toggleGroup hands to
                // getGroupBean.
                int groupId = (Integer) v.getTag();
                toggleGroup(groupId);
                break;
            }
            case R.id.select_photo_btn_selected: {
                // Without a host, pressing the button does nothing; otherwise the host gets the
                // checked list, which is null rather than empty when nothing is checked.
                if (hostCallback == null) return;
                List<FileInfo> selected = getCheckedFiles();
                hostCallback.selected(selected);
            }
            break;
            case R.id.view_photo_item_rl_root: {
                FileInfo photoBean = (FileInfo) v.getTag();
                // The row position is used to look up the group that the photo belongs to.
                int position = (int) v.getTag(R.id.position);
                if (photoBean == null) {
                    return;
                }
                toggleItem(photoBean, position);
            }
            break;
            case R.id.uploadphoto_tv_checkall: {
                toggleCheckAll();
            }
            break;
        }
    }

    private void toggleCheckAll() {
        // The flag flips even when photos is empty; updateSelection then sets it back to false in
        // that case.
        allChecked = !allChecked;
        if (photos != null && photos.size() > 0) {
            for (int i = 0; i < photos.size(); i++) {
                photos.get(i).isCheck = allChecked;
            }
        }
        // Group flags are set to the same value so each header's select-all state matches its
        // rows.
        Map<Integer, PhotoAdapter.PhotoGroupBean> groupMap = adapter.getGroupMap();
        if (groupMap != null && groupMap.size() > 0) {
            Iterator<Integer> iterator = groupMap.keySet().iterator();
            while (iterator.hasNext()) {
                PhotoAdapter.PhotoGroupBean groupBean = groupMap.get(iterator.next());
                groupBean.isCheckAll = allChecked;
            }
        }
        adapter.notifyDataSetChanged();
        updateSelection();
    }

    private List<FileInfo> getCheckedFiles() {
        // Returns null both when no photos are loaded and when none are checked; callers get a
        // list only if at least one photo is checked.
        if (photos == null || photos.size() == 0) return null;
        List<FileInfo> selected = null;
        for (int i = 0; i < photos.size(); i++) {
            FileInfo photoBean = photos.get(i);
            if (photoBean.isCheck) {
                if (selected == null) {
                    selected = new ArrayList<>();
                }
                selected.add(photoBean);
            }
        }
        return selected;
    }

    private void toggleItem(FileInfo photoBean, int position) {
        if (adapter.isCheckModel()) {
            photoBean.isCheck = !photoBean.isCheck;
            PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(position);
            if (photoBean.isCheck) {
                // 如果组内所有图片全部选中,则刷新该组的全选按钮的状态
                groupBean.isCheckAll = true;
                // Example: a group of 3 with two already checked; checking the third leaves
                // isCheckAll true, while finding any unchecked member sets it false and stops the
                // scan.
                for (int j = 0; j < groupBean.list.size(); j++) {
                    boolean isCheck = groupBean.list.get(j).isCheck;
                    if (!isCheck) {
                        groupBean.isCheckAll = false;
                        break;
                    }
                }
            } else {
                // With this photo now unchecked, the group can no longer be fully checked.
                groupBean.isCheckAll = false;
            }
            adapter.notifyDataSetChanged();
            updateSelection();
        }
    }

    private void toggleGroup(int headId) {
        PhotoAdapter.PhotoGroupBean groupBean = adapter.getGroupBean(headId);
        // Every member is forced to the new group flag. For example, a group with 2 of 4 checked
        // and the flag false ends with all 4 checked.
        groupBean.isCheckAll = !groupBean.isCheckAll;
        List<FileInfo> list = groupBean.list;
        for (int i = 0; i < list.size(); i++) {
            list.get(i).isCheck = groupBean.isCheckAll;
        }
        adapter.notifyDataSetChanged();
        updateSelection();
    }

    private void updateSelection() {
        // Recounts the whole list on every call instead of adjusting a running total, so the count
        // cannot drift from the flags.
        selectedCount = 0;
        long totalSize = 0;
        if (photos != null && photos.size() > 0) {
            for (FileInfo photo : photos) {
                if (photo.isCheck) {
                    selectedCount++;
                    totalSize += photo.filesize;
                }
            }
            // Example: 5 of 5 checked gives true, so the next toggleCheckAll clears everything; 4
            // of 5 gives false.
            allChecked = selectedCount == photos.size();
        } else {
            allChecked = false;
        }

        //refresh view
        selectButton.setEnabled(selectedCount != 0);
        if (selectedCount > 0) {
            int selected = R.string.selected;
            // Example: 3 photos totalling 1536 bytes give the selected label, then 3, the a and
            // common labels, and the size from FileUtils.formatFileSizeDigits with one decimal.
            selectButton.setText(String.format("%s(%s%s,%s%s)",
                    getString(selected),
                    selectedCount,
                    getString(R.string.a),
                    getString(R.string.common),
                    FileUtils.formatFileSizeDigits(totalSize, 1)));
        } else {
            selectButton.setText(R.string.selected);
        }
        if (hostCallback != null) {
            hostCallback.setCheckAll(allChecked);
            hostCallback.setCheckCount(selectedCount);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_backup_photo;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // A reload replaces photos with the newly queried list, so it is skipped while a selection
        // exists to keep those checked items.
        if (selectedCount == 0) {
            loadLocalPhotos();
        }
        if (hostCallback != null) {
            hostCallback.setCheckAllVisibile(View.VISIBLE);
            hostCallback.setCurrentFragment(this);
            hostCallback.setCheckCount(selectedCount);
        }
    }

    private void loadLocalPhotos() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread, so the database reads stay off the main thread.
                List<FileInfo> list = ChatDao.queryLocalFilesByType(4);
                // mark photos whose local path is already in the upload history
                if (list != null && list.size() > 0) {
                    List<String> uploadedPaths = UploadedHisDBManager.getInstance().getLocalPaths(0, 0);
                    if (uploadedPaths != null && uploadedPaths.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            FileInfo info = list.get(i);
                            if (!TextUtils.isEmpty(info.localpath)) {
                                // Each photo path is compared with every history path, so the cost
                                // grows with photos times history entries.
                                for (int j = 0; j < uploadedPaths.size(); j++) {
                                    String path = uploadedPaths.get(j);
                                    if (info.localpath.equals(path)) {
                                        info.isSuccess = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A null list is still posted, and the handler stores it as photos.
                Message.obtain(handler, 1281, list).sendToTarget();
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
