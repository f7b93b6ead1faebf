/*
 * Wraps the list of member rows shown in one group's details.
 */
package com.cydeza.meicloud.bean;

import java.util.List;

/**
 * 注释描述：组成员
 */

public class GroupDetailMemberParentBean {
    public List<GroupDetailMemberChildBean> list;
}
