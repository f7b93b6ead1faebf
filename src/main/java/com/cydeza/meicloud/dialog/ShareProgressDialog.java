/*
 * Starts a ShareProcessTask on a new thread for the chosen FileInfo list as soon as the object is
 * constructed. The messages that task posts to this object's Handler drive a progress dialog and
 * then the share UI. Message 1368 opens the progress dialog, 889 carries a running byte count as a
 * Long, and 1369 carries toast text. Message 1352 carries the resulting List<File>; it closes the
 * dialog and starts sharing, sending one type-1 file to SharePhotoDialog, any other single file to
 * an ACTION_SEND chooser, and several files to an ACTION_SEND_MULTIPLE chooser. The background
 * button only hides the dialog, while cancel also calls setRunning(false) on the task.
 */
package com.cydeza.meicloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.task.ShareProcessTask;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareProgressDialog implements View.OnClickListener{
    /**
     * 共享的文件的总大小
     */
    private long totalSize;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 进度条
     */
    private ProgressBar progressBar;
    /**
     * 进度条的Dialog
     */
    private Dialog dialog;
    /**
     * 即将分享的文件列表
     */
    private List<FileInfo> files;
    /**
     * 控制后台分享
     */
    private TextView backgoundButton;
    /**
     * 取消分享
     */
    private TextView cancelButton;
    private String TAG="ShareOtherDialog";
    /**
     * 下载进度的文本
     */
    private TextView progressText;
    /**
     * 分享任务
     */
    private ShareProcessTask shareTask;

    /**
     * 接收分享任务的进度、开始、错误和完成消息
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created without a Looper argument, so these cases run on the thread
            // that constructed this object, which must have a Looper.
            switch (msg.what){
                case 889:
                    try {
                        // Progress is applied only after show() has set the views and totalSize;
                        // earlier 889 messages are dropped. The percentage is rounded: 512 of 1024
                        // bytes gives 0.5*100+0.5 = 50.5, cast to 50, and 767 of 1024 gives
                        // 74.9+0.5 = 75.4, cast to 75.
                        if (progressBar != null && progressText != null) {
                            Long size=(Long)msg.obj;
                            Logger.debug(TAG,"接收到的进度为:"+size);
                            int progress=(int)(((size*1.0f/totalSize)*100)+0.5f);
                            progressBar.setProgress(progress);
                            progressText.setText(String.format(context.getString(R.string.downloadtext), FileUtils.formatFileSizeDigits(size, 2)));
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    break;
                case 1368:
                    //如果已经有了Dialog 说明用户已经点击了后台
                    if (dialog==null){
                        ShareProgressDialog.this.show();
                    }
                    break;
                case 1369:
                    ToastUtil.showText(context,(String)msg.obj);
                    break;
                case 1352:
                    // The progress dialog closes before any share UI opens.
                    dismissDialog();
                    List<File> paths=(List<File>)msg.obj;
                    // An empty list closes the dialog and shares nothing.
                    if (paths.size()==1){
                        File file=paths.get(0);
                        int fileType = FileTypes.getFileType(file.getName());
                        if (fileType==1){//如果是图片
                            SharePhotoDialog dialog = new SharePhotoDialog(context,file);
                            dialog.show();
                        }else{
                            shareSingle(file);
                        }
                    }else if (paths.size()>1){
                        shareMultiple(paths);
                    }
                    break;
            }
        }

    };


    /**
     * 最多分享500个文件
     */
    private int maxCount=500;

    /**
     * Because the task starts here, messages can arrive before anyone calls show(); message 1368
     * is what normally opens the dialog.
     */
    public ShareProgressDialog(Context context,List<FileInfo> files) {
        this.context=context;
        this.files=files;
        startShare();
    }
    /**
     * 开始分享文件
     */
    private void startShare(){
        // A null, empty or over-limit list starts no task, so no dialog ever appears; only the
        // over-limit case tells the user. For example, 501 files are refused and 500 are accepted.
        if (files==null||files.size()==0){
           return;
        }
        if (files.size()>maxCount){
            ToastUtil.showResId(context,R.string.share_error_maxnumber);
            return;
        }
        shareTask=new ShareProcessTask(files,handler,context);
        // The task runs on a plain thread; the cancel button's setRunning(false) is the only stop
        // signal this class sends.
        new Thread(shareTask).start();
    }

    /**
     * Each call builds a new Dialog and replaces the field. dismissDialog() never clears the
     * field, so after any show() a later 1368 message does not open the dialog again.
     */
    public void show(){
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup contaner = (ViewGroup) inflater.inflate(R.layout.dialog_share_process, null);
        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contaner);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        progressBar = (ProgressBar)contaner.findViewById(R.id.shareprocess_progressbar);
        progressText = (TextView) contaner.findViewById(R.id.dialog_share_tv_progress);
        backgoundButton= (TextView) contaner.findViewById(R.id.shareprocess_tv_background);
        cancelButton= (TextView) contaner.findViewById(R.id.shareprocess_tv_cacel);
        cancelButton.setOnClickListener(this);
        backgoundButton.setOnClickListener(this);
        // Computed after the progress views are set, so the first 889 message that gets past the
        // null check already has its total.
        totalSize=computeTotalSize();
    }

    /**
     * 移除掉显示的分享进度
     */
    private void dismissDialog(){
        if (dialog!=null){
            dialog.dismiss();
        }
    }

    /**
     * 计算需要分享的文件的总大小
     */
    private long computeTotalSize(){
        if (files==null){
            return 0;
        }
        long totalSize=0;
        for (int i = 0; i < files.size(); i++) {
            FileInfo f = files.get(i);
            totalSize+=f.filesize;
        }
        return totalSize;
    }
    /*-----------------下面的方法是文件分享之后启动系统菜单------------------------------------*/
    /*----开始-----------------------*/
    /*---多个文件分享-------------------*/
    private void shareMultiple(List<File> files){
        // Each File becomes a Uri through FileUtils.buildFileUri. The whole list goes under
        // EXTRA_STREAM with the wildcard type, because the files may be of different kinds.
        ArrayList<Uri> uris=new ArrayList<>();
        for (File f:files) {
            Uri fileUri = FileUtils.buildFileUri(context, f);
            uris.add(fileUri);
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent,getMultiShareTitle(files)));
    }
    /*---单个文件分享-------------------*/
    private void shareSingle(File f){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri fileUri = FileUtils.buildFileUri(context, f);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The MIME type comes from the file itself, and the chooser title from its type: 1 and 3
        // have their own titles, and every other type gets the generic one.
        shareIntent.setType(FileUtils.getMimeType(f));
        int fileType = FileTypes.getFileType(f.getName());
        context.startActivity(Intent.createChooser(shareIntent, getShareTitle(fileType)));
    }

    /**
     * 获取一次分享多个文件的标题
     */
    private String getMultiShareTitle(List<File> files){
        int photoCount=0;
        int videoCount=0;
        for (File file : files) {
            int fileType = FileTypes.getFileType(file.getName());
            switch (fileType){
                case 1:
                    photoCount++;
                    break;
                case 3:
                    videoCount++;
                    break;
            }
        }
        int size=files.size();
        // The photo title is used only when every file is type 1, and the video title only when
        // every file is type 3. A mix, such as 2 photos and 1 video, gives counts 2 and 1, neither
        // equal to 3, so the generic file title is used with 3.
        if (photoCount==size){
            return String.format(context.getString(R.string.multi_photo_share_to),size);
        }else if (videoCount==size){
            return String.format(context.getString(R.string.multi_video_share_to),size);
        }else{
            return String.format(context.getString(R.string.multi_file_share_to),size);
        }
    }
    /**
     * 获取文件分享的标题
     */
    private String getShareTitle(int fileType){
        switch (fileType){
            case 1:
                return context.getString(R.string.photo_share_to);
            case 3:
                return context.getString(R.string.video_share_to);
        }
        return context.getString(R.string.file_share_to);
    }
    /*---------------结束------------------*/

    @Override
    public void onClick(View v) {
        // Background only hides the dialog and leaves the task running, so its later 1352 message
        // still starts sharing. Cancel also stops the task.
        switch (v.getId()){
            //后台
            case R.id.shareprocess_tv_background:
                dismissDialog();
                break;
            //取消下载
            case R.id.shareprocess_tv_cacel:
               dismissDialog();
                // shareTask is null when startShare() returned early.
                if (shareTask!=null){
                    shareTask.setRunning(false);
                }
                break;
        }
    }
}
