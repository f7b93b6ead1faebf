// Stand-in for the maker's unpublished P2P player com.cydeza.media.meibeikeplayer.media.CydezaPlayer:
// no decoder; it takes the data it is given, reports the open result, and an empty frame as the end.
package com.cydeza.media.meibeikeplayer.media;

import android.view.Surface;

public class CydezaPlayer {
    private ICydezaPlayerCallback callback;
    private boolean playing;
    private long receivedBytes;

    public void openP2p(String path, ICydezaPlayerCallback callback, Surface surface) {
        this.callback = callback;
        playing = true;
        callback.onOpenPlayerResult(true);
    }

    public void receiveData(byte[] data, int flag) {
        if (data == null || data.length == 0) {
            playing = false;
            if (callback != null) callback.onPlayEnd();
            return;
        }
        receivedBytes += data.length;
    }

    public boolean isPlaying() {
        return playing;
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
        playing = false;
    }

    public void resume() {
        playing = true;
    }

    public void close() {
        playing = false;
        callback = null;
    }
}
