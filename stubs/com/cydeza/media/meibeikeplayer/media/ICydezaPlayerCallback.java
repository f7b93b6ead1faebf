// Stand-in for the maker's unpublished player library com.cydeza.media.meibeikeplayer (player callback).
package com.cydeza.media.meibeikeplayer.media;

public interface ICydezaPlayerCallback {

    enum SEND_RESULT {SEND_RESULT_SUCCEED, SEND_RESULT_ERROR}

    SEND_RESULT sendPlayerData(byte[] data);

    void onPlayError();

    void onPlayEnd();

    void onOpenPlayerResult(boolean ok);
}
