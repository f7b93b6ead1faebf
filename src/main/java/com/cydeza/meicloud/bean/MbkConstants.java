/*
 * Gathers app-wide codes and keys: mill and device statuses, transfer and protocol states,
 * notification types, upload kinds, action names, request and result codes, and name length
 * limits. The static helpers build per-device or per-protocol key names by formatting a prefix
 * with identifiers, so the same inputs always give the same key. Several action strings and
 * INTEGRAL_MAX_DECIMALS are not final and can be reassigned at run time.
 */
package com.cydeza.meicloud.bean;

public class MbkConstants {
	/**
	 * Mill statuses are not in severity order: offline is 0 and normal is 1.
	 */
	public static final int MILL_STATUS_NORMAL = 1;// 正常的磨机
	public static final int MILL_STATUS_OFF_LINE = 0;// 离线
	public static final int MILL_STATUS_VIOLATION = 2;// 正版不足(或者客户违规)
	public static final int MILL_STATUS_NO_DISK = 3;// 磁盘不足

	/**
	 * These ids are strings, so compare them with equals rather than ==.
	 */
	public static final String DISK_ROOT_PATH = "0";
	public static final String ROOT_PATH = "-1";

	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SEND_SUCCESS = 2;
	public static final int STATUS_SEND_ERROR = 3;
	public static final int STATUS_RECEIVING = 4;
	public static final int STATUS_AWAIT_UPLOAD = 5;
	public static final int STATUS_UPLOADED = 6;


	/**
	 * Device connection states 0 to 3, separate from the mill statuses above.
	 */
	public static final int DEVICE_STATUS_NORMAL = 0;//没有连接啊，异常啊
	public static final int DEVICE_STATUS_LOGINSUCCESS = 1;
	public static final int DEVICE_STATUS_CONNECT_ERROR = 2;
	public static final int DEVICE_STATUS_OFFLINE = 3;


	public final static String KEY_HAVE_SHARE_SPACE = "key_have_share_space";

	public final static String KEY_HAVE_FRIEND_LIST = "key_have_friend_list";

	public static final String KEY_IS_CAN_ALTER_ACCOUNT_NUMBER = "key_is_can_alter_account_number";

	/**
	 * Notification type codes 1 to 10. Show and hide variants of each dot come in pairs, such as 2
	 * and 3 for group space.
	 */
	public static final int NOTIFY_TYPE_NEW_MSG = 1;

	public static final int NOTIFY_TYPE_SHOW_GROUP_SPACE_DOT = 2;
	public static final int NOTIFY_TYPE_HIDE_GROUP_SPACE_DOT = 3;
	public static final int NOTIFY_TYPE_SHOW_FRIEND_DOT = 4;
	public static final int NOTIFY_TYPE_HIDE_FRIEND_DOT = 5;
	public static final int NOTIFY_TYPE_START_UPLOAD = 6;
	public static final int NOTIFY_TYPE_START_SCAN = 7;

	public static final int NOTIFY_TYPE_SHOW_SHARE_SPACE_DOT = 8;
	public static final int NOTIFY_TYPE_HIDE_SHARE_SPACE_DOT = 9;

	public static final int NOTIFY_TYPE_SHARE_SPACE_CHANGE = 10;

	public final static String KEY_HAVE_GROUP_LIST = "key_have_group_list";


	public static final long CUSTOMER_MEIID = 10086;
	
	/**
	 * 上传文件的类型
	 * 自动备份
	 */
	public static final int UPLOAD_KIND_AUTO = 0;
	/**
	 * Upload kind values are not contiguous: 0, 8, 11, 12 and 40.
	 */
	public static final int UPLOAD_KIND_MANUAL = 8;
	public static final int UPLOAD_KIND_SHARE_SPACE = 40;
	/**
	 * 分享之间到中间
	 */
	public static final int UPLOAD_KIND_SHARE_MIDDLE = 11;
	/**
	 * 分享群之间到最底层
	 */
	public static final int UPLOAD_KIND_SHARE_END = 12;

