/*
 * Declares the callbacks for file selection: selected local files, selected server files with
 * their directory id, and the check-mode state, including select-all, the checked count and the
 * visibility of the select-all control.
 */
package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.base2.BaseFragment;

import java.util.List;

public interface FileSelectionListener {

    void selectedLocalFile(List<FileInfo> fileInfos);

    void selectedServerFile(String directoryId, List<FileInfo> fileInfos);

    void setCanEnterCheckMode(boolean canEnterCheckMode);

    void setCurrentFragment(BaseFragment currentFragment);

    void setCheckMode(boolean checkMode);

    void setCheckAll(boolean checkAll);

    void setCheckCount(int checkCount);

    void selected(List<FileInfo> fileInfos);

    void setCheckAllVisibile(int vis);
}
