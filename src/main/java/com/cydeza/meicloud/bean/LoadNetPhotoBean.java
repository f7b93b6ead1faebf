/*
 * Bundles one network image load request: source path, target ImageView, account and session data,
 * thumbnail settings, display state and a listener. Each instance gets its own id at construction,
 * and equality compares only that id, not the path or the view.
 */
package com.cydeza.meicloud.bean;

import android.widget.ImageView;

import com.cydeza.meicloud.imgload.ImageLoader;
import com.cydeza.meicloud.imgload.LoadingListener;
import com.cydeza.meicloud.util.FileUtils;

public class LoadNetPhotoBean {

	public String path;
	public ImageView imageView;
	public String singleId;
	public long meiid;
	public String sessionkey;
	public int orientation;
	public LoadingListener loadingListener;
	public int errorResid;
	public int mediaType;
	public int thumbLevel;
	public String thumbPath;
	public ImageLoader.ViewState displayStateBean;
	public String fileid;
	public String yunbangSn;
	/**
	 * Not set by the constructor, so it starts at 0.
	 */
	public int errorCount;

	public LoadNetPhotoBean(String path, ImageView imageView, long meiid, String sessionkey, int orientation, LoadingListener loadingListener, int errorResid, int mediaType, int thumbLevel,
			String thumbPath, ImageLoader.ViewState displayStateBean, String fileid, String yunbangSn) {
		super();
		// Taken from a fresh FileUtils.generateUuid call for each instance; equals depends on this
		// value alone.
		this.singleId = FileUtils.generateUuid();
		this.path = path;
		this.imageView = imageView;
		this.meiid = meiid;
		this.sessionkey = sessionkey;
		this.orientation = orientation;
		this.loadingListener = loadingListener;
		this.errorResid = errorResid;
		this.mediaType = mediaType;
		this.thumbLevel = thumbLevel;
		this.thumbPath = thumbPath;
		this.displayStateBean = displayStateBean;
		this.fileid = fileid;
		this.yunbangSn = yunbangSn;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Exact class check, so a subclass instance never equals a LoadNetPhotoBean.
		if (getClass() != o.getClass()) {
			return false;
		}
		LoadNetPhotoBean other = (LoadNetPhotoBean) o;
		if (FileUtils.isStringEqualOrBothEmpty(this.singleId, other.singleId)) {
			return true;
		}
		return false;
	}
}