	public static String ACTION_DELETE_FILE = "action_delete_file";
	public static String ACTION_SHAKE_TRANSMIT_BUTTON = "action_shake_transmit_button";
	public static String ACTION_SEARCH_SKIP_FOLDER = "action_search_skip_folder";
	public static String ACTION_SKIP_FOLDER = "action_skip_folder";
	/**
	 * Unlike the action strings around it, this is a final int command code.
	 */
	public static final int COMMAND_REFRESH_FILE_ORDER_KIND = 1;

	public static String ACTION_SEND_LOGIN_103_PROTOCOL = "action_send_login_103_protocol";

	public static final String KEY_GROUP_GUIDE_COMPLETED = "key_group_guide_completed";
	/**
	 * 服务器回复用户的协议上锁了
	 */
	public static String ACTION_LOCK_SCREEN = "action_lock_screen";

	public static String ACTION_RELEASE_SCREEN = "action_release_screen";

	/**
	 * 收到登录设备的服务器推送
	 */
	public static String ACTION_LOGIN_DEVICE = "action_login_device";


	public static final int DEVICE_NAME_MAX_LENGTH = 12;

	public static final int DISK_NAME_MAX_LENGTH = 10;
	public static final int SYNC_STATUS_IN_THE_SYNC = 0;
	public static final int SYNC_STATUS_COMPLETED = 1;
	public static final int SYNC_STATUS_DISK_NONENTITY = 2;//磁盘没实体。

	/**
	 * Invite states 0, 1 and 2 line up with the status values documented on MemberInvitedBean.
	 */
	public static final int MEMBER_INVITE_STATUS_INVITATION = 0;
	public static final int MEMBER_INVITE_STATUS_ACCEPTED = 1;
	public static final int MEMBER_INVITE_STATUS_DENIED = 2;

	/**
	 * Completed is 3 and downloading is 4, so the values do not follow the order of a download.
	 */
	public static final int DOWNLOAD_STATUS_NORMAL = 0;
	public static final int DOWNLOAD_STATUS_INFO_RECEIVED = 1;
	public static final int DOWNLOAD_STATUS_ERROR = 2;
	public static final int DOWNLOAD_STATUS_COMPLETED = 3;
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 4;

	/**
	 * Not final, so any code can change this decimal limit at run time.
	 */
	public static int INTEGRAL_MAX_DECIMALS = 8;

	/**
	 * Upload states reuse the download numbering for 0 to 4 and add 5 for building a task.
	 */
	public static final int UPLOAD_STATUS_NORMAL = 0;
	public static final int UPLOAD_STATUS_INFO_CREATED = 1;
	public static final int UPLOAD_STATUS_ERROR = 2;
	public static final int UPLOADD_STATUS_COMPLETED = 3;
	public static final int UPLOAD_STATUS_UPLOADING = 4;
	public static final int UPLOAD_STATUS_BUILDING = 5;//创建上传任务。

	/**
	 * Role numbers 0 and 1 match the is_master values on MemberBean.
	 */
	public static final int ROLE_NUMBER_DEFAULT_MEMBER = 0; //默认为普通成员
	public static final int ROLE_NUMBER_MASTER = 1; //默认为群主
	public static final int SEND_CLOUD_NOTIFY_DELAYED = 10000;
	public static final int CLOUD_NOTIFY_CODE_MEMBER_INVITE = 101; //群成员邀请


	public static final int MEMBER_INVITE_ACTION_TAKE_IN = 1; //接受群邀请
	public static final int MEMBER_INVITE_ACTION_TAKE_NO = 2; //忽略群邀请

