/*
 * Holds a search keyword with its matching users; the wildcard type accepts lists of subclasses.
 */
package com.cydeza.meicloud.bean;

import java.util.List;

public class SearchUserBean {
    public String keyword;//关键字
    public List<? extends UserDetailBean> list;//搜索结果

}
