// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (ShareSDK is not served): start-up and
// the platforms by name. No app keys, no network.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

public class ShareSDK {

	/**
	 * Empty here; ShareSDK's own initSDK sets up the SDK before any platform is used.
	 */
	public static void initSDK(Context context) {
	}

	/** The platform of that name, or null for a name the SDK does not know. */
	public static Platform getPlatform(Context context, String name) {
		if (QQ.NAME.equals(name)) {
			return new QQ();
		} else if (QZone.NAME.equals(name)) {
			return new QZone();
		} else if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo();
		} else if (TencentWeibo.NAME.equals(name)) {
			return new TencentWeibo();
		}
		return null;
	}
}
