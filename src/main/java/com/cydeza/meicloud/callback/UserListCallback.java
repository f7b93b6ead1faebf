package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.bean.UserDetailBean;

import java.util.List;

/**
 * 用户列表的回调
 */
public interface UserListCallback {

    /**
     * 用户列表获取回调
     *
     * @param list 用户列表
     */
    void onUsersLoaded(List<? extends UserDetailBean> list);

    /**
     * 获取userId
     *
     * @return userId列表
     */
    List<Long> getUserIds();
}
