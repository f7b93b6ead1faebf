/*
 * Lists the host ReleaseActivity's pending files that match this page's queryType as a checkable
 * list grouped by date. loadFiles filters, sorts and groups the files on a pool thread into one
 * flat list of date headers, spacers, single-file rows and four-slot image/video rows, then posts
 * it to messageHandler, which installs it as items on the main thread. Clicks toggle isCheck on a
 * file, on a date group or on everything; each toggle updates the date header flags and then calls
 * updateSummary, which totals the checked sizes and reports them to the parent ReleaseWxFragment.
 * The clean buttons pass the checked files, or only the checked files that are backed up, to
 * ReleaseActivity.showFiles. Both the host and the parent are cast, so they must be those two
 * types.
 */
package com.cydeza.meicloud.release;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.adapter.WXFileAdapter;
import com.cydeza.meicloud.bean.DateItemBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LineBean;
import com.cydeza.meicloud.bean.OccupiedBean;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReleaseWxFilesFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
  private ReleaseActivity releaseActivity;
  private XListView listView;
  private WXFileAdapter adapter;
  /**
   * Mixed rows: DateItemBean, FileInfo, FileInfo[4] (filled left to right with trailing nulls),
   * OccupiedBean and LineBean. The whole list is replaced on the main thread by messageHandler and
   * is null until the first load.
   */
  private List<Object> items;
  /**
   * Filter code taken from the arguments; it stays 0 (keep all) when no arguments were set.
   */
  private int queryType;
  private boolean allChecked;//是否全选了
  private View emptyView;

  public ReleaseWxFilesFragment() {
  }

  /**
   * The filter travels in the arguments Bundle, so a fragment recreated by the system still gets
   * it in onCreate.
   */
  public static ReleaseWxFilesFragment newInstance(int queryType) {
    Logger.debug("ReleaseWxFilesFragment", "newInstance:" + queryType);
    ReleaseWxFilesFragment fragment = new ReleaseWxFilesFragment();
    Bundle args = new Bundle();
    args.putInt("QueryType", queryType);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      queryType = getArguments().getInt("QueryType");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    releaseActivity = (ReleaseActivity) context;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
    initAdapter();
    initData();
  }

  private void initViews() {
    listView = rootView.findViewById(R.id.release_wx_listview);
    emptyView = rootView.findViewById(R.id.file_include_empty);
    ImageView folderemptyIv = rootView.findViewById(R.id.include_folderempty_iv);
    TextView folderemptyTv = rootView.findViewById(R.id.include_folderempty_tv);
    folderemptyTv.setText(R.string.no_file_o);
    folderemptyIv.setImageResource(R.drawable.file_empty_icon);
    ViewGroup.LayoutParams layoutParams = folderemptyIv.getLayoutParams();
    // The empty-state icon is fixed at 125 dp, converted to pixels for the layout params.
    int dp125 = DensityUtils.dipToPx(125.0F);
    layoutParams.width = dp125;
    layoutParams.height = dp125;
    folderemptyIv.setLayoutParams(layoutParams);
  }

  private void initAdapter() {
    listView.setPullRefreshEnable(false);
    // items is normally still null here; the loaded list reaches the adapter later through
    // notifyDataSetChanged(items) in messageHandler.
    adapter = new WXFileAdapter(activity, items, this, this);
    adapter.setCheckModel(true);
    listView.setAdapter(adapter);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      //单个文件
      case R.id.item_file_rl_root:
        // Single-file rows carry their FileInfo under the R.id.obj tag key, while photo cells at
        // the next case use the plain tag.
        FileInfo fileInfo = (FileInfo) v.getTag(R.id.obj);
        if (fileInfo == null) {
          return;
        }
        toggleFileCheck(fileInfo);
        break;
      case R.id.view_photo_item_rl_root:
        FileInfo photoInfo = (FileInfo) v.getTag();
        if (photoInfo == null) {
          return;
        }
        toggleFileCheck(photoInfo);
        break;
      //日期
      case R.id.item_date_tv_select:
        DateItemBean dateItemBean = (DateItemBean) v.getTag(R.id.obj);
        if (dateItemBean == null) {
          return;
        }
        toggleDateCheck(dateItemBean);
        break;
      // Both buttons act on every checked file, whether or not it is backed up.
      case R.id.release_tv_clean:
      case R.id.release_wx_btn_all:
        //全部清理（文件选中的）
        List<FileInfo> fileInfos = getCheckedFiles();
        // Nothing checked means nothing to show, so the click is ignored.
        if (fileInfos.size() == 0) {
          return;
        }
        releaseActivity.showFiles(fileInfos, getString(R.string.clear_local_photo_video));
        break;
      case R.id.release_wx_btn_backuped:
        //已经备份的文件
        List<FileInfo> checkedBackedUpFiles = getCheckedBackedUpFiles();
        if (checkedBackedUpFiles.size() == 0) {
          return;
        }
        releaseActivity.showFiles(checkedBackedUpFiles, getString(R.string.clear_local_photo_video));
        break;
      case R.id.release_wx_tv_checkall:
        //按钮全选
        toggleCheckAll();
        break;
    }
  }

  /**
   * Walks single rows and four-slot photo rows the same way getCheckedFiles does, adding the
   * isSuccess condition.
   */
  private List<FileInfo> getCheckedBackedUpFiles() {
    List<FileInfo> list = new ArrayList<>();
    if (items != null && items.size() > 0) {
      for (int i = 0; i < items.size(); i++) {
        Object item = items.get(i);
        if (item instanceof FileInfo) {
          FileInfo fileInfo = (FileInfo) item;
          if (fileInfo.isCheck && fileInfo.isSuccess) {
            list.add(fileInfo);
          }
        } else if (item instanceof FileInfo[]) {
          FileInfo[] fileInfos = (FileInfo[]) item;
          for (int j = 0; j < fileInfos.length; j++) {
            FileInfo fileInfo = fileInfos[j];
            if (fileInfo == null) {
              // Photo rows are filled from slot 0 upward, so the first null slot marks the end of
              // that row.
              break;
            }
            if (fileInfo.isCheck && fileInfo.isSuccess) {
              list.add(fileInfo);
            }
          }
        }
      }
    }
    return list;
  }

  private List<FileInfo> getCheckedFiles() {
    List<FileInfo> list = new ArrayList<>();
    if (items != null && items.size() > 0) {
      for (int i = 0; i < items.size(); i++) {
        Object item = items.get(i);
        if (item instanceof FileInfo) {
          FileInfo fileInfo = (FileInfo) item;
          if (fileInfo.isCheck) {
            list.add(fileInfo);
          }
        } else if (item instanceof FileInfo[]) {
          FileInfo[] fileInfos = (FileInfo[]) item;
          for (int j = 0; j < fileInfos.length; j++) {
            FileInfo fileInfo = fileInfos[j];
            if (fileInfo == null) {
              break;
            }
            if (fileInfo.isCheck) {
              list.add(fileInfo);
            }
          }
        }
      }
    }
    return list;
  }

  /**
   * 切换文件的选择状态
   */
  private void toggleFileCheck(FileInfo fileInfo) {
    fileInfo.isCheck = !fileInfo.isCheck;
    // Seeded with the file's new state, so unchecking a file makes allChecked false immediately;
    // the loop below can only clear it further.
    allChecked = fileInfo.isCheck;
    if (items != null && items.size() > 0) {
      boolean fliterAllChecked = true;//过滤后是否全部选中
      DateItemBean dateItemBean = null;
      //找到日期项且两个标记都已为false后不再遍历
      for (int i = 0; i < items.size() && (dateItemBean == null || allChecked || fliterAllChecked); i++) {
        Object item = items.get(i);
        if (item instanceof DateItemBean) {
          DateItemBean dateItemBean1 = (DateItemBean) item;
          // Headers are matched by the date string that loadFiles wrote into both dateInfo and
          // dateShowInfo.
          if (dateItemBean1.dateInfo.equals(fileInfo.dateShowInfo)) {
            dateItemBean = dateItemBean1;
          }
        } else if (item instanceof FileInfo) {
          FileInfo fileInfo1 = (FileInfo) item;
          if (!fileInfo1.isCheck) {
            allChecked = false;
          }
          if (fileInfo1.dateShowInfo.equals(fileInfo.dateShowInfo)) {
            if (!fileInfo1.isCheck) {
              fliterAllChecked = false;
            }
          }
        } else if (item instanceof FileInfo[]) {
          FileInfo[] fileInfos = (FileInfo[]) item;
          for (int j = 0; j < fileInfos.length; j++) {
            FileInfo fileInfo1 = fileInfos[j];
            if (fileInfo1 == null) {
              break;
            }
            if (!fileInfo1.isCheck) {
              allChecked = false;
            }
            if (fileInfo1.dateShowInfo.equals(fileInfo.dateShowInfo)) {
              if (!fileInfo1.isCheck) {
                fliterAllChecked = false;
              }
            }
          }
        }
      }
      // The header ends up checked only when every file of its date is checked. For example,
      // checking the last unchecked photo of a day turns that day's header on.
      if (dateItemBean != null) {
        dateItemBean.isCheck = fliterAllChecked;
      }
    }
    // updateSummary recomputes allChecked from all files anyway, so its result is the one the
    // parent sees.
    adapter.notifyDataSetChanged();
    updateSummary();
  }

  /**
   * 切换一组的选择状态
   */
  private void toggleDateCheck(DateItemBean dateItemBean) {
    dateItemBean.isCheck = !dateItemBean.isCheck;
    // Starts true and is cleared by any unchecked file in the list, including files of other
    // dates.
    allChecked = true;
    if (items != null && items.size() > 0) {
      for (int i = 0; i < items.size(); i++) {
        Object item = items.get(i);
        if (item instanceof FileInfo) {
          FileInfo fileInfo = (FileInfo) item;
          if (dateItemBean.dateInfo.equals(fileInfo.dateShowInfo)) {
            // Files of this date take the header's new state; files of other dates keep theirs but
            // still count toward allChecked.
            fileInfo.isCheck = dateItemBean.isCheck;
          }
          if (!fileInfo.isCheck) {
            allChecked = false;
          }
        } else if (item instanceof FileInfo[]) {
          FileInfo[] fileInfos = (FileInfo[]) item;
          for (int j = 0; j < fileInfos.length; j++) {
            FileInfo fileInfo = fileInfos[j];
            if (fileInfo == null) {
              break;
            }
            if (dateItemBean.dateInfo.equals(fileInfo.dateShowInfo)) {
              fileInfo.isCheck = dateItemBean.isCheck;
            }
            if (!fileInfo.isCheck) {
              allChecked = false;
            }
          }
        }
      }
    }
    updateSummary();
    adapter.notifyDataSetChanged();
  }

  /**
   * 切换所有的选择状态
   */
  public void toggleCheckAll() {
    // Flips the value last computed by updateSummary, so pressing it while everything is checked
    // clears all files, and pressing it otherwise checks them all.
    allChecked = !allChecked;
    if (items != null && items.size() > 0) {
      for (Object item : items) {
        if (item instanceof DateItemBean) {
          DateItemBean dateItemBean = (DateItemBean) item;
          // Headers are set directly here, so no per-date recount is needed.
          dateItemBean.isCheck = allChecked;
        } else if (item instanceof FileInfo) {
          FileInfo fileInfo = (FileInfo) item;
          fileInfo.isCheck = allChecked;
        } else if (item instanceof FileInfo[]) {
          FileInfo[] fileInfos = (FileInfo[]) item;
          for (int j = 0; j < fileInfos.length; j++) {
            FileInfo fileInfo = fileInfos[j];
            if (fileInfo == null) {
              break;
            }
            fileInfo.isCheck = allChecked;
          }
        }
      }
    }
    adapter.notifyDataSetChanged();
    updateSummary();
  }

  /**
   * 更新释放了多少空间的text
   */
  public void updateSummary() {
    // totalSize sums every checked file; successSize sums only the checked files that are backed
    // up. Both are in the files' filesize units.
    long totalSize = 0, successSize = 0;
    // An empty or null list leaves allChecked true.
    allChecked = true;
    if (items != null) {
      for (Object item : items) {
        if (item instanceof FileInfo) {
          FileInfo fileInfo = (FileInfo) item;
          if (fileInfo.isCheck) {
            totalSize += fileInfo.filesize;
            if (fileInfo.isSuccess) {
              successSize += fileInfo.filesize;//备份成功才统计到请求空间的大小里
            }
          } else {
            allChecked = false;
          }
        } else if (item instanceof FileInfo[]) {
          FileInfo[] fileInfos = (FileInfo[]) item;
          for (int j = 0; j < fileInfos.length; j++) {
            FileInfo fileInfo = fileInfos[j];
            if (fileInfo == null) {
              break;
            }
            if (fileInfo.isCheck) {
              totalSize += fileInfo.filesize;
              if (fileInfo.isSuccess) {
                successSize += fileInfo.filesize;//备份成功才统计到请求空间的大小里
              }
            } else {
              allChecked = false;
            }
          }
        }
      }
    }
    Logger.debug("ReleaseWxFilesFragment", "totalSize,:" + totalSize);
    // The parent is cast without a check, so this fragment must be nested in a ReleaseWxFragment.
    // The parent receives both the all-checked state and the two sizes.
    ReleaseWxFragment parentFragment = (ReleaseWxFragment) getParentFragment();
    parentFragment.onHiddenStateChanged(allChecked);
    parentFragment.updateCountText(totalSize,successSize);
  }

  @Override
  public boolean onLongClick(View v) {
    return false;
  }

  @Override
  public void onVisible() {
    super.onVisible();
    // Reloads each time this page becomes visible, but only while the parent's visible flag is
    // set.
    if (!((ReleaseWxFragment) getParentFragment()).visible) return;
    loadFiles();
  }

  /**
   * Built with the no-argument constructor, so it runs on the looper of the thread that creates
   * the fragment. The pool thread in loadFiles posts to it, and the UI is updated here.
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // destroyed comes from the base class and makes a load that finishes after teardown a no-op.
      if (destroyed) return;
      switch (msg.what) {
        case 1281:
          // msg.obj is null when nothing matched, which shows the empty view; otherwise it is the
          // list built in loadFiles.
          items = (List<Object>) msg.obj;
          adapter.notifyDataSetChanged(items);
          if (items == null || items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
          } else {
            emptyView.setVisibility(View.GONE);
          }
          updateSummary();
          break;
      }
    }
  };

  /**
   * 加载本地文件
   */
  private void loadFiles() {
    ExecutorPools.getPool2().execute(new Runnable() {
      @Override
      public void run() {
        List<Object> unitedList = null;
        // getPendingFiles is read on the pool thread, not the main thread.
        List<FileInfo> data = releaseActivity.getPendingFiles();
        if (data == null || data.size() == 0) {
          Message.obtain(messageHandler, 1281, null).sendToTarget();
        } else {
          List<FileInfo> fileInfos = new ArrayList<>();//过滤后当前页面存在的文件
          for (FileInfo fileInfo : data) {
            // Keeps files by queryType: -1 keeps unsupported types, 4 keeps mediatype 3, 0 keeps
            // all, 26 keeps office types and 1 keeps mediatype 1. Any other value keeps nothing,
            // which leads to the empty view.
            switch (queryType) {
              case -1://其它
                if (FileTypes.isUnsupportedType(fileInfo.mediatype)) {
                  fileInfos.add(fileInfo);
                }
                break;
              case 4:
                if (fileInfo.mediatype == 3) {
                  fileInfos.add(fileInfo);
                }
                break;
              case 0://全部
                fileInfos.add(fileInfo);
                break;
              case 26://文件
                if (FileTypes.isOfficeType(fileInfo.mediatype)) {
                  fileInfos.add(fileInfo);
                }
                break;
              case 1:
                if (fileInfo.mediatype == 1) {
                  fileInfos.add(fileInfo);
                }
                break;
            }
          }
          // Within the same day, non-image/video files sort before images and videos; otherwise
          // newer file_modified comes first. For example, compare(photo, doc) on one day returns
          // Integer.MAX_VALUE, so the photo goes after the document. Files from different days are
          // ordered by file_modified alone.
          Collections.sort(fileInfos, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
              FileInfo file1 = (FileInfo) o1;
              FileInfo file2 = (FileInfo) o2;
              return compareFiles(file1, file2);
            }

            public int compareFiles(FileInfo file1, FileInfo file2) {
              if (file1.year == file2.year && file1.month == file2.month && file1.day == file2.day) {
                if (FileUtils.isImageOrVideoType(file1.mediatype)) {
                  if (FileUtils.isImageOrVideoType(file2.mediatype)) {
                    return Long.compare(file2.file_modified, file1.file_modified);
                  }
                  return Integer.MAX_VALUE;
                } else {
                  if (FileUtils.isImageOrVideoType(file2.mediatype)) {
                    return Integer.MIN_VALUE;
                  }
                }
              }
              return Long.compare(file2.file_modified, file1.file_modified);
            }
          });
          long totalSize = 0;
          // If the filter kept nothing, unitedList stays null and the handler shows the empty
          // view.
          if (fileInfos.size() > 0) {//构造数据
            unitedList = new ArrayList<>();
            // Runs on the sorted list before it is grouped, using the session's uid and main sn.
            ChatDao.fillFileStatus(SessionManager.getInstance().getUid(),
                SessionManager.getInstance().getMainSn(), fileInfos);
            String lastDate = null;
            FileInfo[] photoItems = null;
            int photoInedx = 0;
            DateItemBean dateItemBean = null;
            for (int i = 0; i < fileInfos.size(); i++) {
              FileInfo mChatLine = fileInfos.get(i);
              totalSize += mChatLine.filesize;
              String liteDate = FileUtils.formatDate(mChatLine.year, mChatLine.month, mChatLine.day);
              // The toggle methods later use this string to match each file to its date header.
              mChatLine.dateShowInfo = liteDate;
              // A change of date starts a new header, which begins checked, and drops the open
              // photo row so a row never spans two dates.
              if (lastDate == null || !lastDate.equals(liteDate)) {
                lastDate = liteDate;
                photoItems = null;
                dateItemBean = new DateItemBean();
                dateItemBean.isCheck = true;
                dateItemBean.dateInfo = liteDate;
                // Every header except the first is preceded by a 10 dp spacer and a divider line.
                if (unitedList.size() > 0) {
                  unitedList.add(new OccupiedBean(DensityUtils.dipToPx(10.0F)));
                  unitedList.add(new LineBean());
                }
                unitedList.add(dateItemBean);
              }
              if (FileUtils.isImageOrVideoType(mChatLine.mediatype)) {
                //照片每行4个
                if (photoItems == null || photoInedx >= 4) {
                  photoItems = new FileInfo[4];
                  // A 10 dp spacer separates a photo row from a single-file row directly above it.
                  if (unitedList.size() > 0 && unitedList.get(unitedList.size() - 1) instanceof FileInfo) {
                    unitedList.add(new OccupiedBean(DensityUtils.dipToPx(10.0F)));
                  }
                  unitedList.add(photoItems);
                  photoInedx = 0;
                }
                photoItems[photoInedx++] = mChatLine;
              } else {
                // Other file types get a row of their own; the sort puts them before the day's
                // photos and videos.
                unitedList.add(mChatLine);
              }
              // Any unchecked file of the date turns its header off, so the header starts checked
              // only when all of that date's files are checked.
              if (!mChatLine.isCheck) {
                dateItemBean.isCheck = false;
              }
            }
          }
          Message.obtain(messageHandler, 1281, unitedList).sendToTarget();
          Message.obtain(messageHandler, 1376, totalSize).sendToTarget();
        }
      }
    });
  }

  @Override
  public void initImmersionBar() {

  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_release_wx_files;
  }

  private void initData() {

  }
}
