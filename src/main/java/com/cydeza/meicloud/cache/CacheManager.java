/*
 * Applies successful server responses to the local database caches on a background pool, then
 * tells a listener that the response has been handled. submitUpdate queues an entity on a
 * two-thread executor, and the task calls updateCache. updateCache reads the subfunction and
 * result code, and only when the code is 0 casts the entity to its matching Entity class and
 * routes it to one private handler. Each handler turns the response fields into calls on the file,
 * share, favorite, recent, album, chat, group and device stores. Some group listing handlers also
 * save the newest modification time under a per-protocol key.
 */
package com.cydeza.meicloud.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.callback.CacheUpdateListener;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.db.AlbumDao;
import com.cydeza.meicloud.db.AlbumFileDao;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.FavoriteDao;
import com.cydeza.meicloud.db.FileShareDbManager;
import com.cydeza.meicloud.db.GroupMemberCache;
import com.cydeza.meicloud.db.LatelyManager;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.bmodel.AlbumListEntity;
import com.cydeza.meicloud.protocol.bmodel.Entity1106;
import com.cydeza.meicloud.protocol.bmodel.Entity1114;
import com.cydeza.meicloud.protocol.bmodel.Entity1115;
import com.cydeza.meicloud.protocol.bmodel.Entity1117;
import com.cydeza.meicloud.protocol.bmodel.Entity1118;
import com.cydeza.meicloud.protocol.bmodel.Entity3001;
import com.cydeza.meicloud.protocol.bmodel.Entity3102;
import com.cydeza.meicloud.protocol.bmodel.Entity3202;
import com.cydeza.meicloud.protocol.bmodel.Entity3203;
import com.cydeza.meicloud.protocol.bmodel.Entity3206;
import com.cydeza.meicloud.protocol.bmodel.Entity3224;
import com.cydeza.meicloud.protocol.bmodel.Entity3225;
import com.cydeza.meicloud.protocol.bmodel.Entity3301;
import com.cydeza.meicloud.protocol.bmodel.Entity3302;
import com.cydeza.meicloud.protocol.bmodel.Entity3601;
import com.cydeza.meicloud.protocol.bmodel.Entity3602;
import com.cydeza.meicloud.protocol.bmodel.Entity3603;
import com.cydeza.meicloud.protocol.bmodel.Entity3628;
import com.cydeza.meicloud.protocol.bmodel.Entity3629;
import com.cydeza.meicloud.protocol.bmodel.Entity3801;
import com.cydeza.meicloud.protocol.bmodel.Entity3802;
import com.cydeza.meicloud.protocol.bmodel.Entity3901;
import com.cydeza.meicloud.protocol.bmodel.Entity3903;
import com.cydeza.meicloud.protocol.bmodel.Entity3905;
import com.cydeza.meicloud.protocol.bmodel.Entity3907;
import com.cydeza.meicloud.protocol.bmodel.Entity3908;
import com.cydeza.meicloud.protocol.bmodel.Entity3910;
import com.cydeza.meicloud.protocol.bmodel.Entity3911;
import com.cydeza.meicloud.protocol.bmodel.Entity3913;
import com.cydeza.meicloud.protocol.bmodel.Entity3914;
import com.cydeza.meicloud.protocol.bmodel.Entity3915;
import com.cydeza.meicloud.protocol.bmodel.Entity3919;
import com.cydeza.meicloud.protocol.bmodel.Entity3920;
import com.cydeza.meicloud.protocol.bmodel.Entity3921;
import com.cydeza.meicloud.protocol.bmodel.Entity3924;
import com.cydeza.meicloud.protocol.bmodel.Entity3925;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("DefaultLocale")
public class CacheManager {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	public static CacheManager instance;

	/**
	 * Two worker threads, so two submitted updates can run at the same time and can finish in a
	 * different order than they were submitted; no handler can count on an earlier submission
	 * having been applied.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);

	/**
	 * Read once when the singleton is built, so MeiApp.appContext has to be set before the first
	 * getInstance call or this field stays null.
	 */
	private Context context = MeiApp.appContext;

