package com.cydeza.meicloud.callback;

import com.cydeza.meicloud.protocol.bmodel.IEntity;

/**
 * 缓存更新后的回调
 */
public interface CacheUpdateListener {

    /**
     * 缓存更新完成
     **/
    void updateCacheCompleted(IEntity oldEntity);

}
