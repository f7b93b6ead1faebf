// Stand-in for the maker's unpublished P2P player com.cydeza.media.meibeikeplayer.media.CydezaPlayer:
// no decoder, so nothing plays (it never reports playing, a time or a size); it takes the frames it is given,
// reports the open result, and an empty frame as the end.
package com.cydeza.media.meibeikeplayer.media;

import android.view.Surface;

public class CydezaPlayer {
    private ICydezaPlayerCallback callback;

    public void openP2p(String path, ICydezaPlayerCallback callback, Surface surface) {
        this.callback = callback;
        callback.onOpenPlayerResult(true);
    }

    public void receiveData(byte[] data, int flag) {
        if ((data == null || data.length == 0) && callback != null) callback.onPlayEnd();
    }

    public boolean isPlaying() {
        return false;
    }

    public long getCurrentTimeUs() {
        return 0;
    }

    public long getDurationTimeUs() {
        return 0;
    }

    public void seekTo(long timeUs) {
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void close() {
        callback = null;
    }
}
