package com.wjt.lib.objects;

import com.wjt.lib.utils.PlaceUtil;

import java.util.ArrayList;
import java.util.List;

/** One row of the call log: every call with one number, newest first. */
public class CallData {

	/** One call: type is a CallLog.Calls type, time the call's start in epoch milliseconds. */
	public static class Record {
		public int type;
		public long time;

		public Record(int type, long time) {
			this.type = type;
			this.time = time;
		}
	}

	private final String phone;
	public String name;
	public int position;
	public List<Record> recordList = new ArrayList<Record>();

	public CallData(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public String getDisplayPhone() {
		return PhoneData.subsection(phone);
	}

	public String getArea() {
		return PlaceUtil.queryMobile(phone);
	}

	public int getRecordCount() {
		return recordList.size();
	}

	/** The newest call. */
	public Record getLastRecord() {
		return recordList.get(0);
	}
}
