/*
 * Lets the user pick local files to share by browsing folders from a root path "0", then returns
 * the picks as result 1285 with a "list" extra. Each folder is read by LoadFolderTask and tagged
 * with an increasing page number, and the handler accepts only the reply whose number matches the
 * latest request. pathStack and positions grow together as folders are entered: the top slot of
 * positions holds the scroll position of the folder just left, which onBackPressed pops to restore
 * that folder. Only checks in the folder on screen are submitted, because entering another folder
 * clears the current list.
 */
package com.cydeza.meicloud.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.SelectFolderActivity;
import com.cydeza.meicloud.adapter.UploadFileAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.task.LoadFolderTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 选择要分享的文件的页面
 */
public class ShareFileActivity extends BaseTitleAct implements View.OnClickListener, XListView.XListViewListener {
	private View emptyView;
	private UploadFileAdapter adapter;
	private Context context = this;
	private TextView emptyText;
	private TextView footerInfoText;
	private Button confirmButton;
	private View operateContainer;
	private View footerView;
	private XListView listView;
	private TextView titleText;
	/**
	 * needScrollTop and restorePosition tell the handler what to do with the scroll once the next
	 * list arrives; restorePosition wins when both are set.
	 */
	private boolean needScrollTop = false;
	private boolean restorePosition = false;
	private int savedPosition;
	private List<FileInfo> fileList = new ArrayList<>();//当前文件列表
	private List<FileInfo> pathStack = new ArrayList<>();//文件列表的路径集合
	/**
	 * positions starts with 0 for the root, and each later slot holds the scroll position of the
	 * folder being left, e.g. root scrolled to item 12 then folder A entered gives [0, 12], and
	 * going back pops 12.
	 */
	private List<Integer> positions = new ArrayList<>();//存放滚动条滚动位置的位置栈,位置栈和地址栈是一一对应关系

	/**
	 * Incremented before every load, so a newer request makes older replies stale.
	 */
	private int page;
	private String currentPath = "0";
	private int mediaType;


