/*
 * Shows disk volumes two to a row. The constructor and notifyDataSetChanged(List) regroup the flat
 * FileInfo list into pairs held in datas. getCount reports the number of pairs, and getView binds
 * one pair into the two cells of an item_file_disk row. Each filled cell carries its FileInfo as
 * the plain view tag and uses the click listener passed in, so a tap reaches the caller with the
 * disk attached. Icon size and the backup badge depend on mediatype and sync_status.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class FileDiskAdapter extends MbkBaseAdapter<FileInfo> {

    private static final String TAG = FileDiskAdapter.class.getSimpleName();

    /**
     * Rows of the grid: each inner list holds one or two disks in input order, rebuilt by
     * convertData whenever the data is replaced.
     */
    private List<List<FileInfo>> datas =new ArrayList<List<FileInfo>>();
    private View.OnClickListener mClickListener;
    public FileDiskAdapter(Context context, List<FileInfo> list,View.OnClickListener mClickListener) {
        super(context, list);
        this.mClickListener=mClickListener;
        // Grouping runs here so getCount is right before the first layout pass; getView and
        // getCount read only datas.
        convertData(list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       return getDiskItemView(position, convertView);
    }
   @Override
   public void notifyDataSetChanged(List<FileInfo> mVolumeList) {
       // Regrouping must come before the notify so the redraw reads the new pairs.
       convertData(mVolumeList);
       notifyDataSetChanged();
   }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    /**
     * Splits the list into consecutive pairs. For five disks a to e, i=1 closes [a,b], i=3 closes
     * [c,d], and i=4 is the last index, so [e] is added alone. A null or empty list leaves datas
     * empty and the count at zero.
     */
    private void convertData(List<FileInfo> mVolumeList){
        datas.clear();
        if(mVolumeList!=null&&mVolumeList.size()!=0){
            List<FileInfo> diskList=null;
            int size =mVolumeList.size();
            for (int i = 0; i < mVolumeList.size(); i++) {
                if( diskList==null){
                    diskList = new ArrayList<FileInfo>();
                }
                diskList.add(mVolumeList.get(i));

                // The last index closes the row whether it holds one or two disks. The break stops
                // the size check below from adding a full final pair a second time, as with four
                // disks at i=3.
                if(i==size-1){
                    datas.add(diskList);
                    break;
                }
                if(diskList.size()==2) {
                    datas.add(diskList);
                    diskList=null;
                }
            }
        }
    }
    private class ViewHolder{
        public RelativeLayout rl1;
        public TextView tv1;
        public ImageView ivMore1;
        public ImageView ivIcon1;
        public ImageView ivMirrorStatus1;
        public RelativeLayout rl2;
        public TextView tv2;
        public ImageView ivMore2;
        public ImageView ivIcon2;
        public ImageView ivMirrorStatus2;
    }
    private View getDiskItemView(int position, View convertView) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_file_disk, null);
            holder.rl1 = (RelativeLayout) view.findViewById(R.id.item_file_disk_rl_1);
            holder.rl2 = (RelativeLayout) view.findViewById(R.id.item_file_disk_rl_2);
            holder.tv1 = (TextView) view.findViewById(R.id.item_file_disk_tv_1);
            holder.tv2 = (TextView) view.findViewById((R.id.item_file_disk_tv_2));
            holder.ivMore1=(ImageView) view.findViewById(R.id.item_file_disk_iv_more_1);
            holder.ivMore2=(ImageView)view.findViewById((R.id.item_file_disk_iv_more_2));
            holder.ivIcon1=(ImageView) view.findViewById(R.id.item_file_disk_iv_icon_1);
            holder.ivIcon2=(ImageView) view.findViewById(R.id.item_file_disk_iv_icon_2);
            holder.ivMirrorStatus1=(ImageView) view.findViewById(R.id.item_file_disk_iv_mirror_status_1);
            holder.ivMirrorStatus2=(ImageView) view.findViewById(R.id.item_file_disk_iv_mirror_status_2);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        List<FileInfo> listItem= datas.get(position);
        // A lone last disk hides the second cell with INVISIBLE rather than GONE, so the cell
        // keeps its space in the row. A later bind with two disks makes it visible again in the
        // loop below.
        if(listItem.size()==1){
            holder.rl2.setVisibility(View.INVISIBLE);
        }
        for(int i=0;i<listItem.size();i++) {
            FileInfo info = listItem.get(i);
            RelativeLayout rlRoot=null;
            TextView tv=null;
            ImageView ivMore=null;
            ImageView ivIcon=null;
            ImageView ivMirrorStatus=null;//双盘备份状态
            // Slot 0 fills the left cell's views and slot 1 the right; rows never hold more than
            // two, so rlRoot is set for every item.
            switch (i) {
                case 0:
                    rlRoot= holder.rl1;
                    tv= holder.tv1;
                    ivMore=holder.ivMore1;
                    ivIcon=holder.ivIcon1;
                    ivMirrorStatus=holder.ivMirrorStatus1;
                    break;
                case 1:
                    rlRoot= holder.rl2;
                    tv= holder.tv2;
                    ivMore=holder.ivMore2;
                    ivIcon=holder.ivIcon2;
                    ivMirrorStatus=holder.ivMirrorStatus2;
                    break;
            }
           if(rlRoot!=null){
                // One listener serves both cells and the more icons, so it reads the disk from
                // this plain tag.
                rlRoot.setTag(info);
                rlRoot.setOnClickListener(mClickListener);
                ivMore.setTag(info);
                ivMore.setOnClickListener(mClickListener);
                ivMore.setVisibility(View.GONE);
                rlRoot.setVisibility(View.VISIBLE);
                tv.setText(info.filename);
               //修改图片的大小
               int width=0;
               int height=0;
               // mediatype 22 gets a 128x123 dp icon and a badge, with sync_status 1 and 2
               // choosing their own drawables and any other value the third. Other types get a 95
               // dp square, and the badge is hidden so a recycled row does not keep it.
               if(info.mediatype==22){//双盘备份
                   width = DensityUtils.dpToPx(128);
                   height = DensityUtils.dpToPx(123);
                   //设置备份状态显示位置
                   ivMirrorStatus.setVisibility(View.VISIBLE);
                   //设置备份状态
                   switch (info.sync_status){
                       case 1://同步完成
                           ivMirrorStatus.setImageResource(R.drawable.backup_completed_icon_little);
                           break;
                       case 2://同步异常
                           ivMirrorStatus.setImageResource(R.drawable.backup_error_icon_little);
                           break;
                       default://备份中
                           ivMirrorStatus.setImageResource(R.drawable.backuping_icon_little);
                           break;
                   }

                       //设置背景
                   ivIcon.setImageResource(R.drawable.big_dual_backup_icon);
               }else {
                   width = DensityUtils.dpToPx(95);
                   ivMirrorStatus.setVisibility(View.GONE);
                   //设置背景
                   ivIcon.setImageResource(R.drawable.disk_icon);
                   height = width;
               }

                // Writes the pixel size into the icon's existing params; setLayoutParams makes the
                // new size take effect.
                ViewGroup.LayoutParams params= ivIcon.getLayoutParams();
                params.width=width;
                params.height=height;
                ivIcon.setLayoutParams(params);

            }
        }

        return view;
    }

    @Override
    public int getCount() {
        // Counts rows of pairs, not disks: five disks give three rows.
        return datas.size();
    }
}
