package com.wjt.extralib.data;

/** One reward for a share: an amount and what it is ("5" and "分钟通话时长"). */
public class ShareAward {
	private final String mount;
	private final String prizeName;

	public ShareAward(String mount, String prizeName) {
		this.mount = mount;
		this.prizeName = prizeName;
	}

	public String getMount() {
		return mount;
	}

	public String getPrizeName() {
		return prizeName;
	}
}
