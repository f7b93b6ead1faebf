/*
 * Plays one raw sound resource through a SoundPool at a volume scaled to the current media volume.
 * init must run before play, because play relies on the pool, audio manager and sound id set
 * there. release frees the pool.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cydeza.meicloud.R;

/**
 * 声音播放工具
 * 
 */
public class SoundPlayer {

	private String tag = "SoundUtils";

	private SoundPool soundPool;
	private Context context;
	private AudioManager audioManager;

	private int soundId;
	private int resId;

	public SoundPlayer(int resId) {

		this.resId = resId;
	}

	public SoundPlayer() {
		this(R.raw.delete_sound);
	}

	/**
	 * 初始化音效资源
	 * 
	 */
	public void init(Context context) {

		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// Allows up to 10 streams at once on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		// Loading is asynchronous; a play call made before loading finishes can fail, and it then
		// returns stream id 0.
		soundId = soundPool.load(this.context, resId, 2);

	}

	/**
	 * 播放声音
	 */
	public void play() {

		float mMediaVolume = 1.0F;

		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取媒体最大音量

		float currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // 当前媒体音量

		// Example: a volume of 7 out of a maximum of 15 gives about 0.467, applied to both
		// channels. The play call below uses priority 0, no loop and normal rate.
		mMediaVolume = currVolume * 1.0f / maxVolume; // 获得媒体音量
		// 控制音量比例

		Logger.debug(tag, "mMediaVolume:" + mMediaVolume);

		int streamId = soundPool.play(soundId, mMediaVolume, mMediaVolume, 0, 0, 1);

		Logger.debug(tag, "播放的id为:" + soundId + "---播放返回值为:" + streamId);

	}

	/**
	 * Checks for null so that release before init does nothing.
	 */
	public synchronized void release() {
		if(soundPool!=null)
		soundPool.release();
	}

}
