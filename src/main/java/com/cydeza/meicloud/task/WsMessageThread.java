/*
 * Receives websocket JSON messages on a background consumer thread and acts on each one by its
 * "function" field. Chat messages, friend requests and group-member changes are stored through
 * ChatDao, and observers are then notified so screens refresh. A single lazily created instance
 * starts the consumer thread that blocks on a queue filled by enqueue. It also creates a
 * HandlerThread-backed handler that receives gateway replies for shared-file queries. When a
 * message refers to a user or group not yet stored locally, details are fetched with Volley POST
 * requests and saved on a pool thread. The shared-file flow chains a 3908 directory query into
 * 3903 list queries, paged 30 at a time.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.bmodel.Entity3903;
import com.cydeza.meicloud.protocol.bmodel.Entity3908;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud624Entity;
import com.cydeza.meicloud.protocol.model.Cloud625Entity;
import com.cydeza.meicloud.protocol.model.Cloud626Entity;
import com.cydeza.meicloud.protocol.ws.WSProtocol4001;
import com.cydeza.meicloud.protocol.ws.WSProtocol4002;
import com.cydeza.meicloud.protocol.ws.WSProtocol4003;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.GroupMessageUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.SoundPlayer;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * 此类用于处理Websocket的消息
 */
public class WsMessageThread extends Thread {
    /**
     * 单例
     */
    public static WsMessageThread instance;

    /**
     * 消息队列
     */
    private LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();

    /**
     * Loop flag for run: set true when the loop starts and reset to false in its finally block.
     * Only the run loop reads it.
     */
    private boolean running;

    /**
     * Application context taken from MeiApp, used for DAO calls, vibration and the sound player.
     */
    private Context context;

    /**
     * Bound to the HandlerThread's looper and passed to Entity3903 and Entity3908, so gateway
     * replies are handled on that thread rather than on the queue-consuming thread.
     */
    private WsMessageHandler handler;

    /**
     * Plays R.raw.msgtoast; it is loaded once in initHandler and played for chat messages whose
     * meiid is 10086.
     */
    private SoundPlayer toastPlayer;

    /**
     * Reached only through getInstance. start() runs first, so the consumer loop may already be
     * waiting on the queue while context and handler are still being assigned.
     */
    private WsMessageThread() {
        /**
         * 开启线程 start
         */
        start();

        context = MeiApp.appContext;

        // The handler and the sound player are created here, so both exist once the constructor
        // returns to getInstance.
        initHandler();
    }

    private void initHandler() {
        // The HandlerThread must be started before getLooper, because getLooper only returns a
        // looper for a running thread and waits until that looper is ready.
        HandlerThread thread = new HandlerThread("WSMsgThread");
        thread.start();

        Looper looper = thread.getLooper();

        handler = new WsMessageHandler(looper);

        toastPlayer = new SoundPlayer(R.raw.msgtoast);
        toastPlayer.init(context);
    }

