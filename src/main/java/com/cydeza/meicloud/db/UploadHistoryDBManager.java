/*
 * Serves finished uploads by priority through a lazily created singleton that turns a page number
 * into a row offset for DeviceCache.
 */
package com.cydeza.meicloud.db;

import com.cydeza.meicloud.protocol.bmodel.Entity3160;

import java.util.List;

/**
 * Reads the current user's finished uploads (t_app_upload, status 4, through DeviceCache) by priority.
 */
public class UploadHistoryDBManager {
    private static UploadHistoryDBManager instance;

    public static UploadHistoryDBManager getInstance() {
        if (instance == null)
            instance = new UploadHistoryDBManager();
        return instance;
    }

    /**
     * Finished uploads of one upload_prior (-1 for all), newest first; page counts from 0 and a
     * count of 0 returns every row. Null when there are none.
     */
    public List<Entity3160> queryByPrior(int prior, int page, int count) {
        // The page becomes a row offset. Page 2 with a count of 20 starts at row 40. A count of 0
        // gives offset 0 whatever the page.
        return DeviceCache.getInstance().queryUploadEntities(prior, page * count, count);
    }
}
