/*
 * Builds all the pages of a chat screen's pager in the constructor, then hands out the same
 * fragment instances for each position. A single title yields only the chat message page for the
 * ChatBean. Otherwise the message page is followed by five group pages, each given the GroupBean.
 * The titles supply both the page count and the page labels.
 */
package com.cydeza.meicloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.serverfile.ChatMsgFragment;
import com.cydeza.meicloud.serverfile.GroupDocFragment;
import com.cydeza.meicloud.serverfile.GroupFileFragment;
import com.cydeza.meicloud.serverfile.GroupPhotoFragment;
import com.cydeza.meicloud.serverfile.GroupPhotoFragment2;
import com.cydeza.meicloud.serverfile.GroupSharerFragment;

public class ChatPagerAdapter extends FragmentPagerAdapter {
    private String[] mTitles;
    private BaseFragment[] mFragmentList;
    private ChatBean mChatBean;
    private GroupBean mGroupBean;

    public ChatPagerAdapter(FragmentManager fm, String[] titles, ChatBean chatBean, GroupBean groupBean) {
        super(fm);
        mTitles = titles;
        mGroupBean = groupBean;
        mChatBean = chatBean;

        initFragment();
    }

    /**
     * mFragmentList is sized from mTitles, and the multi-page branch writes indices 0 to 5. Any
     * title array other than a single entry therefore needs at least six entries.
     */
    private void initFragment() {
        mFragmentList = new BaseFragment[mTitles.length];
        if (mTitles.length == 1) {
            mFragmentList[0] = ChatMsgFragment.newInstance(mChatBean);
        } else {
            mFragmentList[0] = ChatMsgFragment.newInstance(mChatBean);
            mFragmentList[1] = GroupPhotoFragment.newInstance(mGroupBean);
            mFragmentList[2] = GroupPhotoFragment2.newInstance(mGroupBean);
            mFragmentList[3] = GroupDocFragment.newInstance(mGroupBean);
            mFragmentList[4] = GroupSharerFragment.newInstance(mGroupBean);
            mFragmentList[5] = GroupFileFragment.newInstance(mGroupBean);
        }
    }

    public BaseFragment getFragment(int i) {
        return mFragmentList[i];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance built in the constructor rather than creating a new one.
        return getFragment(position);
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }
}