    /**
     * Uses double-checked locking on the class. Because run's finally block sets instance back to
     * null, a call made after the loop has ended builds a new thread with a new, empty queue.
     */
    public static WsMessageThread getInstance() {

        if (instance == null) {
            synchronized (WsMessageThread.class) {
                if (instance == null) {
                    instance = new WsMessageThread();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        super.run();

        // The loop only ends through an exception. dispatchMessage catches its own errors, so in
        // practice this is an InterruptedException from take.
        running = true;
        try {
            while (running) {
                // Blocks until enqueue supplies a string. The queue rejects null on put, so only
                // empty strings reach the check below.
                String message = messageQueue.take();
                // 消息为空，跳过
                if (TextUtils.isEmpty(message)) continue;

                //处理消息
                dispatchMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 将实例置空
            running = false;
            // Clearing the singleton lets the next getInstance call create and start a fresh
            // consumer; messages still queued here are not carried over.
            instance = null;
        }
    }

    /**
     * 处理具体的消息，并且保存
     *
     * @param message 消息
     */
    private void dispatchMessage(String message) {

        try {

            Logger.debug("WSMsgThread", "处理消息：" + message);

            // A malformed string or a missing "function" key throws here and is caught below, so
            // that message is logged and dropped while the loop continues.
            JSONObject jsonObject = new JSONObject(message);

            int func = jsonObject.getInt("function");

            // Function values other than 4001, 4002 and 4003 fall through the switch and are
            // ignored without logging.
            switch (func) {

                case 4001:
                    // 聊天消息
                    handleChatMessage(message);
                    break;
                case 4002:
                    // 有新的好友验证信息来了
                    handleFriendRequest(message);
                    break;
                case 4003:
                    // 群成员变动
                    handleGroupMembers(message);
                    break;
            }
        } catch (Exception e) {
            Logger.error("WSMsgThread", "处理消息发生了异常：", e);
        }
    }

    /**
     * 处理group/friend的消息 无论是群消息还是好友消息都用4001
     *
     * @param message 消息json
     */
    private void handleChatMessage(String message) {

        // The same string is parsed a second time, now with Gson, into the typed protocol object.
        Gson gson = new Gson();

        WSProtocol4001 protocol4001 = gson
                .fromJson(message, WSProtocol4001.class);

        MessageType msgType = null;

        // 处理消息的类型
        if (protocol4001.msg_type == MessageType.TEXT_MESSAGE.getValue()) {
            // 判断是否是发出去的文字消息
            if (protocol4001.meiid == protocol4001.send_meiid) {
                msgType = MessageType.SEND_TEXT_MESSAGE;
            } else {
                msgType = MessageType.TEXT_MESSAGE;
            }
        } else if (protocol4001.msg_type == MessageType.SHARE_FILE.getValue()) {
            // 判断是否是自己发出去的共享文件消息
            if (protocol4001.meiid == protocol4001.send_meiid) {
                msgType = MessageType.SEND_SHARE_FILE;
            } else {
                msgType = MessageType.SHARE_FILE;
            }
        }
        else if(protocol4001.msg_type == MessageType.NEW_CHANGE.getValue()){
            // NEW_CHANGE messages are not saved as chat messages; they only set a group flag in
            // handleNewChange.
            handleNewChange(protocol4001);
            return;
        }

        // Message types other than text, share file and new change leave msgType null and are
        // dropped here.
        if (msgType == null) return;

        ChatTargetType targetType = null;

        // targer_type 0 maps to a friend chat and 1 to a group chat. Any other value is dropped
        // before anything is saved.
        if (protocol4001.targer_type == 0) {
            targetType = ChatTargetType.FRIEND;

        } else if (protocol4001.targer_type == 1) {
            targetType = ChatTargetType.GROUP;
        }

        if (targetType == null) return;

        // Only when the meiid equals 10086 does the device vibrate and play the toast sound; other
        // messages are stored silently.
        if (protocol4001.meiid == 10086) {
            FileUtils.vibrate(context);
            toastPlayer.play();  // 播放提示音
        }

        int isShown = 0;

        // The check uses the raw msg_type, so both sent and received share-file messages are
        // stored with isShown 4, and every other message with 0.
        if (protocol4001.msg_type == MessageType.SHARE_FILE.getValue()) {
            isShown = 4;
        }

        // The message row is written before the conversation update, so that updateNewestMessage
        // can pick up this message as the newest one.
        ChatDao.saveChatMessage(context, targetType, msgType,
                protocol4001.meiid, protocol4001.targer_id,
                protocol4001.send_meiid, protocol4001.msg_content,
                protocol4001.id, isShown, protocol4001.msg_time);

        // The return value is treated as the number of conversation rows updated. When it is 0,
        // the friend or group is handled as unknown, and its details are fetched so the
        // conversation can be created in the request callback.
        int count = ChatDao.updateNewestMessage(context, protocol4001.meiid, targetType, protocol4001.targer_id);

        /* 如果等于0 说明需要处理新的好友或者陌生人...在此处处理 */
        if (count == 0) {

            if (protocol4001.targer_type == 0) {
                // 查询陌生人
                fetchUserInfo(protocol4001);

            } else if (protocol4001.targer_type == 1) {
                // 查询群组
                fetchGroupInfo(protocol4001);
            }
        } else {
            /* 需要处理共享组 */
            ChatDao.increaseNewestCount(protocol4001.meiid, targetType, protocol4001.targer_id);
            // For group share-file messages, msg_content is decoded to get the share_id, and the
            // group's stored device_sn tells the gateway which device to query. A friend share
            // file only bumps the count.
            if(protocol4001.targer_type == 1 && protocol4001.msg_type == MessageType.SHARE_FILE.getValue()){ // 群消息的共享消息
                GroupParentFilesBean fileBean = GroupMessageUtils.decodeGroupFiles(protocol4001.msg_content);

                //发送查询共享目录内容消息
                requestShareFile(ChatDao.getGroup(context,protocol4001.meiid,protocol4001.targer_id).device_sn,protocol4001.meiid,protocol4001.targer_id,fileBean.share_id);
            }

            // 推送界面
            FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null);

        }
    }

    /**
     * Handles NEW_CHANGE messages. Only group messages set the group's new-change flag to 1, and
     * observers are notified only when at least one row was updated.
     */
    private void handleNewChange(WSProtocol4001 protocol4001){

        if(protocol4001.targer_type != 1) return; // 不是群消息

        int result = ChatDao.updateGroupNewChange(protocol4001.meiid,protocol4001.targer_id,1);

        Logger.info("WSMsgThread","修改共享空间消息变动返回："+result);

        if(result > 0){
            FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_SHARE_SPACE_CHANGE,null); // 推送界面
        }
    }

    /**
     * 获取群组信息
     *
     * @param protocol4001 聊天消息协议
     */
    private void fetchGroupInfo(final WSProtocol4001 protocol4001) {

        // Fetches group details with a Cloud625 POST request. A response code other than 0 does
        // nothing, and network errors go to the shared FileUtils error listener.
        RequestQueue requestQueue = MyVolley.getRequestQueue();

        final Cloud625Entity entity625 = new Cloud625Entity();
        entity625.group_id = protocol4001.targer_id;
        entity625.meiid = protocol4001.meiid;

        GsonRequest<Cloud625Entity> groupRequest = new GsonRequest<Cloud625Entity>(
                Request.Method.POST, ServerUrl.defaultUrl, Cloud625Entity.class,
                new Response.Listener<Cloud625Entity>() {
                    @Override
                    public void onResponse(Cloud625Entity response) {

                        // 获取群组信息成功
                        if (response.code == 0) {

                            // 使用线程池保存获取到到的消息
                            ExecutorPools.getPool3().execute(new Runnable() {
                                @Override
                                public void run() {

                                    // 保存自己 也就是群组人员
                                    ChatDao.insertGroupMember(protocol4001.meiid,
                                            protocol4001.targer_id,
                                            response.master_meiid,
                                            1,
                                            response.create_time);
                                    ChatDao.insertGroup(protocol4001.meiid,
                                            response.group_id,
                                            response.master_meiid,
                                            response.group_name,
                                            response.faceurl,
                                            response.device_sn,
                                            response.role_number,
                                            response.create_time,
                                            response.update_time,
                                            response.group_type);
                                    ChatDao.saveChat(ChatTargetType.GROUP,
                                            protocol4001.meiid,
                                            response.group_id,
                                            response.faceurl,
                                            "", protocol4001.msg_time);

                                    ChatDao.increaseNewestCount(protocol4001.meiid,
                                            ChatTargetType.GROUP,
                                            protocol4001.targer_id);

                                    ChatDao.updateNewestMessage(context,
                                            protocol4001.meiid,
                                            ChatTargetType.GROUP,
                                            protocol4001.targer_id);

                                    // 还需要保存群组成员
                                    fetchGroupMembers(protocol4001.meiid, response.group_id, response.master_meiid);

                                    // Repeats the share-file directory query from
                                    // handleChatMessage, using the device_sn from the response
                                    // because the group was not stored locally before.
                                    if(protocol4001.msg_type == MessageType.SHARE_FILE.getValue()){
                                        // 是共享信息
                                        GroupParentFilesBean fileBean = GroupMessageUtils.decodeGroupFiles(protocol4001.msg_content);

                                        requestShareFile(response.device_sn,protocol4001.meiid,response.group_id,fileBean.share_id);
                                    }

                                }
                            });
                        }
                    }
                }, FileUtils.getErrorListener(context, false), entity625) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The POST form body is the entity's own parameter map; the same pattern is used
                // by every request in this class.
                return entity625.getParams();
            }
        };

        requestQueue.add(groupRequest);
    }

