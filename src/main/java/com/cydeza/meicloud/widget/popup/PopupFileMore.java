/*
 * Builds and shows a bottom-aligned dialog with a grid of actions for one or more selected files
 * or folders, choosing one of four item sets from the constructor's type argument. Each build
 * method stores the context, list and listener, inflates the layout, sets the title from the
 * selection and fills the grid through FileMoreAdapter. It then sizes the grid after its first
 * layout and sends an HDMI state query. Taps on the grid or on the cancel button dismiss the
 * dialog and are passed to the caller's listener, and the projection item also sends a projection
 * request from here. Replies come back through the handler, which updates SessionManager, shows
 * toasts or opens the video cast screen.
 */
package com.cydeza.meicloud.widget.popup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.meicast.VideoCastActviity;
import com.cydeza.meicloud.adapter.MbkBaseAdapter;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.WaitDialog;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.bmodel.Entity3101;
import com.cydeza.meicloud.protocol.bmodel.Entity3701;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.widget.dialog.AlertDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the cancel-button listener and the grid item listener, so every action tap goes
 * through onClick or onItemClick.
 */
public class PopupFileMore implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private Dialog dialog;
    private GridView gridView;
    private View contentView;
    private OnClickListener clickListener;
    private TextView titleView;
    /**
     * The selection the menu was built for. getView attaches this same list to every cell under
     * R.id.obj so that onItemClick can read it back.
     */
    private List<FileInfo> fileList;
    /**
     * A new one is created for each projection request in onItemClick. It is dismissed when the
     * reply arrives or on message 1026, and stays null until the first request.
     */
    private WaitDialog loadingDialog;
    /**
     * The file sent with the last start-projection request, kept so that a successful reply can
     * pass it to the video cast screen.
     */
    private FileInfo selectedFile;

    /**
     * Created without a Looper argument, so it uses the looper of the thread that constructs the
     * popup, and all reply handling runs on that thread. requestProjection and queryHdmiState
     * register it with response type 1025, which is the case dispatched below.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1025:
                    IEntity entity = (IEntity) msg.obj;
                    // A 1025 message that carries no entity is dropped.
                    if (entity == null) {
                        return;
                    }
                    handleEntity(entity);
                    break;
                case 1026:
                    hideLoading();
                    break;
            }
        };
    };

    /**
     * Routes a reply by its entity class; replies of any other class are ignored.
     */
    protected void handleEntity(IEntity entity) {
        if (entity instanceof Entity3701) {
            handleProjectionResult((Entity3701) entity);
        } else if (entity instanceof Entity3101) {
            handleHdmiState((Entity3101) entity);
        }
    }

    /**
     * A non-zero code leaves the stored HDMI state (SessionManager.count) unchanged.
     */
    private void handleHdmiState(Entity3101 entity) {
        if (entity.getCode() != 0)
            return;
        Logger.debug("PopupFileMore", "返回的hdmi状态为：" + entity.hdmi_state);
        // buildFullMenu reads this value when it decides whether to offer projection. Each build
        // method queries the state only after its items are made, so a reply affects the next menu
        // built, not the one already open.
        SessionManager.getInstance().count = entity.hdmi_state;
    }

    protected void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Dismisses the wait dialog before checking the result, so it closes on success and on failure
     * alike.
     */
    private void handleProjectionResult(Entity3701 entity) {
        if (loadingDialog != null)
            loadingDialog.dismiss();

        if (entity.getCode() != 0) {
            // Prefers a message mapped from the code. If FileUtils has none, it shows the raw code
            // and the server message, so code 5 gives "5-" followed by the message.
            String msg = FileUtils.getErrorMessage(context, entity.getCode());
            if (msg == null)
                ToastUtil.showText(context, entity.getCode() + "-" + entity.message);
            else
                ToastUtil.showText(context, msg);
            return;
        }

        // 0 and 1 are the command values onItemClick sends for exit and start; any other value
        // changes nothing. The enabled flag set here decides the projection item's label in the
        // next full menu and what a tap on it does.
        if (entity.operate_cmd == 0) {
            ToastUtil.showResId(context, R.string.exit_projection_success);
            SessionManager.getInstance().enabled = false;
        } else if (entity.operate_cmd == 1) {
            ToastUtil.showResId(context, R.string.projection_success);
            SessionManager.getInstance().enabled = true;
            // Only media type 3 opens the cast screen, passing the returned path and the file
            // saved in selectedFile; other types get only the toast and the flag change.
            if (entity.mediatype == 3) {
                Intent intent = new Intent(context, VideoCastActviity.class);
                intent.putExtra("path", entity.filepath);
                intent.putExtra("fileinfo", selectedFile);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Binds ItemBean entries to grid cells, reusing the ItemHolder of a recycled cell when one is
     * passed in.
     */
    private class FileMoreAdapter extends MbkBaseAdapter<ItemBean>{

        public FileMoreAdapter(Context context, List<ItemBean> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = View.inflate(mContext, R.layout.item_file_more, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_filemore_iv_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_filemore_tv_name);
                convertView.setTag(holder);
            }else{
                holder = (ItemHolder) convertView.getTag();
            }

            ItemBean itemBean = mDatas.get(position);
            // The cell takes the item's action id as its view id. This is how the caller's
            // listener and onItemClick tell the actions apart.
            convertView.setId(itemBean.id);
            // A keyed tag, separate from the holder tag set above, so both survive recycling;
            // every cell carries the full selection list.
            convertView.setTag(R.id.obj, fileList);
            holder.iconView.setImageResource(itemBean.drawableId);
            holder.nameView.setText(itemBean.name);

            return convertView;
        }

    }



    /**
     * Caches the two child views of a cell, so findViewById runs only when a cell is first
     * inflated.
     */
    private class ItemHolder{
        public ImageView iconView;
        public TextView  nameView;
    }

    @SuppressLint("InflateParams")
    public PopupFileMore(Context context, List<FileInfo> fileList, OnClickListener listener, boolean showSkipOption) {
        // Defaults to type 0, the full menu.
        this(context, fileList, listener, showSkipOption, 0);
    }

    @SuppressLint("InflateParams")
    public PopupFileMore(Context context, List<FileInfo> fileList, OnClickListener listener, boolean showSkipOption, int type) {
        // Types 0 to 3 pick the full, share, delete or basic menu. Any other value builds nothing
        // and leaves dialog null, so show and dismiss do nothing.
        switch (type){
            case 0:
                buildFullMenu(context, fileList, listener, showSkipOption);
                break;
            case 1:
                buildShareMenu(context, fileList, listener, showSkipOption);
                break;
            case 2:
                buildDeleteMenu(context, fileList, listener, showSkipOption);
                break;
            case 3:
                buildBasicMenu(context, fileList, listener, showSkipOption);
                break;
        }

    }

    /**
     * 精简菜单
     */
    private void buildBasicMenu(Context context,
                                List<FileInfo> fileList, OnClickListener listener,
                                boolean showSkipOption) {
        // context is stored before the empty check. A null or empty list returns with no dialog,
        // so a later show does nothing.
        this.context = context;
        if (fileList == null || fileList.size() == 0) {
            return;
        }
        this.fileList = fileList;
        this.clickListener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.popup_file_more, null);
        dialog.setContentView(contentView);
        titleView = (TextView) contentView.findViewById(R.id.filemore_tv_title);
        List<ItemBean> datas = new ArrayList<>();

        //判断是否包含目录，根据包含目录还是文件标题文本要拼接内容不同
        boolean containFolder = false;

        // A single entry titles the menu with its own name and adds rename as the first item.
        if (fileList.size() == 1) {
            FileInfo fileInfo = fileList.get(0);
            titleView.setText(fileInfo.filename);
            if (fileInfo.is_file == 0) {
                containFolder = true;
            }
            ItemBean itemBean = createItem(R.id.filemore_rename, R.drawable.filemore_rename,
                    context.getString(R.string.film_abluma_pictures_activity6));
            datas.add(itemBean);
        } else {
            // For several entries the title counts folders (is_file 0) and files. A mixed
            // selection uses both counts, folders alone use the folder count, and otherwise the
            // file count is used. For example, 2 folders and 3 files fill the
            // folder_and_file_number text with 2 and 3.
            int folderCount = 0, fileCount = 0;
            for (FileInfo fileInfo : fileList) {
                if (fileInfo.is_file == 0) {
                    containFolder = true;
                    ++folderCount;
                } else {
                    ++fileCount;
                }
            }

            if (folderCount > 0 && fileCount > 0) {
                String str = String.format(context.getString(R.string.folder_and_file_number),folderCount,fileCount);
                titleView.setText(str);
            } else if (folderCount > 1) {
                String str = String.format(context.getString(R.string.folder_number),folderCount);
                titleView.setText(str);
            } else {
                String str = String.format(context.getString(R.string.file_number),fileCount);
                titleView.setText(str);
            }

        }

        //以下是item的数据显示
        gridView = (GridView) contentView.findViewById(R.id.filemore_gridview);
        ItemBean itemBean;

        // Share is offered only when no folder is selected, while save, delete and move are always
        // added. For example, two files give share, save, delete and move, and a single folder
        // gives rename, save, delete and move.
        if (!containFolder) {
            itemBean = createItem(R.id.filemore_share, R.drawable.filemore_share, context.getString(R.string.share_text));
            datas.add(itemBean);
        }
        itemBean = createItem(R.id.filemore_download, R.drawable.filemore_download, context.getString(R.string.fmt_photo_save));
        datas.add(itemBean);
        itemBean = createItem(R.id.filemore_delete, R.drawable.filemore_delete, context.getString(R.string.delete));
        datas.add(itemBean);
        itemBean = createItem(R.id.filemore_move, R.drawable.filemore_move, context.getString(R.string.folder_move));
        datas.add(itemBean);

        gridView.setAdapter(new FileMoreAdapter(context, datas));
        gridView.setOnItemClickListener(this);

        //动态设置applist高度
        OnGlobalLayoutListener listener1 = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                adjustGridHeight(gridView);
            }
        };
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(listener1);

        contentView.findViewById(R.id.filemore_btn_cancel).setOnClickListener(this);

        // Stretches the window to the full screen width and pins it to the bottom with the dialog
        // animation; setAttributes writes the width change back so that it takes effect.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int   screenWidth = AlertDialogs.getScreenWidth(context);
        params.width = screenWidth;
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setAttributes(params);
        // Refreshes the cached HDMI state after the items are built; see handleHdmiState.
        queryHdmiState();
    }


    /**
     * 删除菜单
     */
    private void buildDeleteMenu(Context context,
                                 List<FileInfo> fileList, OnClickListener listener,
                                 boolean showSkipOption) {

        this.context = context;
        if (fileList == null || fileList.size() == 0) {
            return;
        }
        this.fileList = fileList;
        this.clickListener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.popup_file_more, null);
        dialog.setContentView(contentView);
        titleView = (TextView) contentView.findViewById(R.id.filemore_tv_title);

        //判断是否包含目录，根据包含目录还是文件标题文本要拼接内容不同
        boolean containFolder = false;

        if (fileList.size() == 1) {
            FileInfo fileInfo = fileList.get(0);
            titleView.setText(fileInfo.filename);
            if (fileInfo.is_file == 0) {
                containFolder = true;
            }
        } else {
            int folderCount = 0, fileCount = 0;
            for (FileInfo fileInfo : fileList) {
                if (fileInfo.is_file == 0) {
                    containFolder = true;
                    ++folderCount;
                } else {
                    ++fileCount;
                }
            }


            if (folderCount > 0 && fileCount > 0) {
                String str = String.format(context.getString(R.string.folder_and_file_number),folderCount,fileCount);
                titleView.setText(str);
            } else if (folderCount > 1) {
                String str = String.format(context.getString(R.string.folder_number),folderCount);
                titleView.setText(str);
            } else {
                String str = String.format(context.getString(R.string.file_number),fileCount);
                titleView.setText(str);
            }

        }

        //以下是item的数据显示
        gridView = (GridView) contentView.findViewById(R.id.filemore_gridview);
        ItemBean itemBean;
        List<ItemBean> datas = new ArrayList<ItemBean>();

        // Delete is the only item and is offered only when no folder is selected. A selection
        // containing a folder leaves the grid empty, and adjustGridHeight then returns without
        // resizing it.
        if (!containFolder) {

            itemBean = createItem(R.id.filemore_delete, R.drawable.filemore_delete, context.getString(R.string.delete));
            datas.add(itemBean);

        }

        gridView.setAdapter(new FileMoreAdapter(context, datas));
        gridView.setOnItemClickListener(this);

        //动态设置applist高度
        OnGlobalLayoutListener listener1 = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                adjustGridHeight(gridView);
            }
        };
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(listener1);

        contentView.findViewById(R.id.filemore_btn_cancel).setOnClickListener(this);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int   screenWidth = AlertDialogs.getScreenWidth(context);
        params.width = screenWidth;
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setAttributes(params);
        queryHdmiState();
    }

    /**
     * 共享菜单
     */
    private void buildShareMenu(Context context,
                                List<FileInfo> fileList, OnClickListener listener,
                                boolean showSkipOption) {
        this.context = context;
        if (fileList == null || fileList.size() == 0) {
            return;
        }
        this.fileList = fileList;
        this.clickListener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.popup_file_more, null);
        dialog.setContentView(contentView);
        titleView = (TextView) contentView.findViewById(R.id.filemore_tv_title);

        //判断是否包含目录，根据包含目录还是文件标题文本要拼接内容不同
        boolean containFolder = false;

        if (fileList.size() == 1) {
            FileInfo fileInfo = fileList.get(0);
            titleView.setText(fileInfo.filename);
            if (fileInfo.is_file == 0) {
                containFolder = true;
            }
        } else {
            int folderCount = 0, fileCount = 0;
            for (FileInfo fileInfo : fileList) {
                if (fileInfo.is_file == 0) {
                    containFolder = true;
                    ++folderCount;
                } else {
                    ++fileCount;
                }
            }

            if (folderCount > 0 && fileCount > 0) {
                String str = String.format(context.getString(R.string.folder_and_file_number),folderCount,fileCount);
                titleView.setText(str);
            } else if (folderCount > 1) {
                String str = String.format(context.getString(R.string.folder_number),folderCount);
                titleView.setText(str);
            } else {
                String str = String.format(context.getString(R.string.file_number),fileCount);
                titleView.setText(str);
            }

        }

        //以下是item的数据显示
        gridView = (GridView) contentView.findViewById(R.id.filemore_gridview);
        ItemBean itemBean;
        List<ItemBean> datas = new ArrayList<ItemBean>();

        // Share and save are offered only when no folder is selected; a folder in the selection
        // leaves the grid empty.
        if (!containFolder) {

            itemBean = createItem(R.id.filemore_share, R.drawable.filemore_share, context.getString(R.string.share_text));
            datas.add(itemBean);
            itemBean = createItem(R.id.filemore_download, R.drawable.filemore_download, context.getString(R.string.fmt_photo_save));
            datas.add(itemBean);

        }

        gridView.setAdapter(new FileMoreAdapter(context, datas));
        gridView.setOnItemClickListener(this);

        //动态设置applist高度
        OnGlobalLayoutListener listener1 = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                adjustGridHeight(gridView);
            }
        };
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(listener1);

        contentView.findViewById(R.id.filemore_btn_cancel).setOnClickListener(this);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int   screenWidth = AlertDialogs.getScreenWidth(context);
        params.width = screenWidth;
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setAttributes(params);
        queryHdmiState();
    }

    /**
     * 全部选项菜单
     */
    private void buildFullMenu(Context context,
                               List<FileInfo> fileList, OnClickListener listener,
                               boolean showSkipOption) {
        this.context = context;
        if (fileList == null || fileList.size() == 0) {
            return;
        }
        this.fileList = fileList;
        this.clickListener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.DialogStyle);
        contentView = inflater.inflate(R.layout.popup_file_more, null);
        dialog.setContentView(contentView);
        titleView = (TextView) contentView.findViewById(R.id.filemore_tv_title);

        // mediatype is read only from a single selection. With several entries it stays 0, and
        // mulChoose already keeps projection out.
        boolean mulChoose = fileList.size() > 1;
        int mediatype = 0;
        //判断是否包含目录，根据包含目录还是文件标题文本要拼接内容不同
        boolean containFolder = false;

        if (fileList.size() == 1) {
            FileInfo fileInfo = fileList.get(0);
            mediatype = fileInfo.mediatype;
            titleView.setText(fileInfo.filename);
            if (fileInfo.is_file == 0) {
                containFolder = true;
            }
        } else {
            int folderCount = 0, fileCount = 0;
            for (FileInfo fileInfo : fileList) {
                if (fileInfo.is_file == 0) {
                    containFolder = true;
                    ++folderCount;
                } else {
                    ++fileCount;
                }
            }


            if (folderCount > 0 && fileCount > 0) {
                String str = String.format(context.getString(R.string.folder_and_file_number),folderCount,fileCount);
                titleView.setText(str);
            } else if (folderCount > 1) {
                String str = String.format(context.getString(R.string.folder_number),folderCount);
                titleView.setText(str);
            } else {
                String str = String.format(context.getString(R.string.file_number),fileCount);
                titleView.setText(str);
            }

        }

        //以下是item的数据显示
        gridView = (GridView) contentView.findViewById(R.id.filemore_gridview);
        ItemBean itemBean;
        List<ItemBean> datas = new ArrayList<ItemBean>();
        // The share_group item heads every full menu, whatever the selection.
        itemBean = createItem(R.id.filemore_share_group, R.drawable.filemore_share_group, context.getString(R.string.share_file));
        datas.add(itemBean);
        // With a folder selected, the menu is share_group and move, then detail and rename for a
        // single selection, then delete. File-only selections get the longer list below.
        if (containFolder) {

            itemBean = createItem(R.id.filemore_move, R.drawable.filemore_move, context.getString(R.string.folder_move));
            datas.add(itemBean);
            if (!mulChoose) {
                itemBean = createItem(R.id.filemore_detail, R.drawable.filemore_detail, context.getString(R.string.detail));
                datas.add(itemBean);
                itemBean = createItem(R.id.filemore_rename, R.drawable.filemore_rename,
                        context.getString(R.string.film_abluma_pictures_activity6));
                datas.add(itemBean);
            }
            itemBean = createItem(R.id.filemore_delete, R.drawable.filemore_delete,
                    context.getString(R.string.delete));
            datas.add(itemBean);

        } else {

            itemBean = createItem(R.id.filemore_share, R.drawable.filemore_share, context.getString(R.string.share_text));
            datas.add(itemBean);
            itemBean = createItem(R.id.filemore_download, R.drawable.filemore_download, context.getString(R.string.fmt_photo_save));
            datas.add(itemBean);

            itemBean = createItem(R.id.filemore_move, R.drawable.filemore_move, context.getString(R.string.folder_move));
            datas.add(itemBean);
            itemBean = createItem(R.id.filemore_delete, R.drawable.filemore_delete, context.getString(R.string.delete));
            datas.add(itemBean);
            if (!mulChoose) {
                itemBean = createItem(R.id.filemore_detail, R.drawable.filemore_detail, context.getString(R.string.detail));
                datas.add(itemBean);
            }
            if (!mulChoose) {
                itemBean = createItem(R.id.filemore_rename, R.drawable.filemore_rename,
                        context.getString(R.string.film_abluma_pictures_activity6));
                datas.add(itemBean);
            }

            // A single collect item switches both its icon and its label on FileUtils.allCollected
            // for the whole selection.
            boolean isCollected = FileUtils.allCollected(fileList);
            itemBean = createItem(R.id.filemore_collect,
                    isCollected ? R.drawable.cancel_collect_icon : R.drawable.filemore_collect,
                    context.getString(isCollected ? R.string.fmt_photo_collect_cancel : R.string.fmt_photo_collect));
            datas.add(itemBean);
            // Projection needs a single file of media type 1 or 3 and a cached HDMI state of 1.
            // The label switches to "exit" while projection is enabled.
            if (!mulChoose && SessionManager.getInstance().count == 1 && (mediatype == 1 || mediatype == 3)) {
                itemBean = createItem(R.id.filemore_hdmi_projection, R.drawable.filemore_cast,
                                context.getString(SessionManager.getInstance().enabled ? R.string.exit_projection : R.string.hdmi_projection));
                datas.add(itemBean);
            }

            // The skip item appears only for a single file and only when the caller asked for it.
            if (!mulChoose && showSkipOption) {
                itemBean = createItem(R.id.filemore_skip, R.drawable.filemore_skip,
                        context.getString(R.string.skip_folder));
                datas.add(itemBean);
            }
        }

        gridView.setAdapter(new FileMoreAdapter(context, datas));
        gridView.setOnItemClickListener(this);

        //动态设置applist高度
        OnGlobalLayoutListener listener1 = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                adjustGridHeight(gridView);
            }
        };
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(listener1);

        contentView.findViewById(R.id.filemore_btn_cancel).setOnClickListener(this);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int   screenWidth = AlertDialogs.getScreenWidth(context);
        params.width = screenWidth;
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogAnim);
        window.setAttributes(params);
        queryHdmiState();
    }

    /**
     * Sets the grid height to hold every row without scrolling. It measures the first item of each
     * row (i steps by the column count), adds one vertical spacing per row when anything was
     * measured, and adds 10dp more for two or more rows. For example, 7 items in 4 columns measure
     * items 0 and 4, give rows = 7 / 4 + 1 = 2, and add 2 spacings plus 10dp.
     */
    public void adjustGridHeight(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Called from the post-layout listener, when the grid has resolved its column count; both
        // the loop step and the row count depend on it.
        int v = gridView.getNumColumns();
        int h = 0;
        for (int i = 0; i < adapter.getCount(); i = i + v) {
            // A fresh view is built for each measured row, with no convertView passed in, so
            // measuring does not touch the cells on screen.
            View item = adapter.getView(i, null, gridView);
            item.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            h = h + item.getMeasuredHeight();
        }

        int rows =0;
        // Rounds up, so a partly filled last row still counts as a row.
        if(adapter.getCount() % v > 0){
            rows = adapter.getCount() / v + 1;
        }else{
            rows = adapter.getCount() / v;
        }

        if (h > 0) {
            int space = rows * gridView.getVerticalSpacing();
            Logger.debug("PopupFileMore", "添加高度间距：" + space);
            h = h + space;
        }

        if (rows > 1) {
            h = h + DensityUtils.dpToPx(context, 10);
        }

        Logger.debug("PopupFileMore","计算得到的高度为："+h);

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = h;
        gridView.setLayoutParams(params);
    }


    private ItemBean createItem(int id, int drawableId, String name) {
        ItemBean bean = new ItemBean();
        bean.id = id;
        bean.drawableId = drawableId;
        bean.name = name;
        return bean;
    }


    /**
     * Does nothing when no dialog was built, which happens for an empty list or an unknown type.
     */
    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Tolerates a missing or already hidden dialog, so both click paths can call it without
     * checks.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Reached from the cancel button; the dialog closes before the caller's listener sees the
     * view.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        clickListener.onClick(v);
    }

    /**
     * Builds a projection request for the current user and sends it through ClientConnectFactory;
     * the reply returns to the handler as a 1025 message. operate_cmd is 1 to start and 0 to exit,
     * as onItemClick uses it.
     */
    public void requestProjection(String filepath, int mediatype, int operate_cmd) {
        Entity3701 entity = new Entity3701();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.operate_cmd = operate_cmd;
        entity.mediatype = mediatype;
        entity.filepath = filepath;
        entity.setHandler(handler);
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    /**
     * Asks for the HDMI connection state. The reply updates SessionManager.count through
     * handleHdmiState.
     */
    public void queryHdmiState() {
        Entity3101 entity = new Entity3101();
        entity.meiid = SessionManager.getInstance().getUid();
        entity.setHandler(handler);
        // Uses the same response type as projection replies; handleEntity tells the two apart by
        // class.
        entity.setResType(1025);
        ClientConnectFactory.getInstance().sendEntity(entity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The caller's listener sees every item first, identified by view id; the projection item
        // also has its request sent here.
        dismiss();
        clickListener.onClick(view);
        if (view.getId() == R.id.filemore_hdmi_projection) {
            @SuppressWarnings("unchecked")
            List<FileInfo> list = (List<FileInfo>) view.getTag(R.id.obj);
            // While projection is enabled, the item means exit: the request carries no path, media
            // type 1 and command 0.
            if (SessionManager.getInstance().enabled) {
                loadingDialog = new WaitDialog(context, context.getString(R.string.bein_exit_projection));
                loadingDialog.show();
                requestProjection(null, 1, 0);
            } else {
                // Starting needs the selection read from the cell tag; without one, nothing is
                // sent and no wait dialog appears.
                if (list == null || list.size() == 0)
                    return;
                loadingDialog = new WaitDialog(context, context.getString(R.string.bein_projection));
                loadingDialog.show();
                // Only the first entry is projected, and it is kept in selectedFile for
                // handleProjectionResult.
                selectedFile = list.get(0);
                requestProjection(selectedFile.filepath, selectedFile.mediatype, 1);
            }
        }
    }

}