	private LazyExecutor requestQueue;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1283) {//列表刷新加载
				// Example: entering a folder sends page 3 and going back before it loads sends
				// page 4, so the reply tagged 3 is dropped here and cannot replace the parent's
				// list.
				if (page != msg.arg1) {//过期的请求结果
					return;
				}
				listView.stopRefresh();
				// The incoming list replaces fileList, so the adapter and every later count work
				// on it.
				fileList = (List<FileInfo>) msg.obj;//刷新的数据
				if (fileList.size() > 0) {
					emptyView.setVisibility(View.GONE);
				}else {
					emptyView.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged(fileList);
				if (restorePosition) {//恢复上一个路径的位置
					restorePosition = false;
					listView.setSelectionFromTop(savedPosition, -1);
				}else if (needScrollTop) {//进入新目录后滑动到最顶部
					needScrollTop = false;
					listView.setSelection(0);
				}
				updateFooterInfo();//刷新底部文件信息
				updateSelectionState();//刷新当前选中情况
			}
		}
	};
	/**
	 * Set once confirm is tapped so repeated taps cannot queue a second submission; it is not
	 * reset because the page then finishes.
	 */
	private boolean submitting;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		readMediaType();
		initView();
		initData();
		bindListeners();
		clearState();
	}

	private void readMediaType() {
		mediaType = getIntent().getIntExtra("queryMediaType", 0);	/*查询的文件种类*/
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_share_file);
		initStatusBarDarkFont();
		titleText = (TextView) findViewById(R.id.share_file_tv_title);
		listView = (XListView) findViewById(R.id.share_file_listview);
		emptyView =  findViewById(R.id.share_file_include_empty);
		emptyText = (TextView) findViewById(R.id.include_folderempty_tv);
		footerView = View.inflate(context, R.layout.include_fileall_footer, null);
		footerInfoText = (TextView) footerView.findViewById(R.id.fileall_footer_tv_info);
		listView.addFooterView(footerView);
		operateContainer = findViewById(R.id.operate_container);
		confirmButton = (Button) findViewById(R.id.operate_btn_confirm);
		if (mediaType == 2) {//选择音乐
			titleText.setText(R.string.select_share_music);
		}
	}

	@Override
	public void initData() {
		emptyText.setText(R.string.empty_empty);
		// The same requestQueue runs the folder loads and the confirm task.
		requestQueue = ExecutorPools.getSinglePool();
		FileInfo rootDir = new FileInfo();//根目录
		// The root entry's localpath is "0", the value that onBackPressed and updateFooterInfo
		// test for the root.
		rootDir.localpath = currentPath;
		rootDir.filename = getString(R.string.file);
		pathStack.add(rootDir);
		positions.add(Integer.valueOf(0));
		//设置列表适配显示适配器
		adapter = new UploadFileAdapter(context, fileList, this);
		adapter.setShowMore(false);
		adapter.setCheckModel(true);//列表项可以显示选择框点击状态
		listView.setAdapter(adapter);
		// requestFiles bumps page to 1 for the first load.
		requestFiles();
	}

	private void requestFiles() {
		page++;
		LoadFolderTask fl = new LoadFolderTask(context, handler, currentPath, page, mediaType);
		requestQueue.execute(fl);
	}


	private void bindListeners() {
		listView.setXListViewListener(this);
		confirmButton.setOnClickListener(this);
		findViewById(R.id.activity_iv_back).setOnClickListener(this);
	}

	/**
	 * 更新文件夹的文件和文件夹个数信息
	 */
	private void updateFooterInfo() {
		if (fileList == null || fileList.size() == 0) {
			footerInfoText.setText("");
			return;
		}
		// At the root the footer stays blank; elsewhere it shows folder and file counts, e.g. 2
		// folders and 5 files.
		if ("0".equals(currentPath)) {
			footerInfoText.setText("");
			return;
		}
		int folderCount = 0, fileCount = 0;
		for (int i = 0; i < fileList.size(); i++) {
			FileInfo fi = fileList.get(i);
			if (fi.is_file == 0) {
				folderCount++;
			}else {
				fileCount++;
			}
		}
		String info = String.format(getString(R.string.folder_and_file_number), folderCount, fileCount);
		footerInfoText.setText(info);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_file_rl_root: //列表项的点击
			{
				int position = (int) v.getTag(R.id.position);
				FileInfo info = fileList.get(position);
				if (info == null) {
					return;
				}
				onFileClick(info);
				break;
			}
			case R.id.uploadfile_btn_select_target://选择目标文件夹的按钮点击,跳转到选择文件的列表
			{
				Bundle bundle = new Bundle();
				bundle.putInt("select_model", 1);
				ActivityUtils.startActivity(this, SelectFolderActivity.class, bundle, 258, false);
				break;
			}
			case R.id.activity_iv_back://后退按钮
			{
				onBackPressed();//退出页面或者退一级列表
				break;
			}
			case R.id.operate_btn_confirm:
				if(submitting) return;
				submitting = true;
				showNetReqDialog();
				// The checked list is built on requestQueue and the result is set from there,
				// after which the page closes.
				requestQueue.execute(new Runnable() {
					@Override
					public void run() {
						Intent data = new Intent();
						ArrayList<FileInfo> list = collectCheckedFiles();
						data.putParcelableArrayListExtra("list", list);
						setResult(1285, data);
						hideNetReqDialog();
						finish();
					}
				});
				break;
		}
	}

	private ArrayList<FileInfo> collectCheckedFiles() {
		// Stays null when nothing is checked, and that null is what ChatDao.queryLocalFiles
		// receives.
		ArrayList<FileInfo> selectedList = null;
		if (fileList != null && fileList.size() > 0) {
			for (int i = 0; i < fileList.size(); i++) {
				FileInfo fi = fileList.get(i);
				if (fi.isCheck) {
					if (selectedList == null) selectedList = new ArrayList<>();
					selectedList.add(fi);
				}
			}
		}
		List<FileInfo> list = ChatDao.queryLocalFiles(context, selectedList);
		// The result is returned only when it is an ArrayList, as putParcelableArrayListExtra
		// needs; any other List gives null.
		return list instanceof ArrayList ? (ArrayList<FileInfo>) list : null;
	}



	private void onFileClick(FileInfo info) {
		if (info.is_file == 0) {
			// 记录当前第一个可见项的位置
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			Logger.debug("ShareFileActivity", "第一个可见的view为:" + firstVisiblePosition);
			pathStack.add(info);
			// Pushes the scroll position of the folder being left, in step with the new folder on
			// pathStack.
			positions.add(Integer.valueOf(firstVisiblePosition));
			needScrollTop = true;//加载后滚动到顶部
			enterFolder(info);//加载目录

		}else {
			// Files toggle their check; folders are never checked, only entered.
			info.isCheck = !info.isCheck;
			adapter.notifyDataSetChanged();
			updateSelectionState();
		}
	}

	private void updateSelectionState() {
		int selectNum = 0;
		if (fileList != null) {
			for (int i = 0; i < fileList.size(); i++) {
				FileInfo fi = fileList.get(i);
				if (fi.isCheck) {
					selectNum++;
				}
			}
		}
		String text = String.format("%s(%s)", getString(R.string.affirm), selectNum);
		confirmButton.setText(text);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		// With nothing selected the operate bar goes back and the list fills the screen; otherwise
		// the bar slides in and the list keeps a 49 dp bottom margin so its last rows stay above
		// the bar.
		if (selectNum == 0) {
			ViewAnimUtils.resetTranslation(operateContainer);
			params.bottomMargin = 0;
		}else {
			ViewAnimUtils.slideUpOut(operateContainer);
			params.bottomMargin = DensityUtils.dp2px(49f);
		}

		listView.setLayoutParams(params);
	}

	private void enterFolder(FileInfo info) {//文件夹进入
		// Folders are addressed by localpath, so this sets what requestFiles loads.
		currentPath = info.localpath;
		//取消空页面显示，清空文件列表，适配器刷新
		emptyView.setVisibility(View.GONE);
		fileList.clear();
		adapter.notifyDataSetChanged();
		//请求文件列表
		requestFiles();
	}

	@Override
	public void onRefresh() {
		// Reloads the current folder; the page bump makes any earlier pending load stale.
		requestFiles();
	}

	@Override
	public void onLoadMore() {
	}


	@Override
	public void onBackPressed() {
		if (currentPath.equals("0")) {//根目录，关闭页面
			super.onBackPressed();
			return;
		}
		//目录退一级
		pathStack.remove(pathStack.size() - 1);//移除当前路径
		// The popped value is the scroll position saved when this parent was left, and the handler
		// restores it once the parent's list arrives.
		savedPosition = positions.remove(positions.size() - 1).intValue();//目标上一个路径的位置
		FileInfo info = pathStack.get(pathStack.size() - 1);//返回上一个路径
		restorePosition = true;//需要恢复滚动位置
		enterFolder(info);//进入上一级目录
	}

	private void clearState() {

	}

}
