/*
 * Holds the upgrade address and default server address, read from app resources when the class
 * loads.
 */
package com.cydeza.meicloud.volley;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;

public class ServerUrl {
    public static final String upgradeUrl = MeiApp.appContext.getResources().getString(R.string.upgradeaddress);
    public static final String defaultUrl = MeiApp.appContext.getResources().getStringArray(R.array.defaultserveraddress)[0];

}
