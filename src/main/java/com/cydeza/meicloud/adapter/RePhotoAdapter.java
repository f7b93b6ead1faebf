/*
 * RecyclerView adapter for a flat list in which header FileInfo items (type 1) start each day and
 * photo items (type 2) follow, each type with its own layout. convert dispatches on view type.
 * Photo cells show a checkbox in check mode and load a thumbnail at the level read once in the
 * constructor. Headers show the date and the photo and video counts stored on the header item
 * itself. setCheckModel only stores the flag, so rows pick up a change when they are next bound.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class RePhotoAdapter extends BaseMultiItemQuickAdapter<FileInfo, BaseViewHolder>
        implements LoadMoreModule, SectionTitleProvider{

    private String TAG = "RePhotoAdapter";

    private Context mContext;
    private int mColumnCount;//每行显示多少张图片

    /**
     * Captured once in the constructor and passed to every thumbnail load.
     */
    private int mThumbLevel;

    private boolean isCheckModel;//是否是多选模式

    //必须实现的方法

    @Override
    public String getSectionTitle(int position) {
        // Fast-scroll bubbles get an empty title for every position.
        return "";
    }

    public RePhotoAdapter(Context context, List<FileInfo> datas, int columnCount) {
        super(datas);
        mColumnCount = columnCount;
        mContext = context;
        mThumbLevel = FileUtils.getThumbLevel(mContext);
        addItemType(1, R.layout.item_re_photo_head);
        addItemType(2, R.layout.item_re_photo);
    }

    @Override
    protected void convert(BaseViewHolder helper, FileInfo item) {
        switch (helper.getItemViewType()) {
            case 1:
                convertHead(helper, item);
                break;
            case 2:
                convertNormal(helper, item);
                break;
        }
    }

    private void convertNormal(BaseViewHolder helper, FileInfo item) {
        // Removes any header views added to the adapter to get an index into getData(), then finds
        // where this item's day block starts. itemPosition is the offset within that block: a
        // header at index 5 and this item at 9 give block start 6 and offset 3.
        int lastHeadPosition = helper.getAdapterPosition()-getHeaderLayoutCount();
        int headPosition = getHeadPosition(lastHeadPosition);

        int itemPosition = lastHeadPosition - headPosition;

        View view = helper.getView(R.id.item_re_photo_cl_root);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams newParams = (ViewGroup.MarginLayoutParams) layoutParams;

            int mod = itemPosition % mColumnCount;

            // Every cell gets the same 1dp left and right margin.
            int leftRightMargin = DensityUtils.dp2px(1);

            newParams.leftMargin = leftRightMargin;
            newParams.rightMargin = leftRightMargin;

            view.setLayoutParams(newParams);
        }

        helper.setVisible(R.id.item_re_photo_cb, isCheckModel);
        CheckBox checkBox = (CheckBox) helper.getView(R.id.item_re_photo_cb);
        ImageView imageView = (ImageView) helper.getView(R.id.item_re_photo_iv);
        checkBox.setChecked(item.isCheck);
        ImageLoader2.getInstance().loadFileInfo(mContext, item, imageView,
                R.drawable.shape_filethumb_itembkg, R.drawable.folder_thumb_img, mThumbLevel);
    }

    /**
     * Walks back from the given index to the nearest type-1 item and returns the index just after
     * it; if no header comes before the item, it returns 0.
     */
    private int getHeadPosition(int lastHeadPosition) {
        List<FileInfo> datas = getData();
        while (lastHeadPosition >= 0) {
            if (datas.get(lastHeadPosition).getItemType() == 1) {
                return lastHeadPosition + 1;
            }
            lastHeadPosition--;
        }
        return 0;
    }

    private void convertHead(BaseViewHolder helper, FileInfo info) {
        TextView infoView = (TextView) helper.getView(R.id.item_photo_head_tv_info);
        TextView selectView = (TextView) helper.getView(R.id.item_photo_head_tv_select);

        // The header item's own isCheck picks between the select and cancel labels.
        selectView.setText(info.isCheck ? R.string.select_cannel : R.string.select);
        selectView.setVisibility(isCheckModel ? View.VISIBLE : View.GONE);

        String infoText;
        String month = info.month < 10 ? "0" + info.month : info.month + "";
        String day = info.day < 10 ? "0" + info.day : info.day + "";

        // The counts come from the header item's photoCount and VideoCount, and any count that is
        // zero is left out of the text.
        if (info.photoCount > 0 && info.VideoCount > 0) {
            infoText = String.format("%s-%s-%s  %s%s、%s%s"
                    , info.year, month, day
                    , mContext.getString(R.string.photo), info.photoCount
                    , mContext.getString(R.string.subbar_info4), info.VideoCount);

        } else if (info.photoCount > 0) {
            infoText = String.format("%s-%s-%s  %s%s"
                    , info.year, month, day
                    , mContext.getString(R.string.photo), info.photoCount);

        } else if (info.VideoCount > 0) {
            infoText = String.format("%s-%s-%s  %s%s"
                    , info.year, month, day
                    , mContext.getString(R.string.subbar_info4), info.VideoCount);

        } else {
            infoText = String.format("%s-%s-%s", info.year, month, day);

        }
        infoView.setText(infoText);
    }

    public boolean isCheckModel() {
        return isCheckModel;
    }

    public void setCheckModel(boolean checkModel) {
        isCheckModel = checkModel;
    }
}
