/*
 * Builds fixed directory paths under the external storage root once, at class load. The static
 * path field is left unset here and can be changed by any caller.
 */
package com.cydeza.meicloud.constant;

import android.os.Environment;

public class StoragePaths {
    public static final String shellCloudDir = Environment.getExternalStorageDirectory() + "/examplevendor/shellcloud/";
    public static final String shellCloudExternalDir = Environment.getExternalStorageDirectory() + "/ShellCloud";
    public static final String vendorDir = Environment.getExternalStorageDirectory() + "/examplevendor/";

    public static String path;
}
