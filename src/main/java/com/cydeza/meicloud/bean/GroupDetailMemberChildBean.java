package com.cydeza.meicloud.bean;

/**
 * 注释描述：组成员成员详情
 *
 * type 0:显示 大小的item
 *      1:显示普通成员
 *      2:显示管理员
 *      3:显示创建者
 */

public class GroupDetailMemberChildBean {
    /**
     * The type picks the row style: 0 is the size item, 1 an ordinary member, 2 an admin and 3 the
     * creator.
     */
    public int type;
    public UserDetailBean mUserDetailBean;
}
