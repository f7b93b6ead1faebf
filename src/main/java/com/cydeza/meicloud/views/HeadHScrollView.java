/*
 * A horizontal strip of 40dp user avatars whose width is capped through MaxLayout. users mirrors
 * the avatar views in the same order, and each avatar's container carries its UserDetailBean under
 * the R.id.obj tag so removeUser can find it by meiid. A pre-delete mode puts a mask over the last
 * avatar only. setPreDelModel adds or removes that mask, and adding or removing a user clears it
 * first.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员管理 - 头像栏
 */
public class HeadHScrollView extends FrameLayout {
    private View rootView;
    private HorizontalScrollView scrollView;
    private LinearLayout container;
    /**
     * Created on the first add or remove; the duplicate check in addUser relies on the bean's
     * equals.
     */
    private List<UserDetailBean> users;
    private MaxLayout maxLayout;
    /**
     * When true, the last avatar's container has a second child, the mask; the mode is tracked
     * both here and by that child count.
     */
    private boolean preDelMode; //预删除模式

    public HeadHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        rootView = inflate(context, R.layout.view_head_h_scroll_view, this);
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.head_h_scroll_view);
        container = (LinearLayout) rootView.findViewById(R.id.head_h_ll_container);
        maxLayout = (MaxLayout) rootView.findViewById(R.id.head_h_maxlayout);
        // Screen width in pixels minus 80dp; for example, a 1080px-wide screen at density 3 gives
        // 1080 - 240 = 840px.
        final int max = DensityUtils.getScreenMetrics(getContext()).widthPixels
                - DensityUtils.dp2px(80);
        maxLayout.setMaxWidth(max);
    }

    /**
     * 增加一个用户
     */
    public void addUser(UserDetailBean user) {
        if (user == null)
            return;
        if (users == null)
            users = new ArrayList<UserDetailBean>();
        // Rejects a user already present according to equals, whereas removeUser finds views by
        // meiid.
        if (users.contains(user))
            return;
        // Clears the mask on the current last avatar before a new one becomes last; otherwise the
        // mask would stay on a view that later clears no longer look at.
        setPreDelModel(false);
        users.add(user);
        FrameLayout flContainer = new FrameLayout(getContext());
        ImageView ivIcon = new ImageView(getContext());
        ImageLoader2.getInstance().loadHeadIcon(getContext(), user.faceurl, ivIcon);
        flContainer.setTag(R.id.obj, user);
        flContainer.addView(ivIcon, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        final int W = DensityUtils.dp2px(40);
        final int H = W;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(W, H);
        lp.leftMargin = DensityUtils.dp2px(6);
        container.addView(flContainer, lp);
        // Posted so the scroll runs after the new child is laid out; scrolling right away would
        // use the old width and stop short of the new avatar.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
        //清除预删除模式
        setPreDelModel(false);
    }

    /**
     * 删除一个用户
     */
    public void removeUser(UserDetailBean user) {
        if (user == null)
            return;
        // Cleared first so the mask is taken off while its avatar is still the last child.
        setPreDelModel(false);
        if (users == null)
            users = new ArrayList<UserDetailBean>();
        users.remove(user);
        // Stops at the first view whose tagged user has the same meiid, so each call removes at
        // most one avatar.
        for (int i = 0; i < container.getChildCount(); i++) {
            FrameLayout flContainer = (FrameLayout) container.getChildAt(i);
            UserDetailBean itemUser = (UserDetailBean) flContainer.getTag(R.id.obj);
            if (user.meiid == itemUser.meiid) {
                container.removeViewAt(i);
                break;
            }
        }
    }

    public boolean isPreDelModel() {
        return preDelMode;
    }

    public void setPreDelModel(boolean preDelMode) {
        this.preDelMode = preDelMode;
        // Only the last child is touched; with three avatars, for example, only index 2 gains or
        // loses the mask.
        int lastIndex = container.getChildCount() - 1;
        if (lastIndex >= 0) {
            FrameLayout flContainer = (FrameLayout) container.getChildAt(lastIndex);
            int count = flContainer.getChildCount();
            if (this.preDelMode) {
                // The child-count checks let the call be repeated safely. The mask is added only
                // when the container holds just the icon, and removed only when it holds icon plus
                // mask.
                if (count == 1) {
                    ImageView ivMask = new ImageView(getContext());
                    ivMask.setImageResource(R.color.photo_mask);
                    flContainer.addView(ivMask, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                }
            } else {
                if (count == 2) {//删除蒙层
                    flContainer.removeViewAt(1);
                }
            }
        }
    }
}
