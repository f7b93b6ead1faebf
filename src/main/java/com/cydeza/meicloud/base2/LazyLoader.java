package com.cydeza.meicloud.base2;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.a.a_2;

/**
 * Keeps track of whether a and b have already run, so each one is called at most once per fragment
 * instance.
 */
public class LazyLoader {

    private boolean isViewCreated; // 界面是否已创建完成
    private boolean isDataLoaded; // 数据是否已请求
    private boolean isLazyLoaded; // 是否加载过
    private Fragment fragment;
    private a_2 owner;

    public LazyLoader(Fragment fragment) {
        this.fragment = fragment;

        // Only fragments implementing a_2 are accepted; any other fragment fails at construction.
        if (!(fragment instanceof a_2))
            throw new IllegalArgumentException("Fragment请实现ImmersionOwner接口");

        this.owner = (a_2) fragment;
    }

    public void dispatchVisibility(boolean isVisibleToUser) {
        if (fragment == null) return;

        // The hint is read back from the fragment, not taken from the argument.
        if (fragment.getUserVisibleHint()) {
            if (!isLazyLoaded) {
                owner.a();
                isLazyLoaded = true;
            }

            // b and f_ wait for the view, because before onViewCreated the views they touch may
            // not exist yet.
            if (isViewCreated && fragment.getUserVisibleHint()) {
                if (owner.f()) {
                    owner.e();
                }

                if (!isDataLoaded) {
                    owner.b();
                    isDataLoaded = true;
                }

                owner.f_();
            }
        } else {
            // d is sent only after the view exists, so a hide before creation is ignored.
            if (isViewCreated) {
                owner.d();
            }
        }
    }

    public void onFragmentCreated(Bundle savedInstanceState) {
        if (fragment != null && fragment.getUserVisibleHint() && !isLazyLoaded) {
            owner.a();
            isLazyLoaded = true;
        }
    }

    public void onViewCreated(Bundle savedInstanceState) {
        isViewCreated = true;
        // This covers a fragment that was already visible before its view existed, where
        // dispatchVisibility skipped b.
        if (fragment != null && fragment.getUserVisibleHint()) {
            if (owner.f()) {
                owner.e();
            }

            if (!isDataLoaded) {
                owner.b();
                isDataLoaded = true;
            }
        }
    }

    public void onResumeVisible() {
        if (fragment != null && fragment.getUserVisibleHint()) {
            owner.f_();
        }
    }

    public void onPauseVisible() {
        if (fragment != null) {
            // d runs on every pause, whatever the hint says.
            owner.d();
        }
    }

    public void release() {
        this.fragment = null;
        this.owner = null;
    }

    public void onConfigChanged(Configuration newConfig) {
        if (fragment != null && fragment.getUserVisibleHint()) {
            if (owner.f()) {
                owner.e();
            }
            owner.f_();
        }
    }

    public void setHintVisible(boolean hidden) {
        if (fragment != null) {
            fragment.setUserVisibleHint(!hidden);
        }
    }

}
