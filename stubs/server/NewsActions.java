/*
 * Stand-in for the news and ads part of the app's service: the messages BoBoService pulls
 * (Query_News), the ad lists of the ad screens (getAds, QueryNewsImg), and the pictures those name
 * (news banners, ad images), which the app fetches with a plain GET (NetTools.httpGetter) from
 * the stand-in (StandIn.picture: teal for a news banner, orange for an ad).
 * It holds what its own start or a test puts in (addNews, addAd), for one account or for everyone.
 * Each news item gets the next msgId; Query_News hands an account the items above the msgid it
 * sends (the ones it has not seen). getAds answers a page's ads when the showSeq the app sends is
 * older than the page's; otherwise an empty list (the app keeps what it has).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class NewsActions {

	private static final Map<StandIn, NewsActions> ALL = new WeakHashMap<StandIn, NewsActions>();

	/** News {uid (null = everyone), item}; ads {uid, page, item, showSeq}. */
	private final List<Object[]> news = new ArrayList<Object[]>();
	private final List<Object[]> ads = new ArrayList<Object[]>();
	private int lastMsgId, lastNewsId, lastSeq;
	private final StandIn s;

	private NewsActions(StandIn s) {
		this.s = s;
	}

	static void install(StandIn s) {
		final NewsActions n = new NewsActions(s);
		synchronized (ALL) {
			ALL.put(s, n);
		}
		n.addNews(null, "优惠活动", "center", "充值送话费", "活动期间充值100元送20元话费, 多充多送。", "RechargeActivity")
				.put("btText", "去充值");
		n.addNews(null, "温馨提示", "center", "拨拨使用小贴士", "拨打电话前请确认网络畅通, 接听回拨来电即可通话。", "");
		n.addAd(null, "KeypadActivity", "充值送话费", "RechargeActivity");
		n.addAd(null, "RechargeYear", "包月套餐更划算", "RechargeActivity");
		n.addAd(null, "News", "每日签到赚话费", "EarnActivity");

		// BoBoService: {msgid, uid, pwd} -> news[bannerUrl, newsId, msgId, title, content, action,
		// date, category, showType, actStartTime, actEndTime, desc, btText], the items above msgid.
		s.on("Query_News", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				int seen = p.get("msgid") == null ? 0 : Integer.parseInt(p.get("msgid"));
				JSONArray list = new JSONArray();
				synchronized (n) {
					for (Object[] e : n.news) {
						JSONObject item = (JSONObject) e[1];
						if ((e[0] == null || e[0].equals(a.uid)) && item.getIntValue("msgId") > seen) {
							list.add(item);
						}
					}
				}
				JSONObject j = StandIn.ok();
				j.put("news", list);
				return j;
			}
		});

		// UpdateADS: {showSeq, page, uid, pwd} ("10000" when signed out) -> showSeq,
		// list[action, page, downUrl, title].
		StandIn.Action ads = new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				String page = p.get("page");
				StandIn.Account a = s.account(p);
				int seq = 0;
				JSONArray list = new JSONArray();
				synchronized (n) {
					for (Object[] e : n.ads) {
						JSONObject item = (JSONObject) e[2];
						if ((e[0] == null || a != null && e[0].equals(a.uid)) && e[1].equals(page)) {
							list.add(item);
							seq = Math.max(seq, (Integer) e[3]);
						}
					}
				}
				String had = p.get("showSeq");
				JSONObject j = StandIn.ok();
				j.put("showSeq", seq);
				j.put("list", had != null && Integer.parseInt(had) >= seq ? new JSONArray() : list);
				return j;
			}
		};
		s.on("getAds", ads);
		s.on("QueryNewsImg", ads);
	}

	/** The news and ads of that stand-in. */
	public static NewsActions of(StandIn s) {
		synchronized (ALL) {
			return ALL.get(s);
		}
	}

	/**
	 * Adds a news item for the account with that uid (null: everyone), dated now, with a banner
	 * picture, no activity period, desc "" and btText "去看看". Returns the item as served: a test
	 * may change its fields, and send() serves it again.
	 */
	public synchronized JSONObject addNews(String uid, String category, String showType, String title,
			String content, String action) {
		JSONObject item = new JSONObject(true);
		int id = ++lastNewsId;
		item.put("newsId", id);
		item.put("bannerUrl", s.picture("news_" + id + ".png", 360, 120, 0x1aa38c));
		item.put("title", title);
		item.put("content", content);
		item.put("action", action);
		item.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		item.put("category", category);
		item.put("showType", showType);
		item.put("actStartTime", "");
		item.put("actEndTime", "");
		item.put("desc", "");
		item.put("btText", "去看看");
		news.add(new Object[] { uid, item });
		send(item);
		return item;
	}

	/** Serves the item again (changed or not) under the next msgId, as news not yet seen. */
	public synchronized void send(JSONObject item) {
		item.put("msgId", ++lastMsgId);
	}

	/** Adds an ad of that page for the account with that uid (null: everyone), with a picture. */
	public synchronized JSONObject addAd(String uid, String page, String title, String action) {
		JSONObject item = new JSONObject(true);
		item.put("action", action);
		item.put("page", page);
		item.put("downUrl", s.picture(page + "_" + (ads.size() + 1) + ".png", 360, 120, 0xf58c1a));
		item.put("title", title);
		ads.add(new Object[] { uid, page, item, ++lastSeq });
		return item;
	}
}