	/**
	 * The first check skips locking once the instance exists; the second check inside the lock
	 * keeps two threads racing on the first call from each building an instance.
	 */
	public static CacheManager getInstance() {
		if (instance == null) {
			synchronized (CacheManager.class) {
				if (instance == null) {
					instance = new CacheManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private CacheManager() {

	}

	/**
	 * Returns at once. The entity is applied on a pool thread, and the callback also runs on that
	 * worker thread, not on the caller's thread.
	 */
	public void submitUpdate(IEntity entity, CacheUpdateListener callback) {
		executor.execute(new CacheUpdateThread(entity, callback));
	}

	/**
	 * Can also be called directly to apply an entity synchronously on the current thread. The
	 * callback must be non-null, because it is invoked unconditionally at the end.
	 */
	public void updateCache(IEntity entity, CacheUpdateListener callback) {
		int subfunction = entity.getSubfunction();
		int resultcode = entity.getCode();

		Logger.debug("CacheManager", "updateCache:" + subfunction + "---返回码为:" + resultcode);

		// A nonzero result code skips every handler but still reaches the callback, so the
		// listener has to check the code itself; a subfunction with no case likewise changes
		// nothing.
		if (resultcode == 0) {
			// Each case casts to the class paired with its subfunction, so an entity whose class
			// does not match its subfunction throws ClassCastException here.
			switch (subfunction) {
			case 1114:// 更新管理员邀请审核缓存
				updateGroupMember((Entity1114) entity);
				break;
			case 1106:// 注册云棒
				updateMainDevice((Entity1106) entity);
				break;
			case 1115:// 更新云棒名称
				updateDeviceName((Entity1115) entity);
				break;
			case 1117:// 创建群组
				createGroup((Entity1117) entity);
				break;
			case 1118:// 删除群组
				deleteGroup((Entity1118) entity);
				break;
			case 3001:// 基于版本号更新相册、我的文件、云盘共享列表（3001）
				updateFiles((Entity3001) entity);
				break;
			case 3102:// 重置存储（清除数据库）(3102)
				resetStorage((Entity3102) entity);
				break;
			case 3202:// 重命名相册(3202)
				renameAlbum((Entity3202) entity);
				break;
			case 3203:// 删除相册列表（3203）
				updateAlbumList((Entity3203) entity);
				break;
			case 3206:// 删除相册里的图片（3206）
				updatePhotoList((Entity3206) entity);
				break;
			case 3224:// 基于版本更新相册列表（3224）
				updateAlbums((Entity3224) entity);
				break;
			case 3225:// 基于版本更新相册内图片（3225）
				updatePhotosInAlbum((Entity3225) entity);
				break;
			case 3301:// 添加或删除收藏成功（3301）
				updateFileOperation((Entity3301) entity);
				break;
			case 3302:// accessfilelist(3302)
				updateFileShare((Entity3302) entity);
				break;
			case 3601:// 创建文件夹(3601)
				createFolder((Entity3601) entity);
				break;
			case 3602:// 重命名文件(3602)
				renameFile((Entity3602) entity);
				break;
			case 3603:// 移动、删除文件(3603)
				handleFileOperation((Entity3603) entity);
				break;
			case 3628:// 获取文件变化(我的文件、云盘共享)(3628)
				updateFileChanges((Entity3628) entity);
				break;
			case 3629:// 最近打开的记录(3629)
				updateShareFileList((Entity3629) entity);
				break;
			case 3801:// 云盘里添加或移除（3801）
				applyFileAction((Entity3801) entity);
				break;
			case 3802:// 云盘删除与恢复文件(3802)
				deleteFiles((Entity3802) entity);
				break;
			case 3901:// 群云盘目录列表(3901)
				updateShareList((Entity3901) entity);
				break;
			case 3903:// 群子目录文件列表(3903)
				updateShareFiles((Entity3903) entity);
				break;
			case 3905:// 群主页文件列表(3905)
				updateGroupFileList((Entity3905) entity);
				break;
			case 3907:// 云盘新建文件夹，请求分享操作(3907)
				updateShareFolder((Entity3907) entity);
				break;
			case 3908:// 创建云盘文件夹返回文件夹信息(3908)
				updateShareInfo((Entity3908) entity);
				break;
			case 3910:// 云盘文件夹内容变化(3910)
				updateFolderContents((Entity3910) entity);
				break;
			case 3911:// 云盘文件夹内容删除通知(3911)
				updateDeletedFiles((Entity3911) entity);
				break;
			case 3913:// 云盘文件夹同步成功通知(3913)
				updateGroupFiles((Entity3913) entity);
				break;
			case 3914:// 添加新文件夹(3914)
				addFolder((Entity3914) entity);
				break;
			case 3915:// 重命名文件夹或文件(3915)
				renameFileEntry((Entity3915) entity);
				break;
			case 3919:// 删除下载传送文件成功(3919)
				deleteRequest((Entity3919) entity);
				break;
			case 3920:// 下载传送文件成功(3920)
				insertDownloadList((Entity3920) entity);
				break;
			case 3921:// 删除下载完成的传送列表成功(3921)
				deleteCompletedRequest((Entity3921) entity);
				break;
			case 3924:// 删除上传接收列表队列成功(3924)
				updateRequestStatus((Entity3924) entity);
				break;
			case 3925:// 上传接收队列成功(3925)
				insertUploadList((Entity3925) entity);
				break;
			default:
				break;
			}
		}

		// Reached only if the chosen handler returns normally; an exception from a handler leaves
		// before the listener is told.
		callback.updateCacheCompleted(entity);
	}

	/**
	 * Carries one entity and its listener into the executor, which calls run on a pool thread
	 * instead of starting this object as its own thread.
	 */
	private class CacheUpdateThread extends Thread {
		private IEntity entity = null;
		private CacheUpdateListener callback;

		public CacheUpdateThread(IEntity entity, CacheUpdateListener callback) {
			this.entity = entity;
			this.callback = callback;
		}

		@Override
		public void run() {
			// A null entity is skipped silently. Any exception from updateCache, such as a failed
			// cast or a database error, is only printed. In both cases the listener gets no
			// completion call.
			try {
				if (entity != null) {
					updateCache(entity, callback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新上传队列状态
	 */
	private void updateRequestStatus(Entity3924 entity) {
		// is_server_req_id becomes a boolean by comparison with 1, so 0 or any other value passes
		// false.
		ChatDao.deleteUploadRequest(entity.meiid, entity.req_id, entity.is_completed, entity.is_server_req_id == 1);
	}

	private void updateDeviceName(Entity1115 entity) {
		// The in-memory session name changes only when the response is for the main device; the
		// stored binding name below is updated for any device serial.
		if (entity.getDeviceSn().equals(SessionManager.getInstance().getMainSn()))
			SessionManager.getInstance().getYunbang().yunbangname = entity.device_name;
		BindYunbangManager.getInstance().updateYunbangName(entity.getDeviceSn(), entity.device_name);
	}

	private void deleteRequest(Entity3919 entity) {
		// The same delete call as deleteCompletedRequest, except that this one passes false as the
		// last flag and 3921 passes true.
		ChatDao.deleteDownloadRequest(context, entity.meiid, entity.server_req_id, false);
	}

	private void deleteCompletedRequest(Entity3921 entity) {
		ChatDao.deleteDownloadRequest(context, entity.meiid, entity.server_req_id, true);
	}

	private void insertDownloadList(Entity3920 entity) {
		// The requests are inserted first, then the files each request carries, and the ids in
		// dellist are removed last.
		ChatDao.insertDownloadRequests(context, entity.meiid, entity.downloadlist, entity.getDeviceSn());
		if (entity.downloadlist != null) {
			for (int i = 0; i < entity.downloadlist.size(); i++) {
				DownloadRequestBean beans = entity.downloadlist.get(i);

				// Each request's files are written to the space-files table tagged with the
				// response's device serial; the result is only logged.
				int result = SpaceFilesDbManager.insertFiles(beans.filelist, entity.getDeviceSn());
				Logger.debug("CacheManager",
						"插入文件列表返回：" + result + "---文件列表数量" + (beans.filelist == null ? 0 : beans.filelist.size()));
			}
		}
		// is_completed of 1 passes true; any other value passes false.
		ChatDao.deleteDownloadRequests(context, entity.meiid, entity.dellist, entity.is_completed == 1);
	}

	private void insertUploadList(Entity3925 entity) {
		// Same order as 3920: insert requests, store their files, then delete dellist; a null
		// uploadlist skips only the file loop.
		int result = ChatDao.insertUploadRequests(entity.meiid, entity.uploadlist);
		Logger.debug("CacheManager",
				"插入上传请求表返回：" + result + "---队列数据个数：" + (entity.uploadlist == null ? 0 : entity.uploadlist.size()));
		if (entity.uploadlist != null) {
			for (int i = 0; i < entity.uploadlist.size(); i++) {
				SpaceFilesDbManager.insertFiles(entity.uploadlist.get(i).filelist, entity.getDeviceSn());
			}
		}
		ChatDao.deleteUploadRequests(context, entity.meiid, entity.dellist, entity.is_completed == 1);
	}

	/**
	 * 文件同步完成通知更新
	 */
	private void updateGroupFiles(Entity3913 entity) {
		// The files named in the notice are passed to deleteShareFiles for this user and group.
		ChatDao.deleteShareFiles(context, entity.meiid, entity.group_id, entity.filelist);
	}

	/**
	 * 群主页文件列表更新
	 */
	private void updateGroupFileList(Entity3905 entity) {
		// A null or empty list changes nothing, not even the saved time. The loop keeps the
		// largest of entity.time and each file's datemodified: with time 100 and files modified at
		// 80, 150 and 120, 150 is saved.
		if (entity.filelist != null && entity.filelist.size() > 0) {
			long timemodified = entity.time;
			for (int i = 0; i < entity.filelist.size(); i++) {
				FileInfo beans = entity.filelist.get(i);
				if (timemodified < beans.datemodified) {
					timemodified = beans.datemodified;
				}
			}
			// The key combines 3905, the group id and the query type, so each query type of a
			// group keeps its own time. Unlike 3903, the time is written even when it equals
			// entity.time, and before the files are inserted.
			ChatDao.saveConfig(entity.meiid, MbkConstants.getKeyProtocolCompareTime(3905, entity.group_id,
					String.valueOf(entity.querytype)), timemodified + "");
			ChatDao.insertGroupFiles(context, entity.meiid, entity.group_id, entity.filelist, entity.querytype,
					entity.getDeviceSn());
		}
	}

	/**
	 * 群云盘文件夹列表
	 */
	private void updateShareList(Entity3901 entity) {
		// Uses the same maximum scan over date_modified as 3905; an empty or null list skips both
		// the insert and the saved time.
		if (entity.sharelist != null && entity.sharelist.size() > 0) {
			long timemodified = entity.time;
			for (int i = 0; i < entity.sharelist.size(); i++) {
				GroupParentFilesBean beans = entity.sharelist.get(i);
				if (timemodified < beans.date_modified) {
					timemodified = beans.date_modified;
				}
			}
			// Parents are inserted before the time is saved, and the time key holds only 3901 and
			// the group id, so it has no per-query part.
			ChatDao.insertGroupParentFiles(context, entity.meiid, entity.group_id, entity.sharelist, 4);// 查询类型为4
			ChatDao.saveConfig(entity.meiid, MbkConstants.getKeyProtocolCompareTime(3901, entity.group_id),
					timemodified + "");
		}
	}

	private void updateMainDevice(Entity1106 entity) {
		// The session copy is refreshed only when a session device exists and its mainsn equals
		// the response's serial; yunbangstatus is then set to 1.
		YunbangEntity mYunbangEntity = SessionManager.getInstance().getYunbang();
		if (mYunbangEntity != null && entity.getDeviceSn() != null
				&& entity.getDeviceSn().equals(mYunbangEntity.mainsn)) {
			mYunbangEntity.yunbangname = entity.getMainsn_name();
			mYunbangEntity.model = entity.getMainsn_type();
			mYunbangEntity.meios_versionname = entity.getMeios_version();
			mYunbangEntity.version_code = entity.getMeios_inversion();
			mYunbangEntity.yunbangstatus = 1;
		}
		// The binding info and the session device status are updated for whatever serial the
		// response names, whether or not it is the main one.
		BindYunbangManager.getInstance().updateYunbangInfo(entity.getMeiid(), entity.getDeviceSn(), entity);
		SessionManager.getInstance().updateDeviceStatus(entity.getDeviceSn(), 1, entity.sessionkey,
				entity.meios_inversion);
	}

	private void updateShareFiles(Entity3903 entity) {
		// The time is saved only when some file is newer than entity.time. With time 100 and files
		// at 90 and 100 nothing is written; if one file is at 130, then 130 is written under the
		// key for this group and share.
		if (entity.filelist != null && entity.filelist.size() != 0) {
			long timemodified = entity.time;
			for (int i = 0; i < entity.filelist.size(); i++) {
				FileInfo beans = entity.filelist.get(i);
				if (beans.datemodified > timemodified) {
					timemodified = beans.datemodified;
				}
			}
			if (timemodified != entity.time) {
				ChatDao.saveConfig(entity.meiid, MbkConstants.getKeyProtocolCompareTime(3903, entity.group_id,
						entity.share_id), timemodified + "");
			}
			// The group row supplies the device serial for the child files, so this relies on
			// getGroup finding the group; the parent id is looked up from the share id.
			GroupBean beans = ChatDao.getGroup(context, entity.meiid, entity.group_id);
			long parentId = ChatDao.getGroupFileMeiidByShareId(context, entity.meiid, entity.group_id, entity.share_id);
			ChatDao.insertGroupChildFiles(context, entity.meiid, entity.group_id, entity.share_id, parentId,
					entity.filelist, beans.device_sn, 0);
		}
	}

	private void updateShareInfo(Entity3908 entity) {
		GroupParentFilesBean beans = entity.mGroupParentFilesBean;
		// A response without folder details is ignored. Otherwise the folder is stored as a group
		// parent file with query type 4, the same type that 3901 uses.
		if (beans == null) {
			return;
		}
		ChatDao.insertGroupParentFile(MeiApp.appContext, entity.meiid, entity.group_id, entity.share_id, beans.meiid,
				beans.icon_path, beans.file_count, beans.date_added, beans.date_modified, 4);
	}

	private void updateShareFolder(Entity3907 entity) {
		// The parent entry found by uuid receives the server's share id, count, icon and times;
		// then the listed child messages are marked. Both calls pass 6.
		ChatDao.updateGroupParentFile(context, entity.meiid, entity.group_id, entity.uuid, entity.share_id,
				entity.file_count, entity.icon_path, entity.date_added, entity.date_modified, 6);
		ChatDao.updateGroupChildMsgStatus(context, entity.meiid, entity.group_id, entity.share_id, entity.file_list, 6);
	}

	private void deleteGroup(Entity1118 entity) {
		ChatDao.deleteGroup(entity.meiid, entity.group_id);
	}

	private void createGroup(Entity1117 entity) {
		// A response without a group is ignored. The creator entry gets role_number 1 and a join
		// time equal to the group's update_time.
		GroupBean mGroupBean = entity.mGroupBean;
		if (mGroupBean == null) {
			return;
		}
		ChatDao.saveGroup(entity.meiid, mGroupBean);
		GroupMemberBean memberentity = new GroupMemberBean();
		memberentity.meiid = entity.meiid;
		memberentity.role_number = 1;
		memberentity.date_added = mGroupBean.update_time;
		// Type 0 also creates a chat entry and saves the creator plus each member_list id. It then
		// stores the resulting member names in entity.mDefaultName, where the listener can read
		// them. Type 1 saves only the creator; any other type saves the group alone.
		if (entity.group_type == 0) {
			ChatDao.saveChat(ChatTargetType.GROUP, entity.meiid, mGroupBean.group_id, mGroupBean.faceurl, "",
					mGroupBean.update_time);
			List<GroupMemberBean> mList = new ArrayList<GroupMemberBean>();
			mList.add(memberentity);
			if (entity.member_list != null) {
				for (int i = 0; i < entity.member_list.size(); i++) {//member_list 不包含自己
					// Members other than the creator are built fresh and keep the default
					// role_number.
					memberentity = new GroupMemberBean();
					memberentity.meiid = entity.member_list.get(i);
					memberentity.date_added = mGroupBean.update_time;
					mList.add(memberentity);
				}
			}
			ChatDao.saveGroupMembers(entity.meiid, mGroupBean.group_id, mList, entity.meiid);
			entity.mDefaultName = ChatDao.getGroupMemberNames(entity.meiid, mGroupBean.group_id);
		} else if (entity.group_type == 1)
			ChatDao.saveGroupMember(entity.meiid, mGroupBean.group_id, memberentity);
	}

	/**
	 * Ids in dellist are first dropped from the share table and get share flag 0 in the
	 * space-files table; restored files are then matched by path, not by id.
	 */
	private void deleteFiles(Entity3802 entity) {
		FileShareDbManager.deleteByFileIds(entity.dellist);// 从云盘删除，需要删除云盘数据。
		SpaceFilesDbManager.updateFileShareByFileIds(entity.dellist, 0);
		// 恢复的文件重新标记为共享并存入云盘数据
		if (entity.filelist != null && entity.filelist.size() > 0) {
			List<String> filepaths = new ArrayList<>();
			for (FileInfo fileInfo : entity.filelist) {
				filepaths.add(fileInfo.filepath);
			}

			SpaceFilesDbManager.updateFileShare(filepaths, 1);

			FileShareDbManager.saveFileInfos(entity.filelist);
		}
	}

	private void applyFileAction(Entity3801 entity) {
		// If any file failed, nothing is changed, not even for the files that succeeded.
		if (entity.faillist != null && entity.faillist.size() > 0) {
			return;
		}
		if (entity.filelist != null && entity.filelist.size() > 0) {
			List<String> filepaths = new ArrayList<>();
			for (FileInfo fileInfo : entity.filelist) {
				filepaths.add(fileInfo.filepath);
			}
			// action_kind is written as the share flag for each path; only kind 0 also deletes
			// share records, and other kinds leave the share table as it is.
			SpaceFilesDbManager.updateFileShare(filepaths, entity.action_kind);
			if (entity.action_kind == 0) {// 从云盘移除，按文件路径来删除
				FileShareDbManager.deleteByPaths(filepaths);
			}
		}
	}

	private void updateGroupMember(Entity1114 entity) {
		// Both cases act on the session's current main device and signed-in user id, not on a
		// device named in the response.
		String mainsn = SessionManager.getInstance().getMainSn();
		long meiid = SessionManager.getInstance().getUid();

		// Command 1 sets the main administrator on the binding and moves the master flag in the member cache;
		// command 2 only removes from the cache, leaving the binding's master unchanged.
		switch (entity.operate_cmd) {
		case 1:// 增加主管理
			BindYunbangManager.getInstance().updateMasterMeiid(mainsn, entity.member_meiid);
			GroupMemberCache.getInstance().updateMaster(mainsn, meiid, entity.member_meiid);
			break;
		case 2:// 删除主管理
			GroupMemberCache.getInstance().deleteByYunbangAndMeiid(mainsn, entity.member_meiid);
			break;
		default:
			break;
		}
	}

	private void resetStorage(Entity3102 entity) {
		// Nothing is cleared while is_mount is true.
		if (entity.is_mount) {
			return;
		}
		if (entity.select_all) {// 删除所有文件
			SpaceFilesDbManager.deleteAllFiles();
		} else {
			// An empty storage_path clears nothing; otherwise the path itself is removed, then
			// entries matched by deleteByParentPath.
			if (!TextUtils.isEmpty(entity.storage_path)) {
				SpaceFilesDbManager.deleteByPath(entity.storage_path);
				SpaceFilesDbManager.deleteByParentPath(entity.storage_path);
			}
		}
	}

	private void updateFileShare(Entity3302 entity) {
		// Removals run before inserts, so an id present in both lists ends up stored as a
		// favorite.
		FavoriteDao.getInstance().removeFavorites(entity.dellist);
		FavoriteDao.getInstance().insertFavorites(entity.filelist, entity.getDeviceSn());
	}

	private void updateFileOperation(Entity3301 entity) {
		// operate_kind 0 removes the favorites and 1 adds them, both by file id; any other value,
		// or an empty or null list, changes nothing.
		if (entity.filelist != null && entity.filelist.size() != 0) {
			List<String> fileids = new ArrayList<>();
			for (FileInfo fileInfo : entity.filelist) {
				fileids.add(fileInfo.fileid);
			}
			if (entity.operate_kind == 0) {
				FavoriteDao.getInstance().removeFavorites(fileids);
			} else if (entity.operate_kind == 1) {
				FavoriteDao.getInstance().addFavorites(fileids);
			}
		}
	}

	private void updateShareFileList(Entity3629 entity) {
		// Deletes run before saves, so an entry in both lists stays in the recent list.
		LatelyManager.getInstance().deleteByIds(entity.dellist);
		LatelyManager.getInstance().saveLatelyBeans(entity.filelist, entity.getDeviceSn());
	}

	private void updatePhotoList(Entity3206 entity) {
		AlbumFileDao.getInstance().deleteByFileIds(entity.imagelist);
	}

	private void updateAlbumList(Entity3203 entity) {
		// Album rows and their file links are both removed, so no cached file link points at a
		// deleted album.
		AlbumDao.getInstance().deleteAlbumsByIds(entity.albumlist);
		AlbumFileDao.getInstance().deleteByAlbumIds(entity.albumlist);
	}

	private void renameAlbum(Entity3202 entity) {
		AlbumDao.getInstance().renameAlbum(entity.albumid, entity.newname);
	}

	private void updatePhotosInAlbum(Entity3225 entity) {
		// Photos are written to the space-files table before being linked to the album. The
		// deletions run last, so an id in both photolist and dellist ends unlinked.
		SpaceFilesDbManager.insertFiles(entity.photolist, entity.getDeviceSn());
		AlbumFileDao.getInstance().insertAlbumFiles(entity.albumid, entity.photolist);
		AlbumFileDao.getInstance().deleteByFileIds(entity.dellist);
	}

	private void updateAlbums(Entity3224 entity) {
		// Deletions run before inserts. For each album, only firstFileInfo is linked and stored
		// here.
		AlbumDao.getInstance().deleteAlbumsByIds(entity.dellist);
		AlbumDao.getInstance().insertAlbums(entity.albumlist);
		AlbumFileDao.getInstance().deleteByAlbumIds(entity.dellist);
		if (entity.albumlist != null && entity.albumlist.size() > 0) {
			for (AlbumListEntity albumBean : entity.albumlist) {
				AlbumFileDao.getInstance().insertAlbumFile(albumBean.albumid, albumBean.firstFileInfo);
				SpaceFilesDbManager.insertFile(albumBean.firstFileInfo);
			}
		}
	}

	private void updateFileChanges(Entity3628 entity) {
		// The timing covers only these three writes and is only logged.
		long startTime = System.currentTimeMillis();
		// Ids removed from the file table are also dropped from the recent list, but not from the
		// share table as 3001 does.
		SpaceFilesDbManager.insertFiles(entity.filelist, entity.getDeviceSn());
		SpaceFilesDbManager.deleteByFileIds(entity.dellist);
		LatelyManager.deleteByFileIds(entity.dellist);
		Logger.debug("CacheManager", "更新3628耗时：" + (System.currentTimeMillis() - startTime));
	}

	private void createFolder(Entity3601 entity) {
		SpaceFilesDbManager.insertFolder(entity.folder_path, entity.folder_name);
	}

	/**
	 * Only kinds 1 (move) and 3 (delete) change anything, and only the cached rows change, not
	 * files on disk.
	 */
	private void handleFileOperation(Entity3603 entity) {

		List<String> targetLists = entity.filelist;
		switch (entity.action_kind) {
		case 1:// 移动文件和文件夹，目标文件名采用原文件名
			List<String> targets1 = new ArrayList<>();
			// Paths in faillist are left out: with filelist "/a/x.txt" and "/a/y", faillist "/a/y"
			// and target "/b", only x moves, to "/b/x.txt".
			boolean isFail = (entity.faillist != null && entity.faillist.size() > 0);
			for (String target : targetLists) {
				if (isFail) {
					if (!entity.faillist.contains(target)) {
						targets1.add(target);
					}
				} else {
					targets1.add(target);
				}
			}

			for (String path : targets1) {
				// Empty paths are skipped; each remaining path keeps its own name under
				// target_folder_path.
				if (TextUtils.isEmpty(path)) {
					continue;
				}
				File file = new File(path);
				File dest = new File(entity.target_folder_path, file.getName());
				SpaceFilesDbManager.moveFile(path, dest.getAbsolutePath());
			}
			break;
		case 3:// 删除文件和文件夹
			// The deletions run inside a transaction on this database. setTransactionSuccessful is
			// reached only if no call throws, so writes made through this database commit together
			// or roll back at endTransaction. The ids are read before the rows go, because the
			// recent, favorite and album cleanups need them.
			SQLiteDatabase db = DatabaseManager.getOldDatabase();
			db.beginTransaction();
			try {
				List<String> fileIds = SpaceFilesDbManager.queryFileIds(targetLists);// 删除前先查询id
				int result = SpaceFilesDbManager.deleteByPaths(targetLists);
				LatelyManager.deleteByFileIds(fileIds);
				FavoriteDao.getInstance().removeFavorites(fileIds);
				AlbumFileDao.getInstance().deleteByFileIds(fileIds);
				int shareResult = FileShareDbManager.deleteByPaths(targetLists);
				db.setTransactionSuccessful();
				Logger.debug("CacheManager", "删除fileShare:" + shareResult);
				Logger.debug("CacheManager", "删除返回值为:" + result);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			break;
		default:
			break;
		}
	}

	private void renameFile(Entity3602 entity) {
		// is_file of 1 renames a file; any other value is taken as a folder. Either way, the
		// space-files and share tables are both renamed.
		if (entity.is_file == 1) {// 重命名文件
			SpaceFilesDbManager.renameFile(entity.filepath, entity.newname);
			FileShareDbManager.renameFile(entity.filepath, entity.newname);
		} else {// 重命名文件夹
			SpaceFilesDbManager.renameFolder(entity.filepath, entity.newname);
			FileShareDbManager.renameFolder(entity.filepath, entity.newname);
		}
	}

	private void updateFiles(Entity3001 entity) {
		// Removed ids are cleared from the file, share and recent tables, and the counts are only
		// logged.
		int insertresult = SpaceFilesDbManager.insertFiles(entity.filelist, entity.getDeviceSn());
		int delresult = SpaceFilesDbManager.deleteByFileIds(entity.dellist);
		FileShareDbManager.deleteByFileIds(entity.dellist);
		LatelyManager.deleteByFileIds(entity.dellist);
		Logger.debug("CacheManager", "更新3001，1insertFiles:" + insertresult + "---del:" + delresult);
	}

	private void updateFolderContents(Entity3910 entity) {
		// Same maximum scan as 3903, keyed by group and folder path and saved as a long: with
		// compare_time 500 and files at 400 and 700, 700 is saved.
		long timemodified = entity.compare_time;
		if (entity.filelist != null && entity.filelist.size() > 0) {
			for (int i = 0; i < entity.filelist.size(); i++) {
				FileInfo fileInfo = entity.filelist.get(i);
				if (fileInfo.datemodified > timemodified) {
					timemodified = fileInfo.datemodified;
				}
			}
		}
		if (timemodified != entity.compare_time) {
			ChatDao.saveConfigLong(entity.meiid, MbkConstants.getKeyProtocolCompareTime(3910, entity.group_id,
					entity.folder_path), timemodified);
		}
		// Runs even when filelist is null or empty; the list is passed through as is.
		ChatDao.insertShareFiles(context, entity.meiid, entity.group_id, entity.filelist);
	}

	private void updateDeletedFiles(Entity3911 entity) {
		// The scan uses the deleted entries' datemodified, and the key holds only 3911 and the
		// group id.
		long timemodified = entity.compare_time;
		if (entity.dellist != null && entity.dellist.size() > 0) {
			for (int i = 0; i < entity.dellist.size(); i++) {
				FileInfo fileInfo = entity.dellist.get(i);
				if (fileInfo.datemodified > timemodified) {
					timemodified = fileInfo.datemodified;
				}
			}
		}
		if (timemodified != entity.compare_time) {
			ChatDao.saveConfigLong(entity.meiid, MbkConstants.getKeyProtocolCompareTime(3911, entity.group_id),
					timemodified);
		}
		ChatDao.deleteOutdatedShareFiles(context, entity.meiid, entity.group_id, entity.dellist);
	}

	private void addFolder(Entity3914 entity) {
		// The response carries only the id, path and name; added and modified times come from the
		// device clock at the moment of handling.
		FileInfo fileInfo = new FileInfo();
		fileInfo.fileid = entity.fileid;
		fileInfo.parentPath = entity.folder_path;
		fileInfo.dateadded = fileInfo.datemodified = System.currentTimeMillis();
		fileInfo.meiid = entity.meiid;
		fileInfo.filename = entity.folder_name;
		fileInfo.yunbang_sn = entity.getDeviceSn();
		ChatDao.insertShareFile(context, entity.meiid, entity.group_id, fileInfo, 0);
	}

	private void renameFileEntry(Entity3915 entity) {
		// The entry is found by group, folder path and file id, and only its name changes.
		ChatDao.updateShareFileName(context, entity.meiid, entity.group_id, entity.folder_path, entity.fileid,
				entity.new_filename);
	}
}
