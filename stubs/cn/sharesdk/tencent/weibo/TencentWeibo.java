// Stand-in for ShareSDK's cn.sharesdk.tencent.weibo.TencentWeibo platform (ShareSDK is not served).
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {
	public static final String NAME = "TencentWeibo";

	@Override
	public String getName() {
		return NAME;
	}
}
