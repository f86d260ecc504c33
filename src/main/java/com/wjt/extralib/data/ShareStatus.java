package com.wjt.extralib.data;

import java.util.List;

/** The service's answer to a reported share: the rewards it gave (empty when none). */
public class ShareStatus {
	private final List<ShareAward> list;

	public ShareStatus(List<ShareAward> list) {
		this.list = list;
	}

	public List<ShareAward> getList() {
		return list;
	}
}
