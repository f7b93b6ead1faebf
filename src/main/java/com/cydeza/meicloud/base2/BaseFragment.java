/*
 * Base for the app's fragments: it inflates the layout from getLayoutId once and reuses that view,
 * keeps the attached activity as a BaseAct, and feeds lifecycle, visibility-hint, hidden-state and
 * configuration events to a LazyLoader that calls back into the ImmersionOwner methods. The
 * visible flag follows onVisible and onInvisible, and destroyed is set in onDestroy. Subclasses
 * override onVisible, isBackHandled and initImmersionBar to join this flow.
 */
package com.cydeza.meicloud.base2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.components.ImmersionOwner;
import com.cydeza.meicloud.base.BaseAct;
import com.cydeza.meicloud.constant.SessionManager;

/**
 * Lifecycle and visibility callbacks are forwarded to a LazyLoader, which calls back into the ImmersionOwner
 * methods below; f_ and d toggle the visible flag.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, ImmersionOwner {

    /**
     * Set true by onVisible and false by onInvisible and onDestroy; releaseBus reads it.
     */
    public boolean visible;
    public boolean destroyed;
    protected View rootView;
    protected BaseAct activity;
    // 分发懒加载和可见性回调
    private LazyLoader lazyLoader = new LazyLoader(this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be a BaseAct; the cast throws ClassCastException otherwise.
        activity = (BaseAct) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        lazyLoader.onFragmentCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated only once and the same object is returned on later calls.
        if (rootView == null) {
            LayoutInflater customInflater = getCustomInflater(inflater);
            // A subclass may supply its own inflater; the default null falls back to the given
            // one.
            if (customInflater == null) {
                rootView = inflater.inflate(getLayoutId(), container, false);
            } else {
                rootView = customInflater.inflate(getLayoutId(), container, false);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {

    }

    public void releaseBus() {
        // The wait dialog is shown only while this fragment is visible; resetBus dismisses it
        // regardless of visibility.
        if (visible)
            SessionManager.getInstance().showWaitDialog(activity);
    }

    public void resetBus() {
        SessionManager.getInstance().dismissWaitDialog();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is stored by super first, which LazyLoader relies on because it reads
        // getUserVisibleHint instead of the argument.
        lazyLoader.dispatchVisibility(isVisibleToUser);
    }

    @Override
    public void onLazyBeforeView() {

    }

    @Override
    public void onLazyAfterView() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lazyLoader.onViewCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        lazyLoader.onResumeVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        lazyLoader.onPauseVisible();
    }

    public void onUserVisibleChanged(final boolean isVisibleToUser) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding becomes a hint of !hidden, which comes back through setUserVisibleHint and so
        // into dispatchVisibility.
        lazyLoader.setHintVisible(hidden);
    }

    public void onHiddenStateChanged(boolean hidden) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lazyLoader.onConfigChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After release the loader ignores all later callbacks.
        lazyLoader.release();
        visible = false;
        destroyed = true;
    }

    /**
     * The default false leaves back unconsumed; subclasses return true when they handle it.
     */
    public boolean isBackHandled() {
        return false;
    }

    @Override
    public void onInvisible() {
        visible = false;
    }

    @Override
    public void initImmersionBar() {

    }

    @Override
    public void onVisible() {
        visible = true;
    }

    @Override
    public boolean immersionBarEnabled() {
        return true;
    }

    /**
     * 获取自定义LayoutInflater
     *
     * @param inflater 父容器的inflater
     * @return 自定义inflater
     */
    public LayoutInflater getCustomInflater(LayoutInflater inflater) {
        return null;
    }

    public abstract int getLayoutId();
}
