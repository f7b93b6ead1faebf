package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.bean.FileInfo;

/**
 * 文件存储回调
 */
public interface FileOperationListener {
    /**
     * 文件保存完成后的回调
     *
     * @param fileInfo FileInfo
     * @param srcPath  srcPath
     */
    void onFileSaved(FileInfo fileInfo, String srcPath);

    /**
     * 返回一个错误信息
     *
     * @param errInfo errInfo
     */
    void onError(String errInfo);

    /**
     * 确认文件
     *
     * @param fileInfo   FileInfo
     * @param targetPath targetPath
     * @return 确认结果
     */
    boolean confirmFile(FileInfo fileInfo, String targetPath);
}
