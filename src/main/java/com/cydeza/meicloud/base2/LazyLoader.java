/*
 * Turns fragment lifecycle and visibility-hint events into ImmersionOwner callbacks:
 * onLazyBeforeView once when first visible, then, once the view exists, initImmersionBar when
 * enabled, onLazyAfterView once and onVisible on later showings, with onInvisible on hiding or
 * pausing. The three flags keep the one-time calls to a single run per loader, and release
 * detaches the fragment so every entry point then returns without calling the owner.
 */
package com.cydeza.meicloud.base2;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.components.ImmersionOwner;

public class LazyLoader {

    private boolean isViewCreated; // 界面是否已创建完成
    private boolean isDataLoaded; // 数据是否已请求
    private boolean isLazyLoaded; // 是否加载过
    private Fragment fragment;
    private ImmersionOwner owner;

    public LazyLoader(Fragment fragment) {
        this.fragment = fragment;

        // Only fragments implementing ImmersionOwner are accepted; any other fragment fails at construction.
        if (!(fragment instanceof ImmersionOwner))
            throw new IllegalArgumentException("Fragment请实现ImmersionOwner接口");

        this.owner = (ImmersionOwner) fragment;
    }

    public void dispatchVisibility(boolean isVisibleToUser) {
        if (fragment == null) return;

        // The argument is not read; the fragment's current hint decides, and it matches because
        // BaseFragment stores the hint before dispatching.
        if (fragment.getUserVisibleHint()) {
            if (!isLazyLoaded) {
                owner.onLazyBeforeView();
                isLazyLoaded = true;
            }

            // A hint that arrives before the view exists only records the lazy start;
            // onViewCreated does the rest later.
            if (isViewCreated && fragment.getUserVisibleHint()) {
                if (owner.immersionBarEnabled()) {
                    owner.initImmersionBar();
                }

                if (!isDataLoaded) {
                    owner.onLazyAfterView();
                    isDataLoaded = true;
                }

                owner.onVisible();
            }
        } else {
            // onInvisible is sent only after the view exists.
            if (isViewCreated) {
                owner.onInvisible();
            }
        }
    }

    public void onFragmentCreated(Bundle savedInstanceState) {
        if (fragment != null && fragment.getUserVisibleHint() && !isLazyLoaded) {
            owner.onLazyBeforeView();
            isLazyLoaded = true;
        }
    }

    public void onViewCreated(Bundle savedInstanceState) {
        // Marked before the hint check so a later visible hint can reach the view-dependent
        // callbacks.
        isViewCreated = true;
        if (fragment != null && fragment.getUserVisibleHint()) {
            if (owner.immersionBarEnabled()) {
                owner.initImmersionBar();
            }

            if (!isDataLoaded) {
                owner.onLazyAfterView();
                isDataLoaded = true;
            }
        }
    }

    public void onResumeVisible() {
        if (fragment != null && fragment.getUserVisibleHint()) {
            // onViewCreated never sends onVisible, so the first onVisible for a visible fragment
            // comes from here.
            owner.onVisible();
        }
    }

    public void onPauseVisible() {
        if (fragment != null) {
            // Sent on every pause, whatever the hint.
            owner.onInvisible();
        }
    }

    public void release() {
        this.fragment = null;
        this.owner = null;
    }

    public void onConfigChanged(Configuration newConfig) {
        if (fragment != null && fragment.getUserVisibleHint()) {
            if (owner.immersionBarEnabled()) {
                owner.initImmersionBar();
            }
            owner.onVisible();
        }
    }

    public void setHintVisible(boolean hidden) {
        if (fragment != null) {
            fragment.setUserVisibleHint(!hidden);
        }
    }

}
