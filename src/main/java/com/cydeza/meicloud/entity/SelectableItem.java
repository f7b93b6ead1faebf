/*
 * Mutable row model with title, subtitle and body text and a selected flag behind getters and
 * setters, plus public index and count fields; unlike the other records it is neither Serializable
 * nor tagged.
 */
package com.cydeza.meicloud.entity;

public class SelectableItem {
	private String title; // 主标题
	private String subtitle; // 次标题
	private String body; // 内容
	private boolean selected;// 是否被选中
	public int index; //当前项的序号
	/**
	 * count is a plain field: setSelected does not change it, so callers must keep it in step.
	 */
	public int count; //被选中项总数


	public SelectableItem() {
	}

	public SelectableItem(String title, String subtitle, String body) {
		this.title = title;
		this.subtitle = subtitle;
		this.body = body;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
