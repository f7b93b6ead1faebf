/*
 * First step of the release flow: two buttons open later pages, and labels show the space used by
 * album files, by wx files and by the files that can be cleared. When the activity's releaseMode
 * is 0, a pool thread queries both file sets and marks each file found in an uploaded-history list
 * as checked and successful. It then posts what 1281 with arg1 0, 1, 2 and 3 to messageHandler, in
 * that order. On the handler's thread the lists are stored, the buttons are enabled, and the sizes
 * are written to the labels. The album list is passed to the activity as selected files and the wx
 * list as pending files.
 */
package com.cydeza.meicloud.release;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UploadedHisDBManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

/**
 * <p>第一步，选择云相册和发布到朋友圈的文件</p>
 *<br>
 */
public class ReleaseStep1Fragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach by casting the context, so the host must be a ReleaseActivity or the cast
     * throws ClassCastException.
     */
    private ReleaseActivity releaseActivity;
    /**
     * Both lists stay null until the handler receives them, and they stay null for good when
     * releaseMode is not 0.
     */
    private List<FileInfo> wxFiles;
    private List<FileInfo> albumFiles;//选中的都是本地文件
    private TextView albumSpaceText;
    private TextView wxSpaceText;
    private TextView clearSpaceText;
    private Button wxButton;
    private Button albumButton;
    private ProgressBar progressBar;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_release_step_1;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        releaseActivity = (ReleaseActivity) context;
    }

    /**
     * Views must be looked up before initSpaceLabels writes to them and before any background
     * result reaches the handler.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initSpaceLabels();
        bindClickListeners();
    }

    private void initViews() {
        ImmersionBar.setTitleBarMarginTop(getActivity(), rootView.findViewById(R.id.title_view));
        albumSpaceText = rootView.findViewById(R.id.release_step_1_tv_album_space);
        wxSpaceText = rootView.findViewById(R.id.release_step_1_tv_wx_space);
        clearSpaceText = rootView.findViewById(R.id.release_step_1_tv_clear_space);
        albumButton = rootView.findViewById(R.id.release_step_1_btn_album);
        wxButton = rootView.findViewById(R.id.release_step_1_btn_wx);
        progressBar = rootView.findViewById(R.id.release_step_1_progressbar);
    }

    /**初始的占用空间-為未选中的占用空间*/
    private void initSpaceLabels(){
        // The label suffix "---" stays until a size message arrives, so it is all the user sees
        // when releaseMode is not 0.
        FileUtils.setTextSafe(albumSpaceText, String.format("%s---", getString(R.string.release_info_1)));
        FileUtils.setTextSafe(wxSpaceText, String.format("%s---", getString(R.string.release_info_2)));
        // Only mode 0 scans files; in any other mode both buttons keep their layout state.
        if(releaseActivity.releaseMode == 0){
            loadSpaceInfoAsync();
        }
    }

    private void bindClickListeners() {
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);
        rootView.findViewById(R.id.release_step_1_btn_album).setOnClickListener(this);
        rootView.findViewById(R.id.release_step_1_btn_wx).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // The two buttons only pass a page index to the activity and leave all navigation to it.
        switch (view.getId()) {
            case R.id.iv_back:
                activity.finish();
                break;
            case R.id.release_step_1_btn_album:
                releaseActivity.selectPage(1);
                break;
            case R.id.release_step_1_btn_wx:
                releaseActivity.selectPage(4);
                break;
            default:
                break;
        }
    }

    @Override
    public void initImmersionBar() {
        // Light status bar font over a transparent bar; the 0.2f only applies when dark font is
        // requested.
        ImmersionBar.with(getActivity())
                .statusBarDarkFont(false, 0.2f)
                .statusBarColor(R.color.transparent)
                .init();
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. The pool thread never touches views and sends each result here
     * instead.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The destroyed flag comes from the base class; messages that arrive after destruction
            // are dropped so views and the activity are not touched.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                // 1281 is the only what value handled, and arg1 selects the payload: 0 is the
                // album list, 1 the album size, 2 the wx list and 3 the wx size.
                case 1281:
                    switch (msg.arg1) {
                        case 0:
                            //1扫描相册并空间 UI
                            albumFiles = (List<FileInfo>) msg.obj;
                            //设置是否可选（相册）
                            albumButton.setEnabled(null!=albumFiles&&albumFiles.size()>0);
                            //看做初始的选中文件
                            releaseActivity.setSelectedFiles(albumFiles);
                            break;
                        case 1:
                            // The sender boxes a long into a Long, so this cast unboxes it; a null
                            // obj here would throw.
                            long useSpace = (long) msg.obj;
                            FileUtils.setTextSafe(albumSpaceText, String.format("%s%s", getString(R.string.release_info_1), FileUtils.formatFileSizeDigits(useSpace, 1)));
                            break;
                        case 2:
                            //2微信朋友圈文件空间 UI 初始-尚未一个选中的空间
                            wxFiles = (List<FileInfo>) msg.obj;
                            wxButton.setEnabled(null!=wxFiles&&wxFiles.size()>0);
                            //计算可清理空间
                            computeTotalSize();
                            //存入在外Activity 留着之后用（微信朋友圈）
                            releaseActivity.setPendingFiles(wxFiles);
                            break;
                        case 3:
                            useSpace = (long) msg.obj;
                            FileUtils.setTextSafe(wxSpaceText, String.format("%s%s", getString(R.string.release_info_2), FileUtils.formatFileSizeDigits(useSpace, 1)));
                            break;
                    }
                    break;
            }
        }

        // Adds filesize only for files flagged isSuccess in both lists. For example, album files
        // of 3 MB (success) and 1 MB (not), plus a 2 MB wx success, give 5 MB. Null or empty lists
        // add nothing, so the label can read zero.
        private void computeTotalSize() {
            long totalSize = 0;
            if (null != albumFiles && albumFiles.size() > 0) {
                FileInfo fileInfo;
                for (int i = 0; i < albumFiles.size(); i++) {
                    fileInfo = albumFiles.get(i);
                    if (fileInfo.isSuccess) {
                        totalSize += fileInfo.filesize;
                    }
                }
            }
            if (null != wxFiles && wxFiles.size() > 0) {
                FileInfo fileInfo;
                for (int i = 0; i < wxFiles.size(); i++) {
                    fileInfo = wxFiles.get(i);
                    if (fileInfo.isSuccess) {
                        totalSize += fileInfo.filesize;
                    }
                }
            }
            FileUtils.setTextSafe(clearSpaceText, FileUtils.formatFileSizeDigits(totalSize, 1));

            // The same drawable serves as both the indeterminate and the progress drawable, so the
            // bar looks the same in either mode.
            Drawable layerBefore = getResources().getDrawable(R.drawable.release_before);
            progressBar.setIndeterminateDrawable(layerBefore);
            progressBar.setProgressDrawable(layerBefore);
        }
    };

    /**
     * Album loading runs before wx loading on one pool thread, which keeps the posted messages in
     * the order that computeTotalSize relies on.
     */
    private void loadSpaceInfoAsync() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                loadAlbumFiles();
                loadWxFiles();
            }

            private void loadAlbumFiles() {
                long albumSize = 0;
                // Type 4 selects the album file set; the result may be null or empty, and both
                // cases still post a message.
                List<FileInfo> albumFiles = ChatDao.queryLocalFilesByType(4);
                if (null != albumFiles && albumFiles.size() > 0) {
                    // contains on a List is a linear scan, so cost grows with files times uploaded
                    // paths.
                    List<String> uploadedLocalPaths = UploadedHisDBManager.getInstance().getLocalPaths(0, 0);
                    FileInfo fileInfo;
                    for (int i = 0; i < albumFiles.size(); i++) {
                        fileInfo = albumFiles.get(i);
                        // The size counts every file, not only uploaded ones, so the album label
                        // can exceed the clearable total.
                        albumSize += fileInfo.filesize;
                        if (null != uploadedLocalPaths && uploadedLocalPaths.contains(fileInfo.localpath)) {
                            //选中云相册的所有文件
                            fileInfo.isSuccess = true;
                            fileInfo.isCheck = true;
                        }
                    }
                }
                //设置ui云相册的文件和空间
                Message.obtain(messageHandler, 1281, 0, 0, albumFiles)
                        .sendToTarget();
                //设置云相册总空间
                Message.obtain(messageHandler, 1281, 1, 0, albumSize)
                        .sendToTarget();
            }

            private void loadWxFiles() {
                long wxSize = 0;
                List<FileInfo> wxFiles = ChatDao.queryMediaFiles(0);
                // The current uid and main sn scope the uploaded-file query to this session.
                SessionManager mSessionManager = SessionManager.getInstance();
                long mUid = mSessionManager.getUid();
                String mMainSn = mSessionManager.getMainSn();


                //查询上传到云平台的文件列表
                if (null != wxFiles && wxFiles.size() > 0) {
                    //查询云平台已经上传的文件
                    List<String> uploadedFileIds = ChatDao.queryUploadedFileIdsPage(mUid,mMainSn,0,0);
                    FileInfo fileInfo;
                    for (int i = 0; i < wxFiles.size(); i++) {
                        fileInfo = wxFiles.get(i);
                        wxSize +=fileInfo.filesize;
                        // wx files are matched by fileid, while album files are matched by
                        // localpath.
                        if(null!=uploadedFileIds&&uploadedFileIds.contains(fileInfo.fileid)){
                            fileInfo.isCheck=true;
                            fileInfo.isSuccess = true;
                        }
                    }
                }
                // These are posted after both album messages, so the handler sees arg1 2 and 3
                // last.
                Message.obtain(messageHandler, 1281, 2, 0, wxFiles)
                        .sendToTarget();
                Message.obtain(messageHandler, 1281, 3, 0, wxSize)
                        .sendToTarget();
            }
        });
    }

}
