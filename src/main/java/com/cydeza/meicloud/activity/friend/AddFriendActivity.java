/*
 * Shows the add-friend screen, where the search row lays an AddFriendFragment over the page and
 * the phone-contacts and QR-code rows open ContactsActivity and MyQRCodeActivity. searchFragment
 * also marks whether the search layer is open: showSearchFragment returns early while it is set,
 * and hideSearchFragment and onBackPressed act only when it is. Opening fades the content view to
 * transparent. Closing removes the fragment, clears the field, cancels the fade and puts the
 * content's alpha back to 1.
 */
package com.cydeza.meicloud.activity.friend;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.MyQRCodeActivity;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.fragment.AddFriendFragment;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.ViewAnimUtils;

/**
 * 添加朋友
 *
 */
public class AddFriendActivity extends BaseTitleAct implements View.OnClickListener
{
    private FrameLayout container;
    private View content;
    /**
     * Non-null exactly while showSearchFragment's fragment is attached; hideSearchFragment resets
     * it to null.
     */
    private AddFriendFragment searchFragment; //搜索界面
    /**
     * Holds the last fade started by startAlphaAnimaAndHideView so that hideSearchFragment can
     * cancel it; it is never cleared, so cancel may be called on a finished set.
     */
    private AnimatorSet animatorSet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindClickListeners();
    }

    @Override
    public void initView()
    {
        setContentView(R.layout.activity_add_friend);
        initStatusBarDarkFont();
        container = findViewById(R.id.add_friend_container);
        content = findViewById(R.id.add_friend_content);
    }


    @Override
    public void initData()
    {

    }

    private void bindClickListeners()
    {
        findViewById(R.id.activity_iv_back).setOnClickListener(this);
        findViewById(R.id.add_friend_ll_search).setOnClickListener(this);
        findViewById(R.id.add_friend_rl_phone).setOnClickListener(this);
        findViewById(R.id.add_friend_rl_qr_code).setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.activity_iv_back:
                finish();
                break;
            // This id is not among those bound in bindClickListeners; when a click with it reaches
            // this listener, it closes the search layer.
            case R.id.fragment_tadd_friend_iv_back:
                hideSearchFragment();
                break;
            case R.id.add_friend_ll_search:
                showSearchFragment();
                break;
            case R.id.add_friend_rl_phone: //手机联系人
                ActivityUtils.startActivity(this, ContactsActivity.class, false);
                break;
            case R.id.add_friend_rl_qr_code: //我的二维码
                ActivityUtils.startActivity(this, MyQRCodeActivity.class, false);
                break;
        }
    }

    public void showSearchFragment()
    {
        // Guard against adding the same fragment again under the tag "search" when the search row
        // is tapped twice.
        if (searchFragment != null)
        {
            return;
        }

        if (searchFragment == null)
        {
            searchFragment = new AddFriendFragment();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // add puts the fragment on top of the container's existing children instead of replacing
        // them; commit only schedules the transaction, so the fragment appears after this method
        // returns.
        fragmentTransaction.add(R.id.add_friend_container, searchFragment, "search");
        fragmentTransaction.commit();

        // Two fades of content start here, the helper's 300 ms one and a 250 ms accelerating one;
        // both end at alpha 0.
        ViewAnimUtils.fadeAlpha(content, 1.0f, 0.0f, 300);
        startAlphaAnimaAndHideView(content);
    }

    /**
     * 属性动画，透明动画执行，并且隐藏view
     */
    public void startAlphaAnimaAndHideView(View view)
    {
        if (view == null)
        {
            return;
        }
        // Each call makes a new set and overwrites the field, so only the latest one can be
        // cancelled.
        animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.f));
        animatorSet.setDuration(250);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        // Only alpha changes; the view keeps its visibility and its layout space.
        animatorSet.start();
    }

    public void hideSearchFragment()
    {
        if (searchFragment == null)
        {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.remove(searchFragment);
        fragmentTransaction.commit();
        searchFragment = null;
        if (animatorSet != null)
        {
            // Cancel stops the set at its current alpha; the next line then forces alpha back to 1
            // so the content is shown again.
            animatorSet.cancel();
        }
        content.setAlpha(1.0f);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the search layer first; the activity finishes only when the layer is already
        // closed.
        if (searchFragment != null)
        {
            hideSearchFragment();
            return;
        }
        super.onBackPressed();
    }
}
