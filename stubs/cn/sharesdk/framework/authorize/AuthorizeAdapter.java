// Stand-in for ShareSDK's cn.sharesdk.framework.authorize.AuthorizeAdapter (ShareSDK is not
// served): the hook an app registers to restyle the SDK's authorization page. The stand-in has
// no authorization page, so nothing creates or calls it and it has no title bar to give.
package cn.sharesdk.framework.authorize;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {

	public void onCreate() {
	}

	public TitleLayout getTitleLayout() {
		return null;
	}
}
