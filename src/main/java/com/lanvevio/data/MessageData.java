/*
 * Represents one message both in memory and as a database row: the setters fill it, toValues turns
 * it into columns for storing, and the other methods derive display values. data1 and data2 serve
 * as an activity's start and end times in milliseconds. getActivityTime builds a date range from
 * them and getActivityState the current state. canAction tests whether action names a screen that
 * can be opened.
 */
package com.lanvevio.data;

import android.content.ContentValues;

import com.lanvevio.utils.Tools;

import java.io.Serializable;
import java.util.Date;

/**
 * 消息, 一条 message3 表记录. ROWID 是表的 _id, 未存入数据库时为 -1.
 */
public class MessageData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 临时消息(不在数据库中), 只在弹框队列里 */
	public boolean temp;
	/** 弹框队列中的顺序 */
	public int order;

	private int ROWID = -1;
	private int id;
	private String account;
	private String category;
	private String title;
	private String content;
	private long time;
	private String action;
	private String actionName;
	private String state;
	private String type;
	private String data;
	private long data1;
	private long data2;
	private String data3;
	private String data4;
	/**
	 * Defaults to true. Like selected, temp and order, it lives only in memory, because toValues
	 * does not write it.
	 */
	private boolean cancel = true;
	private boolean selected;

	public int getROWID() {
		return ROWID;
	}

	public void setROWID(int ROWID) {
		this.ROWID = ROWID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTimeString() {
		return Tools.prettyDateFormat(time);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setData1(long data1) {
		this.data1 = data1;
	}

	public long getData2() {
		return data2;
	}

	public void setData2(long data2) {
		this.data2 = data2;
	}

	public String getData3() {
		return data3;
	}

	public void setData3(String data3) {
		this.data3 = data3;
	}

	public String getData4() {
		return data4;
	}

	public void setData4(String data4) {
		this.data4 = data4;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * 活动时间: 开始 ~ 结束 (yyyy-MM-dd), 没有的一端留空; 没有活动时间时为空
	 */
	public String getActivityTime() {
		// Zero or negative counts as unset, and only both unset gives the empty string.
		if (data1 <= 0 && data2 <= 0) {
			return "";
		}
		String start = data1 > 0 ? Tools.date2String(new Date(data1), "yyyy-MM-dd") : "";
		String end = data2 > 0 ? Tools.date2String(new Date(data2), "yyyy-MM-dd") : "";
		// With only an end time the result begins with " ~ " and an empty start; with only a start
		// time it ends with " ~ ".
		return start + " ~ " + end;
	}

	/**
	 * 活动状态: 0 已结束, 1 进行中, 2 未开始, -1 没有活动时间
	 */
	public int getActivityState() {
		// Ended is checked before started, so a past end wins even when a start is set. Example:
		// data1 unset (0) with data2 in the future gives 1, since now >= 0; data1 in the future
		// with data2 unset gives 2.
		long now = System.currentTimeMillis();
		if (data1 <= 0 && data2 <= 0) {
			return -1;
		} else if (data2 > 0 && now > data2) {
			return 0;
		} else if (now >= data1) {
			return 1;
		}
		return 2;
	}

	/**
	 * action 是否是本应用的一个界面, 或是由 MessageHelper 自己处理的 "UpdateActivity" (下载或安装)
	 */
	public boolean canAction() {
		if ("UpdateActivity".equals(action)) {
			return true;
		}
		try {
			// Any other action counts only if a class of that name exists in
			// com.lanvevio.activity. A null action builds a name ending in ".null", which is not
			// found and gives false.
			Class.forName("com.lanvevio.activity." + action);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public ContentValues toValues() {
		// ROWID, actionName, cancel, selected, temp and order are not stored through this map.
		// "id" is the message's own id, not the row id.
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("title", title);
		values.put("content", content);
		values.put("time", time);
		values.put("action", action);
		values.put("account", account);
		values.put("state", state);
		values.put("type", type);
		values.put("data", data);
		values.put("data1", data1);
		values.put("data2", data2);
		values.put("data3", data3);
		values.put("data4", data4);
		values.put("id", id);
		return values;
	}
}
