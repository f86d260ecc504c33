package com.wjt.extralib.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One timed analytics event: the screen fills it in and hands toMap() to
 * MobclickAgent.onEventDuration.
 */
public class UmengEvent {
	public String eventId;
	public String type;
	public String other;
	public String result;
	public String duration;
	public long beginTime;
	public long endTime;

	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", type);
		map.put("result", result);
		map.put("duration", duration);
		if (other != null) {
			map.put("other", other);
		}
		return map;
	}
}