    /**
     * 获取陌生人信息
     *
     * @param protocol4001 聊天消息协议
     */
    private void fetchUserInfo(final WSProtocol4001 protocol4001) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();

        final Cloud626Entity entity626 = new Cloud626Entity();

        entity626.addQueryUser(protocol4001.send_meiid);

        GsonRequest<Cloud626Entity> userRequest = new GsonRequest<Cloud626Entity>(
                Request.Method.POST, ServerUrl.defaultUrl,
                Cloud626Entity.class,
                new Response.Listener<Cloud626Entity>() {
                    @Override
                    public void onResponse(Cloud626Entity response) {

                        if (response.code == 0) {

                            // An empty or missing user list ends the flow, so the message stays
                            // saved but no conversation row is created for it.
                            if (response.userlist == null || response.userlist.size() == 0)
                                return;

                            ExecutorPools.getPool3().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first user returned is used, since exactly one id
                                    // was queried.
                                    UserDetailBean userDetailBean = response.userlist.get(0);

                                    ChatDao.saveUser(userDetailBean);

                                    ChatDao.saveChat(ChatTargetType.FRIEND,
                                            protocol4001.meiid,
                                            protocol4001.targer_id,
                                            userDetailBean.faceurl, "",
                                            protocol4001.msg_time);

                                    ChatDao.increaseNewestCount(protocol4001.meiid,
                                            ChatTargetType.FRIEND,
                                            protocol4001.targer_id);

                                    // The friend conversation is keyed by the target id.
                                    ChatDao.updateNewestMessage(context,
                                            protocol4001.meiid,
                                            ChatTargetType.FRIEND,
                                            protocol4001.targer_id);

                                    FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null); //推送界面刷新
                                }
                            });
                        }
                    }
                }, FileUtils.getErrorListener(context, false), entity626) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return entity626.getParams();
            }
        };

        requestQueue.add(userRequest);
    }

    /**
     * 获取群组中的人
     *
     * @param meiId     当前用户id
     * @param groupId   获取群组的id
     * @param master_id 群主id
     */
    public void fetchGroupMembers(long meiId, String groupId, final long master_id) {

        RequestQueue requestQueue = MyVolley.getRequestQueue();

        final Cloud624Entity entity624 = new Cloud624Entity();
        entity624.meiid = meiId;
        entity624.group_id = groupId;

        GsonRequest<Cloud624Entity> memberRequest = new GsonRequest<Cloud624Entity>(
                Request.Method.POST, ServerUrl.defaultUrl,
                Cloud624Entity.class,
                new Response.Listener<Cloud624Entity>() {
                    @Override
                    public void onResponse(Cloud624Entity response) {
                        if (response.code == 0) {

                            ExecutorPools.getPool3().execute(new Runnable() {
                                @Override
                                public void run() {

                                    // 保存成员

                                    ChatDao.saveUsers(response.userlist);

                                    ChatDao.saveGroupMembers(response.meiid,
                                            response.group_id,
                                            response.userlist,
                                            master_id);

                                    FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null);
                                }
                            });
                        }
                    }
                }, FileUtils.getErrorListener(context, false), entity624) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return entity624.getParams();
            }
        };

        requestQueue.add(memberRequest);
    }

    /**
     * 处理加好友请求
     *
     * @param message 消息
     */
    private void handleFriendRequest(String message) {
        // Handles 4002 friend-verification messages.
        Gson gson = new Gson();

        WSProtocol4002 protocol4002 = gson
                .fromJson(message, WSProtocol4002.class);

        // 是否由好友
        boolean isFriend = ChatDao.isFriend(protocol4002.meiid,
                protocol4002.friend_meiid);

        if (!isFriend) {
            ChatDao.saveNewFriend(context, protocol4002);

            Logger.debug("WSMsgThread", "有好友验证消息过来：进行通知");

            FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_SHOW_FRIEND_DOT, null); // 推送通知
        }
    }

    /**
     * 处理群成员变动的信息 - 4003
     *
     * @param message 消息
     */
    private void handleGroupMembers(String message) {
        // Handles 4003 group-member changes. The event is always stored as a NEWEST_MEMBER message
        // with isShown 0. The member and conversation steps run only when the list of affected
        // members is non-empty; an empty list saves the message without any refresh.
        Gson gson = new Gson();

        WSProtocol4003 protocol4003 = gson
                .fromJson(message, WSProtocol4003.class);

        ChatDao.saveChatMessage(context, ChatTargetType.GROUP,
                MessageType.NEWEST_MEMBER, protocol4003.meiid,
                protocol4003.group_id, protocol4003.opeate_meiid,
                protocol4003.getSaveJson(), protocol4003.id, 0, protocol4003.msg_time);

        /* 是群增加的群成员 */
        if (protocol4003.list != null && protocol4003.list.size() > 0) {
            // Placeholder member rows carry only the member id from by_meiid and the message time
            // as date_added. The full profiles come later from fetchGroupMembers.
            List<GroupMemberBean> userlist = new ArrayList<>();

            for (int i = 0; i < protocol4003.list.size(); i++) {

                GroupMemberBean bean = new GroupMemberBean();

                bean.date_added = protocol4003.msg_time;
                bean.meiid = protocol4003.list.get(i).by_meiid;

                userlist.add(bean);
            }

            // The group owner is read from the local database, so the members are saved against
            // the owner already stored for that group.
            long masterId = ChatDao.getGroupMasterId(protocol4003.meiid,
                    protocol4003.group_id);

            ChatDao.saveGroupMembers(protocol4003.meiid,
                    protocol4003.group_id, userlist, masterId);

            // 获取群成员信息
            fetchGroupMembers(protocol4003.meiid, protocol4003.group_id, masterId);

            // Here the count is increased whatever the update result is. In handleChatMessage, by
            // contrast, it is increased only when the conversation update succeeded.
            int result = ChatDao.updateNewestMessage(context, protocol4003.meiid,
                    ChatTargetType.GROUP, protocol4003.group_id);

            ChatDao.increaseNewestCount(protocol4003.meiid, ChatTargetType.GROUP, protocol4003.group_id);

            // 更新消息失败,显示没有这个群组
            if (result < 1) {
                Logger.debug("WSMsgThread", "没有更新成功，需要获取群消息");

                RequestQueue requestQueue = MyVolley.getRequestQueue();

                final Cloud625Entity entity625 = new Cloud625Entity();
                entity625.group_id = protocol4003.group_id;
                entity625.meiid = protocol4003.meiid;

                GsonRequest<Cloud625Entity> groupRequest = new GsonRequest<Cloud625Entity>(
                        Request.Method.POST, ServerUrl.defaultUrl, Cloud625Entity.class,
                        new Response.Listener<Cloud625Entity>() {
                            @Override
                            public void onResponse(Cloud625Entity response) {

                                // 获取群组信息成功
                                if (response.code == 0) {

                                    // 使用线程池保存获取到到的消息
                                    ExecutorPools.getPool3().execute(new Runnable() {
                                        @Override
                                        public void run() {

                                            // 保存自己 也就是群组人员
                                            ChatDao.insertGroupMember(protocol4003.meiid,
                                                    protocol4003.group_id,
                                                    response.master_meiid,
                                                    1,
                                                    response.create_time);
                                            ChatDao.insertGroup(protocol4003.meiid,
                                                    response.group_id,
                                                    response.master_meiid,
                                                    response.group_name,
                                                    response.faceurl,
                                                    response.device_sn,
                                                    response.role_number,
                                                    response.create_time,
                                                    response.update_time,
                                                    response.group_type);
                                            ChatDao.saveChat(ChatTargetType.GROUP,
                                                    protocol4003.meiid,
                                                    response.group_id,
                                                    response.faceurl,
                                                    "", protocol4003.msg_time);

                                            ChatDao.updateNewestMessage(context,
                                                    protocol4003.meiid,
                                                    ChatTargetType.GROUP,
                                                    protocol4003.group_id);

                                            ChatDao.increaseNewestCount(protocol4003.meiid,
                                                    ChatTargetType.GROUP,
                                                    protocol4003.group_id);

                                            // 还需要保存群组成员
                                            fetchGroupMembers(protocol4003.meiid, response.group_id, response.master_meiid);
                                        }
                                    });
                                }
                            }
                        }, FileUtils.getErrorListener(context, false), entity625) {
                    @Override
                    protected Map<String, String> getParams()
                            throws AuthFailureError {
                        return entity625.getParams();
                    }

                };

                requestQueue.add(groupRequest);
            } else {
                Logger.debug("WSMsgThread", "更新成功，直接处理新消息");

                FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null); // 推送刷新界面
            }
        }
    }

    /**
     * 添加消息到队列中去
     *
     * @param json json
     */
    public void enqueue(String json) {
        try {
            messageQueue.put(json);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发起查询分享内容的请求
     */
    public void requestShareFile(String deviceSn, long meiid, String groupId, String shareId) {
        Entity3908 entity3908 = new Entity3908();

        entity3908.meiid = meiid;
        entity3908.group_id = groupId;
        entity3908.share_id = shareId;
        entity3908.setHandler(handler);
        entity3908.setDeviceSn(deviceSn);
        entity3908.setResType(1032);

        ClientConnectFactory.getInstance().sendEntity(entity3908);
    }

    /**
     * Sends a 3903 list query for one share, starting from the time stored in config under a key
     * built from 3903, the group and the share id.
     */
    public void requestShareFileList(String deviceSn, long meiid, String groupId, String shareId) {
        Entity3903 entity3903 = new Entity3903();

        entity3903.meiid = meiid;
        entity3903.group_id = groupId;
        entity3903.share_id = shareId;
        entity3903.setDeviceSn(deviceSn);

        /* 从数据库中查询最新的消息时间 */
        long requestTime = 0;
        // A stored value that cannot be parsed as a number leaves requestTime at 0.
        try{
            requestTime = ChatDao.getConfigLong(meiid, MbkConstants.getKeyProtocolCompareTime(3903, groupId, shareId));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }

        entity3903.time = requestTime;
        // The page size of 30 is also the threshold handleShareFileList uses to decide whether to
        // ask for another page.
        entity3903.querynums = 30;
        entity3903.setHandler(handler);
        entity3903.setResType(1032);

        ClientConnectFactory.getInstance().sendEntity(entity3903);
    }

    /**
     *  处理网关返回的protocol信息，根据case跳转方法
     * @param entity 返回的protocol
     */
    private void dispatchEntity(IEntity entity) {
        // Replies are routed by their subfunction, and each cast matches the entity type sent for
        // that code. Other subfunctions are ignored.
        if (entity == null) return;
        int function = entity.getSubfunction();
        switch (function) {
            case 3903:
                // 查询群组分享内容
                handleShareFileList((Entity3903) entity);
                break;
            case 3908:
                // 发起查询某个共享目录的请求的回复
                handleShareFile((Entity3908) entity);
                break;
        }
    }

    /**
     *  处理共享列表内容
     * @param entity3903 共享列表的回复
     */
    private void handleShareFileList(Entity3903 entity3903) {

        // A failed reply stops the paging without changing the message status and without a
        // refresh.
        if (entity3903.getCode() != 0) return;

        int listCounts = entity3903.filelist != null ? entity3903.filelist.size() : 0;

        // A full page means more items may remain. For example, 30 items trigger another request,
        // while 12 items (or a null list, counted as 0) mark the group message status as 0 and end
        // the chain.
        if(listCounts == entity3903.querynums){
            // 需要再次请求这个内容
            requestShareFileList(entity3903.getDeviceSn(),entity3903.meiid,entity3903.group_id,entity3903.share_id);
        }
        else{
            /* 数据库操作该条消息为已经处理完毕在等待所有消息处理完毕 */
            ChatDao.updateGroupParentMsgStatus(context,entity3903.meiid,entity3903.group_id,entity3903.share_id,0);
        }

        // 推送刷新
        FileUtils.notifyObservers(MbkConstants.NOTIFY_TYPE_NEW_MSG, null);
    }

    /**
     * 处理某个共享内容目录请求内容
     * @param entity 共享目录请求的回复
     */
    private void handleShareFile(Entity3908 entity){

        // Only a successful directory reply moves on to the list query.
        if(entity.getCode() != 0) return;

        requestShareFileList(entity.getDeviceSn(),entity.meiid,entity.group_id,entity.share_id);
    }

    private void handleUnknownEntity(IEntity entity) {
    }

    /**
     * Runs on the WSMsgThread looper created in initHandler. Messages with what 1025 carry an
     * entity that goes to dispatchEntity, messages with 1026 go to handleUnknownEntity, and any
     * other what value or a null obj is ignored.
     */
    private class WsMessageHandler extends Handler{

        public WsMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1025:
                    IEntity successEntity = (IEntity) msg.obj;
                    if(successEntity == null) return;
                    dispatchEntity(successEntity);
                    break;
                case 1026:
                    IEntity errorEntity = (IEntity) msg.obj;
                    if(errorEntity == null) return;
                    handleUnknownEntity(errorEntity);
                    break;
            }
        }
    }
}
