// Stand-in for ShareSDK's cn.sharesdk.tencent.qzone.QZoneWebShareAdapter (ShareSDK is not
// served): the restyling hook of the QQ authorization page; nothing creates or calls it.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class QZoneWebShareAdapter extends AuthorizeAdapter {
}