	/**
	 * Each state is a single bit (1, 2, 4, 8, 16, 32), so states can be combined and tested
	 * bitwise; for example WAITING | SENT is 2 | 4 = 6.
	 */
	public static final int PROTOCOL_STATUS_NORMAL = 1;
	public static final int PROTOCOL_STATUS_WAITING = 1 << 1;
	public static final int PROTOCOL_STATUS_SENT = 1 << 2;
	public static final int PROTOCOL_STATUS_DELIVERED = 1 << 3;
	public static final int PROTOCOL_STATUS_TIMEOUT = 1 << 4;
	public static final int PROTOCOL_STATUS_COMPLETED = 1 << 5;

	public static final String KEY_DEFAULT_ENTER_SPACE_DEVICE = "key_default_enter_space_device";

	/**
	 * 5分钟
	 */
	public static final int PROTOCOL_THREAD_IDLE_TIME_OUT = 5 * 60 * 1000;
	/**
	 * Value 10000; the underscore is only Java digit grouping.
	 */
	public static final int CHAT_MSG_DB_MAX_COUNT = 10_000;


	/**
	 * Joins prefix and device id with an underscore: ("key_x", "dev1") gives "key_x_dev1". A null
	 * argument becomes the text "null".
	 */
	public static String getKeyDeviceConfig(String s, String deviceId) {
		return String.format("%s_%s", s, deviceId);
	}

	/**
	 * Chooses a key pattern by protocol number: 618 uses an upper-case prefix with the number
	 * written in, 3901 and 3911 take one extra value, and 3903, 3905, 3910 and 3920 take two. For
	 * example, 3905 with "a", "b" gives "key_protocol_compare_time_3905_a_b". Too few extras throw
	 * ArrayIndexOutOfBoundsException, and any other protocol returns null, so callers must handle
	 * a null key.
	 */
	public static String getKeyProtocolCompareTime(int protocol, String... extra) {
		switch (protocol) {
			case 618:
				return String.format("KEY_PROTOCOL_COMPARE_TIME_618_%s", extra[0]);
			case 3901:
			case 3911:
				return String.format("key_protocol_compare_time_%s_%s", protocol, extra[0]);
			case 3903:
			case 3905:
				return String.format("key_protocol_compare_time_%s_%s_%s", protocol, extra[0], extra[1]);
			case 3910:
				return String.format("key_protocol_compare_time_%s_%s_%s", protocol, extra[0], extra[1]);
			case 3920:
				return String.format("key_protocol_compare_time_%s_%s_%s", protocol, extra[0], extra[1]);
		}
		return null;
	}

	private static final String KEY_JUST_WIFI_BACKUP_PREFIX = "key_just_wifi_backup_prefix";

	public static String getKeyJustWifiBackup(String deviceId) {
		return getKeyDeviceConfig(KEY_JUST_WIFI_BACKUP_PREFIX, deviceId);
	}

	/**
	 * The prefix is a local constant, so only this method produces these keys.
	 */
	public static String getKeyHasBeenOpenIntegral(String deviceId) {
		final String KEY_HAS_BEEN_OPEN_INTEGRAL_PREFIX = "key_has_been_open_integral_prefix";//表示该设备是否已经开启过开启积分服务功能。
		return getKeyDeviceConfig(KEY_HAS_BEEN_OPEN_INTEGRAL_PREFIX, deviceId);
	}

	public static String getKeyCanScoreSwitch(String deviceId) {
		final String KEY_CAN_SCORE_SWITCH_PREFIX = "key_can_score_switch_prefix";
		return getKeyDeviceConfig(KEY_CAN_SCORE_SWITCH_PREFIX, deviceId);
	}

	public static String getKeyOpenedAlbumBackup(String deviceId) {
		final String KEY_OPENED_ALBUM_BACKUP_PREFIX = "key_opened_album_backup_prefix";
		return getKeyDeviceConfig(KEY_OPENED_ALBUM_BACKUP_PREFIX, deviceId);

	}

