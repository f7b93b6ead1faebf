/*
 * Shows the summary screen at the end of a space release. The host ReleaseActivity calls
 * showReleaseInfo with a title, the freed byte count, and per-type counts of moved and failed
 * items, and each value is written into its own text view. The views are looked up in
 * onActivityCreated, so showReleaseInfo must be called after that. Tapping the completed button
 * finishes the hosting activity.
 */
package com.cydeza.meicloud.release;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.ReleaseActivity;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.FileUtils;

/**
 * 释放空间完成的界面
 */
public class ReleaseStep4Fragment extends BaseFragment implements View.OnClickListener {
  private ReleaseActivity releaseActivity;
  private TextView spaceView, countView, errorView;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast throws ClassCastException if the host is not a ReleaseActivity, so this fragment
    // can only be attached to that screen.
    this.releaseActivity = (ReleaseActivity) context;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
    initData();
    addListener();
  }

  private void initViews() {
    // Adds a top margin to the title view so it sits below the status bar, which initImmersionBar
    // makes transparent.
    ImmersionBar.setTitleBarMarginTop(getActivity(),
        rootView.findViewById(R.id.title_view));
    spaceView = rootView.findViewById(R.id.release_step_4_tv_space);
    countView = rootView.findViewById(R.id.release_step_4_tv_count);
    errorView = rootView.findViewById(R.id.release_step_4_tv_error);
  }

  private void addListener() {
    rootView.findViewById(R.id.release_step_4_tv_completed).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.release_step_4_tv_completed:
        // finish() closes the whole hosting screen, not just this step.
        activity.finish();
        break;
    }
  }

  @Override
  public void initImmersionBar() {
    ImmersionBar.with(getActivity())
        .statusBarDarkFont(false, 0.2f)
        .statusBarColor(R.color.transparent)
        .init();
  }

  /**
   * Entry point for the host; it writes the title, the freed space, and then the moved and failed
   * count lines, each of which is cleared when all of its counts are zero.
   */
  public void showReleaseInfo(String title, long savedSpace,
                              int movePhotos, int moveVideos, int moveFiles,
                              int errorPhotos, int errorVideos, int errorFiles) {
    FileUtils.setTextSafe(rootView.findViewById(R.id.tv_title), title);
    // savedSpace is formatted by FileUtils.formatFileSizeDigits with 1 as its second argument before it goes
    // into the release_info_5 template.
    FileUtils.setTextSafe(spaceView, getString(R.string.release_info_5, FileUtils.formatFileSizeDigits(savedSpace, 1)));
    showCountInfo(movePhotos, moveVideos, moveFiles);
    showErrorCounts(errorPhotos, errorVideos, errorFiles);
  }

  private void showErrorCounts(int errorPhotos, int errorVideos, int errorFiles) {
    // With no failures the error line is emptied by passing null rather than showing a bare
    // suffix.
    if (errorPhotos == 0 && errorVideos == 0 && errorFiles == 0) {
      FileUtils.setTextSafe(errorView, null);
      return;
    }
    // Parts are joined with "、" only when an earlier part was written, so zero counts leave no
    // stray separators; e.g. errorPhotos=2, errorVideos=0, errorFiles=3 gives "2" + release_info_7
    // + "、3" + release_info_9 + release_info_13.
    StringBuffer sb = new StringBuffer();
    if (errorPhotos > 0) {
      sb.append(errorPhotos).append(getString(R.string.release_info_7));
    }
    if (errorVideos > 0) {
      if (errorPhotos > 0) {
        sb.append("、");
      }
      sb.append(errorVideos).append(getString(R.string.release_info_8));
    }
    if (errorFiles > 0) {
      if (errorPhotos > 0 || errorVideos > 0) {
        sb.append("、");
      }
      sb.append(errorFiles).append(getString(R.string.release_info_9));
    }
    // The failure line ends with a fixed suffix, while the moved line in showCountInfo starts with
    // a fixed prefix instead.
    sb.append(getString(R.string.release_info_13));
    FileUtils.setTextSafe(errorView, sb.toString());
  }

  private void showCountInfo(int movePhotos, int moveVideos, int moveFiles) {
    if (movePhotos == 0 && moveVideos == 0 && moveFiles == 0) {
      FileUtils.setTextSafe(countView, null);
      return;
    }
    StringBuffer sb = new StringBuffer();
    // Prefix first, then the same photo/video/file pattern as showErrorCounts; e.g. movePhotos=0,
    // moveVideos=4, moveFiles=0 gives release_info_6 + "4" + release_info_8.
    sb.append(getString(R.string.release_info_6));
    if (movePhotos > 0) {
      sb.append(movePhotos).append(getString(R.string.release_info_7));
    }
    if (moveVideos > 0) {
      if (movePhotos > 0) {
        sb.append("、");
      }
      sb.append(moveVideos).append(getString(R.string.release_info_8));
    }
    if (moveFiles > 0) {
      if (movePhotos > 0 || moveVideos > 0) {
        sb.append("、");
      }
      sb.append(moveFiles).append(getString(R.string.release_info_9));
    }
    FileUtils.setTextSafe(countView, sb.toString());
  }

  private void initData() {
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_release_step_4;
  }
}
