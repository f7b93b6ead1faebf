/*
 * Binds a list of chat messages to five row layouts: a member notice, sent text, received text, a
 * single file or folder, and a grid of image and video tiles. getItemViewType picks the layout
 * from the message type and its file list, and getView sends each row to the matching builder.
 * Each builder reuses the recycled row's holder, stores it in mHolderMap under the row's position,
 * and fills it from the ChatMsgBean. updateUploadItem later finds a file or media holder by
 * position and redraws only its upload progress. setUploadProgress changes the progress bean it is
 * given as it counts finished uploads.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.ChatMsgBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.ShareUploadProgressBean;
import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.imgload.LoadingListener;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.GroupMessageUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.views.ViewChatFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatMsgAdapter extends MbkBaseAdapter<ChatMsgBean> {
    /**
     * Shared click listener for avatars, file containers and media tiles. Each clicked view
     * carries its ChatMsgBean under the R.id.obj tag so the listener can tell which message was
     * tapped.
     */
    private View.OnClickListener mListener;

    /**
     * Position to view-holder map, written on every bind. A recycled file row is moved from its old
     * position to its new one; other recycled rows keep their old positions too, so more than one
     * key can point to one of their holders.
     */
    private Map<Integer, Object> mHolderMap;
    /**
     * Half the screen width and a quarter of the screen height in pixels, rounded, as set by init.
     */
    private int maxWidth;
    private int maxHeight;
    private static final String TAG = "ChatMsgAdapter";

    /**
     * Builds the holder map before init so it exists before any row is bound. The data list and
     * context are passed on to the base adapter.
     */
    public ChatMsgAdapter(Context context, List<ChatMsgBean> datas, View.OnClickListener listener) {
        super(context, datas);
        mHolderMap = new HashMap<>();
        this.mListener = listener;
        init();
    }

    private void init() {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, a
        // 1920-pixel-high screen gives 1920 / 4 + 0.5 = 480.5, which becomes 480.
        DisplayMetrics metrics = DensityUtils.getDisplayMetrics(mContext);
        maxHeight = (int) (metrics.heightPixels * 1f / 4 + 0.5f);
        maxWidth = (int) (metrics.widthPixels * 1f / 2 + 0.5f);
    }

    /**
     * 所有类型数量
     *
     * @return
     */
    @Override
    public int getViewTypeCount() {
        // Must cover every type getItemViewType returns for a built row, 0 through 4, because
        // ListView keeps one recycle pool per type in that range.
        return 5;
    }

    /**
     * 根据position获取对应的item的类型
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // A position past the end of the data returns -1, which ListView treats as an ignored type
        // and never recycles.
        if (mDatas != null && mDatas.size() > position) {
            int type = -1;
            ChatMsgBean bean = mDatas.get(position);
            switch (bean.msg_type) {
                case NEWEST_MEMBER://新成员,提示性信息
                    type = 0;
                    break;
                case SEND_TEXT_MESSAGE://发送的文字
                    type = 1;
                    break;
                case TEXT_MESSAGE://接受的文字
                    type = 2;
                    break;
                // Sent and received shares use the same layouts; getMediaFileView and
                // getFolderView mirror them later by layout direction.
                case SEND_SHARE_FILE:
                case SHARE_FILE://接收的文件
                    // The grid layout (type 4) is chosen only when there are at least two files
                    // and every checked file is an image or a video. A null list or a single file
                    // always goes to the file layout (type 3).
                    if (bean.fileList != null&&bean.fileList.size()>1) {
                        boolean noFolder=true;
                        for (int i=0;i<bean.fileList.size();i++){
                            // Only the first eight files, indices 0 to 7, are checked. A list
                            // whose ninth or later file is a document still gets type 4 if the
                            // first eight are all media.
                            if(i>7)break;
                            FileInfo info=bean.fileList.get(i);
                            if(!FileUtils.isImageOrVideoType(info.mediatype)){
                                noFolder=false;
                                break;
                            }
                        }
                        if(noFolder){
                            type=4;
                        }else{
                            type=3;
                        }
                    } else {
                        type = 3;
                    }
                    break;
                default:
                    // Other message types take the base adapter's type. getView builds nothing for
                    // those, so they must map to a type getView handles.
                    type = super.getItemViewType(position);
                    break;
            }
            return type;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each builder depends on getItemViewType to give it a recycled view of its own layout,
        // because it casts the tag to its holder class without checking.
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                convertView = getNewMemberView(position, convertView, parent);
                break;
            case 1:
                convertView = getTextSendView(position, convertView, parent);
                break;
            case 2:
                convertView = getTextView(position, convertView, parent);
                break;
            case 3:
                convertView = getFolderView(position, convertView, parent);
                break;
            case 4:
                convertView = getMediaFileView(position, convertView, parent);
                break;
            // Any other type returns convertView exactly as passed, which may be null.
            default:
                break;
        }
        return convertView;
    }

    //全部是图片和视频的文件
    private View getMediaFileView(int position, View convertView, ViewGroup parent) {
        // Builds the grid row. It is reached only as type 4, so fileList is non-null and has more
        // than one entry when it is read below.
        MediaFileViewHolder holder = null;
        if (convertView == null) {
            holder = new MediaFileViewHolder();
            convertView = View.inflate(mContext, R.layout.item_chat_media_file, null);
            holder.tvTime = (TextView) convertView.findViewById(R.id.chat_media_file_tv_time);
            holder.ll = (LinearLayout) convertView.findViewById(R.id.chat_media_file_ll);
            holder.ivHead = (ImageView) convertView.findViewById(R.id.chat_file_iv_head);
            holder.viewLoading = convertView.findViewById(R.id.chat_media_file_view_loading);
            holder.viewError = convertView.findViewById(R.id.chat_media_file_view_error);
            holder.llLine1 = (LinearLayout) convertView.findViewById(R.id.chat_media_file_ll_line1);
            holder.llLine2 = (LinearLayout) convertView.findViewById(R.id.chat_media_file_ll_line2);

            holder.viewRootProgress = convertView.findViewById(R.id.chat_media_file_rl_progress);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chat_media_file_progressbar);
            holder.tvProgress = (TextView) convertView.findViewById(R.id.chat_media_file_tv_progress);

            // The avatar listener is set once, when the row is inflated. Recycled rows keep it and
            // only their tag bean changes.
            holder.ivHead.setOnClickListener(mListener);
            convertView.setTag(holder);
        } else {
            holder = (MediaFileViewHolder) convertView.getTag();
        }
        // Drops one map entry that still points to this recycled holder, then files it under the
        // new position. This way updateUploadItem does not reach it through the row it showed
        // before.
        mHolderMap.values().remove(convertView.getTag());
        mHolderMap.put(position, convertView.getTag());
        ChatMsgBean bean = mDatas.get(position);
        // The bean is retagged on every bind because recycled avatars would otherwise still carry
        // the earlier message.
        holder.ivHead.setTag(R.id.obj, bean);
        if (bean.mUserDetailBean != null) {
            ImageLoader2.getInstance().loadHeadIcon(mContext, bean.mUserDetailBean.faceurl, holder.ivHead);
        }
        // Sent shares are drawn right to left, so the avatar and grid swap sides without a
        // separate layout.
        if (bean.msg_type == MessageType.SEND_SHARE_FILE) {
            holder.ll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            holder.ll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        int size = bean.fileList.size();
        // Tiles are rebuilt on every bind. Clearing both lines stops tiles from an earlier message
        // staying in a recycled row.
        holder.llLine1.removeAllViews();
        holder.llLine2.removeAllViews();

        int wh = DensityUtils.dp2px(75);//图片高宽
        int margin = DensityUtils.dp2px(3);//间距
        LinearLayout.LayoutParams params = null;

        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) holder.llLine1.getLayoutParams();
        // With fewer than four files only the first line is used. It gets a 6 dp bottom margin,
        // and the second line is removed from layout. With four or more files both lines show and
        // the first has no bottom margin.
        if (size < 4) {
            rlParams.bottomMargin = DensityUtils.dp2px(6);
            holder.llLine2.setVisibility(View.GONE);
        } else {
            rlParams.bottomMargin = DensityUtils.dp2px(0);
            holder.llLine2.setVisibility(View.VISIBLE);
        }
        holder.llLine1.setLayoutParams(rlParams);

        //添加文件 每行最多3个 最多6个
        for (int i = 0; i < size; i++) {
            FileInfo fileInfo = bean.fileList.get(i);
            ViewChatFile file = new ViewChatFile(mContext);
            // Every tile is a 75 dp square. The params object stays attached to the tile after
            // addView, so setting the start margin afterwards still takes effect.
            params = new LinearLayout.LayoutParams(wh, wh);
            // Files 0 to 2 go on the first line and 3 to 5 on the second, and every tile after the
            // first on a line gets a 3 dp start gap. Indices 6 and up match no case and are never
            // added, so a message with seven files shows six tiles.
            switch (i) {
                case 0:
                case 1:
                case 2:
                    holder.llLine1.addView(file, params);
                    if (i == 1 || i == 2) {
                        params.setMarginStart(margin);
                    }
                    file.bindData(fileInfo, bean, mThumbLevel, mListener, false);
                    break;
                case 3:
                case 4:
                case 5:
                    holder.llLine2.addView(file, params);
                    if (i == 4 || i == 5) {
                        params.setMarginStart(margin);
                    }
                    // The last argument is true only for the sixth tile, and only when there are
                    // more than six files. With exactly six files it is false.
                    file.bindData(fileInfo, bean, mThumbLevel, mListener, i == 5 && size > 6);
                    break;
            }

        }

        // Status, time and progress are set after the tiles, on the views kept in the holder.
        setMsgStatus(holder.viewLoading, holder.viewError, bean.msg_status);
        setMsgTime(bean, holder.tvTime);
        setUploadProgress(bean.mProgressBean, holder.viewRootProgress, holder.progressBar, holder.tvProgress);

        return convertView;
    }

    /**
     * Shows or hides the upload bar for a message and fills in its speed or error text. The bar is
     * hidden when there is no bean, when totalSize is zero, or when calcUploadedSize has reached
     * totalSize. The zero check also keeps the percentage in the finally block from dividing by
     * zero.
     */
    private void setUploadProgress(ShareUploadProgressBean bean, View view, ProgressBar progressBar, TextView tv) {
        if (bean==null||bean.totalSize==0 || bean.calcUploadedSize >= bean.totalSize) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            try {
                // An empty or missing list clears the text and returns. The finally block still
                // runs, so the bar keeps the last computed percentage.
                if (bean.mUploadingList == null || bean.mUploadingList.size() == 0) {
                    tv.setText("");
                    return;
                }
                //删除已经上传完成的
                Iterator<Entity3160> iterator = bean.mUploadingList.iterator();
                while (iterator.hasNext()) {
                    Entity3160 entity3160 = iterator.next();
                    if (entity3160.uploadStatus == 4) {//已经传完的
                        bean.uploadedSize += entity3160.filesize;
                        bean.calcUploadedSize = bean.uploadedSize;
                        iterator.remove();
                    }
                }
                Entity3160 uploadingEntity = null;
                // The first entry whose status is not 0 counts as the active upload. If every
                // remaining entry has status 0, the text shows the waiting message.
                for (int i = 0; i < bean.mUploadingList.size(); i++) {
                    Entity3160 entity3160 = bean.mUploadingList.get(i);
                    if (entity3160.uploadStatus != 0) {
                        uploadingEntity = entity3160;
                        break;
                    }
                }
                if (uploadingEntity == null) {
                    tv.setText(mContext.getString(R.string.wait_upload));
                    return;
                }
                // Progress is the bytes from finished files plus the active file's bytes so far.
                // For example, uploadedSize 50 with uploadsize 30 gives 80, and with totalSize 200
                // the finally block sets 80 / 200 * 100 + 0.5, which is 40 percent.
                bean.calcUploadedSize = bean.uploadedSize + uploadingEntity.uploadsize;
                if (uploadingEntity.code == 0) {//正常的
                    // A zero error code shows the transfer rate with one decimal place and a
                    // per-second suffix, or nothing when no rate has been reported.
                    if (uploadingEntity.bank_width > 0) {
                        FileUtils.setTextSafe(tv, FileUtils.formatFileSizeDigits(uploadingEntity.bank_width, 1) + "/S");
                    } else {
                        tv.setText("");
                    }
                } else {//出现错误
                    // A non-zero code replaces the rate with the message FileUtils maps that code
                    // to.
                    String text = FileUtils.getErrorMessage(mContext, uploadingEntity.code);
                    FileUtils.setTextSafe(tv, text);
                }

            } catch (Exception e) {
                // Errors are printed and swallowed so one bad entry does not break list binding.
                // The bar is still updated in finally.
                e.printStackTrace();
            }finally {
                // Runs on every path past the visibility check, including both early returns. The
                // result is rounded to the nearest whole percent.
                int percent = (int) (bean.calcUploadedSize * 1f / bean.totalSize * 100 + 0.5f);
                progressBar.setProgress(percent);
            }

        }
    }

    /**
     * 普通文件
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    private View getFolderView(int position, View convertView, ViewGroup parent) {
        // Builds the file row for one shared file or for several. With several files it shows a
        // folder icon and the first name with a multi-file suffix.
        FileViewHolder holder = null;
        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = View.inflate(mContext, R.layout.item_chat_folder, null);

            holder.tvTime = (TextView) convertView.findViewById(R.id.item_chat_folder_tv_time);
            holder.ivVideo = (ImageView) convertView.findViewById(R.id.item_chat_folder_iv_video);
            holder.ll = (LinearLayout) convertView.findViewById(R.id.item_chat_folder_ll);
            holder.viewContainer = convertView.findViewById(R.id.item_chat_folder_ll_container);
            holder.tvText = (TextView) convertView.findViewById(R.id.item_chat_folder_tv_content);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_chat_folder_iv_icon);

            holder.ivFolder = (ImageView) convertView.findViewById(R.id.item_chat_folder_iv_folder);
            holder.ivFile = (ImageView) convertView.findViewById(R.id.item_chat_folder_iv_file);
            holder.viewLoading = convertView.findViewById(R.id.item_chat_folder_loading);
            holder.viewError = convertView.findViewById(R.id.item_chat_folder_view_error);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.item_chat_folder_tv_videotime);

            holder.viewRootProgress = convertView.findViewById(R.id.item_chat_folder_rl_progress);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_chat_folder_progressbar);
            holder.tvProgress = (TextView) convertView.findViewById(R.id.item_chat_folder_tv_progress);


            // The container and avatar share the one listener. Both get the bean tag below, so the
            // listener can tell which message was clicked.
            holder.viewContainer.setOnClickListener(mListener);
            holder.ivIcon.setOnClickListener(mListener);

            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        // Same holder re-registration as in the grid row, so progress updates reach this row only
        // at its current position.
        mHolderMap.values().remove(convertView.getTag());
        mHolderMap.put(position, convertView.getTag());
        ChatMsgBean bean = mDatas.get(position);
        holder.viewContainer.setTag(R.id.obj, bean);
        holder.ivIcon.setTag(R.id.obj, bean);
        if (bean.mUserDetailBean != null) {
            ImageLoader2.getInstance().loadHeadIcon(mContext, bean.mUserDetailBean.faceurl, holder.ivIcon);
        }
        if (bean.msg_type == MessageType.SEND_SHARE_FILE) {
            holder.ll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            holder.ll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // The file image's tag and the video marker are reset here, because a recycled row may
        // have shown a video before.
        holder.ivFile.setTag(R.id.obj, null);
        holder.ivVideo.setVisibility(View.GONE);
        // With no files every content view is hidden, leaving only the avatar, time and status.
        if (bean.fileList == null || bean.fileList.size() == 0) {
            holder.ivFolder.setVisibility(View.GONE);
            holder.ivFile.setVisibility(View.GONE);
            holder.viewLoading.setVisibility(View.GONE);
            holder.viewError.setVisibility(View.GONE);
            holder.tvText.setVisibility(View.GONE);
            holder.tvVideoTime.setVisibility(View.GONE);

        } else if (bean.fileList.size() == 1) {
            // The loading and error views set in these branches are overwritten by setMsgStatus
            // near the end of the method, whatever happens here.
            holder.viewLoading.setVisibility(View.GONE);
            holder.viewError.setVisibility(View.GONE);
            holder.tvText.setVisibility(View.VISIBLE);
            holder.ivFolder.setVisibility(View.GONE);
            holder.ivFile.setVisibility(View.VISIBLE);
            holder.tvVideoTime.setVisibility(View.GONE);

            ImageLoader2 imageLoader = ImageLoader2.getInstance();
            FileInfo info = bean.fileList.get(0);
            String displayName = info.filename;
            // Media type 0 shows the plain folder icon. Types 1 and 3 load a thumbnail, and every
            // other type loads a static icon chosen by type, with folder_other for unknown values.
            switch (info.mediatype) {
                case 0:
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.list_folder_icon);
                    break;
                case 1://图片
                {
                    // The thumbnail area is first sized from the stored width and height. The
                    // listener resizes it again once the real image dimensions arrive.
                    setImageParams(info.width, info.height, holder.viewContainer, holder.ivFile);
                    holder.tvText.setVisibility(View.GONE);
                    MyMbkLoadListener listener = new MyMbkLoadListener(holder.ivFile, holder.viewContainer);
                    imageLoader.loadFileInfo(mContext, info, holder.ivFile,
                            listener, R.drawable.shape_filethumb_itembkg, true,
                            R.drawable.folder_img, mThumbLevel, listener);
                }
                break;
                case 2:// 音乐
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.folder_audio);
                    break;
                case 3://视频
                {
                    // The video marker and duration are shown only here. Every other branch leaves
                    // them hidden, as reset above.
                    holder.ivVideo.setVisibility(View.VISIBLE);
                    setImageParams(info.width, info.height, holder.viewContainer, holder.ivFile);
                    holder.tvText.setVisibility(View.GONE);
                    holder.tvVideoTime.setVisibility(View.VISIBLE);
                    holder.tvVideoTime.setText(TimeStringUtils.formatDuration(info.duration));
                    MyMbkLoadListener listener = new MyMbkLoadListener(holder.ivFile, holder.viewContainer);
                    imageLoader.loadFileInfo(mContext, info, holder.ivFile,
                            listener, R.drawable.shape_filethumb_itembkg, true,
                            R.drawable.folder_video, mThumbLevel, listener);
                    break;
                }
                case 6:// 压缩包
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.folder_rar);
                    break;
                case 7:// word
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.folder_word);
                    break;
                case 8:// excel
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.folder_excel);
                    break;
                case 9:// ppt
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.folder_ppt);
                    break;
                case 10:// pdf
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.folder_pdf);
                    break;
                case 11:// text
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.folder_txt);
                    break;
                default:
                    setFolderIcon(holder.viewContainer, holder.ivFolder, holder.ivFile, imageLoader, R.drawable.folder_other);
                    break;
            }
            // The name is set even for images and videos, whose text view was hidden just above,
            // so the text stays right if the view is shown again.
            FileUtils.setTextSafe(holder.tvText, displayName);
        } else {
            FileInfo info = bean.fileList.get(0);
            holder.viewLoading.setVisibility(View.GONE);
            holder.viewError.setVisibility(View.GONE);
            holder.tvText.setVisibility(View.VISIBLE);
            holder.ivFolder.setVisibility(View.VISIBLE);
            holder.ivFolder.setImageResource(R.drawable.list_folder_icon);
            holder.ivFile.setVisibility(View.GONE);
            holder.tvVideoTime.setVisibility(View.GONE);

            // -2 is WRAP_CONTENT. It undoes any fixed thumbnail size a recycled row kept from an
            // earlier image or video.
            ViewGroup.LayoutParams vgParams = holder.viewContainer.getLayoutParams();
            vgParams.width = -2;
            vgParams.height = -2;
            holder.viewContainer.setLayoutParams(vgParams);

            // The first file's name is joined directly to the multi-file suffix string, with no
            // separator.
            String displayName = String.format("%s%s", info.filename, mContext.getString(R.string.rank_multi_file));
            FileUtils.setTextSafe(holder.tvText, displayName);
        }
        setMsgStatus(holder.viewLoading, holder.viewError, bean.msg_status);
        setMsgTime(bean, holder.tvTime);
        setUploadProgress(bean.mProgressBean, holder.viewRootProgress, holder.progressBar, holder.tvProgress);
        return convertView;
    }

    /**
     * Switches the row to icon mode: it shows the folder image, hides the thumbnail, and resets
     * the container to WRAP_CONTENT so an earlier thumbnail size does not stretch the icon.
     */
    private void setFolderIcon(View viewContainer, ImageView ivFolder, ImageView ivFile, ImageLoader2 imageLoader, int resId) {
        ivFolder.setVisibility(View.VISIBLE);
        ivFile.setVisibility(View.GONE);
        ViewGroup.LayoutParams vgParams = viewContainer.getLayoutParams();
        vgParams.width = -2;
        vgParams.height = -2;
        viewContainer.setLayoutParams(vgParams);
        imageLoader.loadResourceId(mContext, ivFolder, resId);
    }


    //文字类型--接收的消息
    private View getTextView(int position, View convertView, ViewGroup parent) {
        // Received text rows have no status views, so only the content, avatar and time are bound.
        TextViewHolder holder = null;
        if (convertView == null) {
            holder = new TextViewHolder();
            convertView = View.inflate(mContext, R.layout.item_chat_text, null);
            holder.tvText = (TextView) convertView.findViewById(R.id.item_chat_text_tv_content);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_chat_text_iv_icon);
            holder.tvTime = (TextView) convertView.findViewById(R.id.item_chat_text_tv_time);
            holder.ivIcon.setOnClickListener(mListener);
            convertView.setTag(holder);
        } else {
            holder = (TextViewHolder) convertView.getTag();
        }
        // Unlike file rows, text rows do not remove their holder's earlier entry first, so one
        // text holder can sit under several positions. updateUploadItem ignores these holders.
        mHolderMap.put(position, convertView.getTag());
        ChatMsgBean bean = mDatas.get(position);
        holder.ivIcon.setTag(R.id.obj, bean);
        FileUtils.setTextSafe(holder.tvText, bean.msg_content);
        if (bean.mUserDetailBean != null) {
            ImageLoader2.getInstance().loadHeadIcon(mContext, bean.mUserDetailBean.faceurl, holder.ivIcon);
        }
        setMsgTime(bean, holder.tvTime);
        return convertView;
    }

    //文字类型--自己发送的消息
    private View getTextSendView(int position, View convertView, ViewGroup parent) {
        // Sent text rows add the loading and error views that track the message's send status.
        TextSendViewHolder holder = null;
        if (convertView == null) {
            holder = new TextSendViewHolder();
            convertView = View.inflate(mContext, R.layout.item_chat_text_send, null);
            holder.tvText = (TextView) convertView.findViewById(R.id.item_chat_text_send_tv_content);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_chat_text_send_iv_icon);
            holder.viewLoading = convertView.findViewById(R.id.item_chat_text_send_progressbar);
            holder.viewError = convertView.findViewById(R.id.item_chat_text_send_view_error);
            holder.tvTime = (TextView) convertView.findViewById(R.id.item_chat_text_send_tv_time);
            holder.ivIcon.setOnClickListener(mListener);
            convertView.setTag(holder);
        } else {
            holder = (TextSendViewHolder) convertView.getTag();
        }
        mHolderMap.put(position, convertView.getTag());
        ChatMsgBean bean = mDatas.get(position);
        FileUtils.setTextSafe(holder.tvText, bean.msg_content);
        holder.ivIcon.setTag(R.id.obj, bean);
        if (bean.mUserDetailBean != null) {
            ImageLoader2.getInstance().loadHeadIcon(mContext, bean.mUserDetailBean.faceurl, holder.ivIcon);
        }

        Logger.debug(TAG, "当前的状态为:" + bean.msg_status);
        setMsgStatus(holder.viewLoading, holder.viewError, bean.msg_status);
        setMsgTime(bean, holder.tvTime);

        return convertView;
    }


    /**
     * Status 1 shows the spinner and status 3 shows the error mark. Any other value hides both,
     * but leaves the error view INVISIBLE, so its space is kept and the bubble does not shift.
     */
    private void setMsgStatus(View viewLoading, View viewError, int status) {
        switch (status) {
            case 1://发送中
                viewLoading.setVisibility(View.VISIBLE);
                viewError.setVisibility(View.GONE);
                break;
            case 3://发送失败
                viewLoading.setVisibility(View.GONE);
                viewError.setVisibility(View.VISIBLE);
                break;
            default:
                viewLoading.setVisibility(View.GONE);
                viewError.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * 消息时间
     *
     * @param bean
     * @param tvTime
     */
    private void setMsgTime(ChatMsgBean bean, TextView tvTime) {
        // An empty or null showTime removes the time label from layout entirely, so only messages
        // that carry a time show one.
        if (TextUtils.isEmpty(bean.showTime)) {
            tvTime.setVisibility(View.GONE);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            FileUtils.setTextSafe(tvTime, bean.showTime);
        }
    }

    //新成员加入的或者退出的
    private View getNewMemberView(int position, View convertView, ViewGroup parent) {
        // Builds the notice row for member changes.
        InfoViewHolder holder = null;
        if (convertView == null) {
            holder = new InfoViewHolder();
            convertView = View.inflate(mContext, R.layout.item_chat_info, null);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.chat_info_tv);
            holder.tvTime = (TextView) convertView.findViewById(R.id.chat_info_tv_time);
            convertView.setTag(holder);
        } else {
            holder = (InfoViewHolder) convertView.getTag();
        }
        ChatMsgBean bean = mDatas.get(position);
        mHolderMap.put(position, convertView.getTag());
        // Only member-change messages get notice text, built for the current user's id. Any other
        // message clears the label, so a recycled row does not show stale text.
        if (bean.msg_type == MessageType.NEWEST_MEMBER) {
            String content = GroupMessageUtils.buildMessageText(mContext, SessionManager.getInstance().getUid(), bean.msg_type, bean.msg_content, 0L);
            FileUtils.setTextSafe(holder.tvInfo, content);
        } else {
            holder.tvInfo.setText("");
        }
        setMsgTime(bean, holder.tvTime);

        return convertView;
    }

    /**
     * Picks a display size from the width-to-height ratio and applies the same width and height to
     * every view given. Zero in either dimension falls back to a 100 dp square. The ratio is
     * computed before that check, but the check comes first, so a division by zero is never used.
     */
    private void setImageParams(int width, int height, View... views) {
        //根据宽高比计算显示尺寸
        float newWidth = 0;
        float newHeight = 0;
        float scaleRate = 1f * width / height;
        if (width == 0 || height == 0) {
            newWidth = DensityUtils.dp2px(100);
            newHeight = newWidth;
        } else if (scaleRate < 0.4) {
            newWidth = DensityUtils.dp2px(68);
            newHeight = DensityUtils.dp2px(170);
        } else if (scaleRate >= 0.4 && scaleRate <= 0.5) {
            newWidth = DensityUtils.dp2px(68);
            newHeight = newWidth / scaleRate;
        } else if (scaleRate > 0.5 && scaleRate < 1f) {
            newWidth = DensityUtils.dp2px(135) * scaleRate;
            newHeight = DensityUtils.dp2px(135);
        } else if (scaleRate >= 1f && scaleRate < 2) {
            newHeight = DensityUtils.dp2px(135) * (1 / scaleRate);
            newWidth = DensityUtils.dp2px(135);
        } else if (scaleRate >= 2 && scaleRate < 2.5) {
            newHeight = DensityUtils.dp2px(135);
            newWidth = newHeight / (1 / scaleRate);
        } else if (scaleRate >= 2.5) {
            newWidth = DensityUtils.dp2px(170);
            newHeight = DensityUtils.dp2px(135);
        }

        for (int i = 0; i < views.length; i++) {
            ViewGroup.LayoutParams params = views[i].getLayoutParams();
            // The float sizes are cut down to whole pixels, not rounded.
            params.width = (int) newWidth;
            params.height = (int) newHeight;
            views[i].setLayoutParams(params);
        }
    }

    /**
     * 更新上传的进度
     *
     * @param position
     * @param bean
     */
    public void updateUploadItem(int position, ShareUploadProgressBean bean) {
        // Updates the upload bar of the row last bound at this position, without rebinding the
        // whole list. The caller must pass the progress bean of the message at that position. Only
        // file and grid holders have a progress bar, so any other holder found here is skipped.
        for (Map.Entry<Integer, Object> entry : mHolderMap.entrySet()) {
            // The int position is compared with the unboxed key, so keys are matched by value.
            if (position != entry.getKey()) {
                continue;
            }
            Object tag = entry.getValue();
            if (tag instanceof FileViewHolder) {
                Logger.debug(TAG, "更新fileItemview");
                FileViewHolder holder = (FileViewHolder) tag;
                setUploadProgress(bean, holder.viewRootProgress, holder.progressBar, holder.tvProgress);
            } else if (tag instanceof MediaFileViewHolder) {
                Logger.debug(TAG, "更新mediaItemView");
                MediaFileViewHolder holder = (MediaFileViewHolder) tag;
                setUploadProgress(bean, holder.viewRootProgress, holder.progressBar, holder.tvProgress);
            }

        }


    }

    /**
     * Holds the views of one file row. It is built once when the row is inflated and reused
     * through the row's tag.
     */
    private class FileViewHolder {
        public TextView tvTime;
        public ImageView ivVideo;
        public LinearLayout ll;
        public View viewContainer;
        public TextView tvText;
        public ImageView ivIcon;

        public ImageView ivFolder;
        public ImageView ivFile;
        public View viewLoading;
        public View viewError;
        public TextView tvVideoTime;

        public View viewRootProgress;
        public ProgressBar progressBar;
        public TextView tvProgress;
    }

    /**
     * Holds the views of a received text row.
     */
    private class TextViewHolder {
        public TextView tvText;
        public TextView tvTime;
        public ImageView ivIcon;
    }

    /**
     * Holds the views of a sent text row, including its send-status views.
     */
    private class TextSendViewHolder {
        public TextView tvText;
        public ImageView ivIcon;
        public TextView tvTime;
        public View viewLoading;
        public View viewError;
    }

    /**
     * Holds the views of a member-change notice row.
     */
    private class InfoViewHolder {
        public TextView tvInfo;
        public TextView tvTime;
    }

    /**
     * Holds the views of a grid row. The two line layouts are cleared and refilled with tiles on
     * every bind.
     */
    private class MediaFileViewHolder {
        public TextView tvTime;
        public LinearLayout ll;
        public ImageView ivHead;
        public LinearLayout llLine1;
        public LinearLayout llLine2;
        public View viewLoading;
        public View viewError;

        public View viewRootProgress;
        public ProgressBar progressBar;
        public TextView tvProgress;
    }

    /**
     * Resizes a thumbnail's views to the loaded image's real proportions. It implements both the
     * app's loader callback and Glide's request listener, so either loading path can report the
     * size. mViews[0] is always the image view in this adapter.
     */
    private class MyMbkLoadListener implements RequestListener<Drawable>, LoadingListener {
        /**
         * The views to resize together: the thumbnail and its container.
         */
        private View[] mViews;

        public MyMbkLoadListener(View... views) {
            this.mViews = views;
        }

        /**
         * 加载完成
         *
         * @param imageUri
         * @param view
         * @param loadedImage
         * @return
         */
        @Override
        public Bitmap onLoadingComplete(String imageUri, ImageView view, final Bitmap loadedImage) {
            // Resizing is posted to the first view's message queue, so the layout change runs on
            // the UI thread after the callback returns.
            mViews[0].post(new Runnable() {
                @Override
                public void run() {
                    setImageParams(loadedImage.getWidth(), loadedImage.getHeight(), mViews);
                }
            });

            // Returns null, handing back no replacement bitmap.
            return null;
        }

        /**
         * 加载取消
         *
         * @param imageUri
         * @param view
         */
        @Override
        public void onLoadingCancelled(String imageUri, ImageView view) {
        }

        /**
         * 加载失败
         *
         * @param imageUri
         * @param view
         * @param failReason
         */
        @Override
        public void onLoadingFailed(String imageUri, ImageView view, int failReason) {
        }

        /**
         * 开始加载
         */
        @Override
        public void onLoadingStart() {
        }

        /**
         * 加载资源成功
         *
         * @param resource
         * @param model
         * @param target
         * @param dataSource
         * @param isFirstResource
         * @return
         */
        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Uses the drawable's own size. Returning false lets Glide go on to set the drawable
            // on its target as usual.
            setImageParams(resource.getIntrinsicWidth(), resource.getIntrinsicHeight(), mViews);
            return false;
        }

        /**
         * 加载资源失败
         *
         * @param e
         * @param model
         * @param target
         * @param isFirstResource
         * @return
         */
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Returning false leaves error handling to Glide. The area keeps the size set from the
            // stored dimensions.
            return false;
        }
    }
}