	/**
	 * Keys one value per device and folder name, as
	 * key_album_backup_path_prefix_<device>_<folder>.
	 */
	public static String getKeyAlbumBackupPath(String deviceid, String foldername) {
		return String.format("key_album_backup_path_prefix_%s_%s", deviceid, foldername);

	}

	/**
	 * Formats directly instead of through getKeyDeviceConfig, but gives the same prefix_id shape.
	 */
	public static String getKeyOpenedWXBackup(String deviceid) {
		return String.format("key_opened_wx_backup_prefix_%s", deviceid);
	}

	public static String getKeyOpenedWXPhotoBackup(String deviceid) {
		return String.format("key_opened_wx_photo_backup_prefix_%s", deviceid);
	}

	public static String getKeyOpenedWXVideoBackup(String deviceid) {
		return String.format("key_opened_wx_video_backup_prefix_%s", deviceid);
	}


	public static String getKeyOpenedWXDocBackup(String deviceid) {
		return String.format("key_opened_wx_doc_backup_prefix_%s", deviceid);
	}

	public static String getKeyOpenedWXOtherFileBackup(String deviceid) {
		return String.format("key_opened_wx_other_file_backup_prefix_%s", deviceid);
	}

	/**
	 * Keyed by the long meiid: 10086 gives "key_is_selected_device_10086".
	 */
	public static String getKeyIsSelectedDevice(long meiid) {
		final String KEY_IS_SELECTED_DEVICE_PREFIX = "key_is_selected_device";
		return String.format("%s_%s", KEY_IS_SELECTED_DEVICE_PREFIX, meiid);
	}


	/***********************************************************已下为结果码********************************************************/

	public static final int RESULTCODE_REFRESH_DATA = 0x502;//数据有变化，需要刷新
	/**
	 * 从我的文件进入选择文件
	 */
	public static final int REQUESTCODE_MOVE = 0x101;

	/**
	 * 从我的文件进入选择文件夹
	 */
	public static final int REQUESTCODE_UPLOAD_FOLDER = 0x102;
	/**
	 * Request codes run from 0x101 to 0x107, that is 257 to 263, apart from the 0x5xx result
	 * codes.
	 */
	public static final int REQUESTCODE_CHECK_FILE_DETAIL = 0x103;


	public static final int REQUESTCODE_ADDCOLUMN_FILES = 0x104;

	/**
	 * 浏览器
	 */
	public static final int REQUESTCODE_BROWSE_FILE = 0x105;

	
	/**
	 * 扫码二维码
	 */
	public static final int REQUESTCODE_COMMON_QR = 0x106;

	/**
	 * 分享空间请求
	 */
	public static final int REQUESTCODE_SHARE_FILE_SPACE = 0x107;

	/**
	 * Result codes span 0x502 to 0x513 and are all distinct; 0x510 is declared before 0x509, so
	 * source order is not numeric order.
	 */
	public static final int RESULTCODE_COMMON_QR = 0x503;
	/**
	 * 在上传组件中，选择服务器上的文件
	 */
	public static final int RESULTCODE_SELECT_SERVER_FILE = 0x504;
	/**
	 * 在上传组件中，选择本地文件
	 */
	public static final int RESULTCODE_SELECT_LOCAL_FILE = 0x505;
	public static final int RESULTCODE_INIT_UPLOAD_END = 0x506;//结束初始化上传任务的页面。
	public static final int RESULTCODE_FINISH = 0x507;

	/**
	 * 进入上传的文件夹
	 */
	public static final int RESULT_CODE_ENTER_GROUP = 0x508;
	/**
	 * 进入下载接口，选择存储的文件夹
	 */
	public static final int RESULT_CODE_SELECT_FOLDER = 0x510;
	public static final int RESULT_CODE_UPDATE_NAME = 0x509;

	public static final int RESULT_CODE_DOWNLOAD_2_DEVICE = 0x511;
	public static final int RESULT_CODE_PRIORITY_UPLOAD = 0x512;
	public static final int RESULT_CODE_DELETE_UPLOAD = 0x513;
}
