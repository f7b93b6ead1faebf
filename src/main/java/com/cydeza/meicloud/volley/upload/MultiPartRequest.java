/*
 * Contract for multipart requests, with files and text fields keyed by form parameter name.
 */
package com.cydeza.meicloud.volley.upload;

import java.io.File;
import java.util.Map;

public interface MultiPartRequest {
    void addFileUpload(String param, File file);

    void addStringUpload(String param, String content);

    Map<String, File> getFileUploads();

    Map<String, String> getStringUploads();
}
