/*
 * Stand-in for the balance, records and recharge part of the app's service: the monthly call bill
 * (search_bill, from the calls the "call" action recorded), the gift and refund records
 * (search_gift_rec, search_rebund_rec), the recharge goods (getGoods), the pay ways
 * (pay_type_config) and the mobile-data shop at /ams2/flow/ (findFlow.act, flowOrderInfo.act).
 * Nothing is paid here: an order is only kept.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class BalanceActions {

	/** Account data: JSONArray of gift records {type, giveTime, timeCount}, oldest first. */
	static final String GIFTS = "gift_rec";
	/** Account data: JSONArray of refund records {rebundType, rebundDate, rebundTime}, oldest first. */
	static final String REFUNDS = "rebund_rec";
	/** Account data: JSONArray of data orders {mobile, prokey, type}, kept by flowOrderInfo.act. */
	static final String FLOW_ORDERS = "flow_orders";
	/** Records per page of search_gift_rec / search_rebund_rec. */
	static final int RECORD_PAGE = 10;
	/** Version of the goods list: getGoods sends no list to a client that already has it. */
	static final int GOODS_SEQ = 3;

	static void install(StandIn s) {
		// search_bill: {uid, pwd, page, startdate, enddate (yyyyMMdd), pagenums} -> one page (pages
		// count from 1; page 0 is the first) of the month's calls, newest first, each with its own
		// minutes and cost, and the month's sums. The calls are those the "call" action recorded.
		s.on("search_bill", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				String start = p.get("startdate"), end = p.get("enddate");
				List<JSONObject> month = new ArrayList<JSONObject>();
				SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				int minutes = 0;
				double amount = 0;
				synchronized (a.data) {
					JSONArray calls = (JSONArray) a.data.get(CallActions.CALLS);
					for (int i = 0; calls != null && i < calls.size(); i++) {
						JSONObject c = calls.getJSONObject(i);
						Date time = new Date(c.getLongValue("time"));
						String day = new SimpleDateFormat("yyyyMMdd").format(time);
						if (day.compareTo(start) >= 0 && day.compareTo(end) <= 0) {
							int m = c.getIntValue("minutes");
							double cost = c.getDoubleValue("cost");
							JSONObject bill = new JSONObject();
							bill.put("calledphone", c.getString("called_number"));
							bill.put("money", String.format("%.2f元", cost));
							bill.put("starttime", clock.format(time));
							bill.put("endtime", clock.format(new Date(time.getTime() + m * 60000L)));
							bill.put("calltime", m + "分钟");
							month.add(bill);
							minutes += m;
							amount += cost;
						}
					}
				}
				int size = Math.max(1, Integer.parseInt(p.get("pagenums")));
				int page = Math.max(1, Integer.parseInt(p.get("page")));
				JSONObject j = StandIn.ok();
				j.put("nums", month.size());
				j.put("pagenums", size);
				j.put("totalPage", (month.size() + size - 1) / size);
				j.put("page", page);
				j.put("amount", String.format("%.2f元", amount));
				j.put("totalCallTime", minutes + "分钟");
				j.put("list", newestFirst(month, page, size));
				return j;
			}
		});

		s.on("search_gift_rec", records(GIFTS));
		s.on("search_rebund_rec", records(REFUNDS));

		// getGoods: {showSeq, phone} -> {goodsList: [{title, list: [{title, detail, tag, type, price,
		// goodsId}]}], showSeq}; an empty goodsList when the client's showSeq is the current one.
		s.on("getGoods", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				JSONArray groups = new JSONArray();
				if (!String.valueOf(GOODS_SEQ).equals(p.get("showSeq"))) {
					JSONArray month = new JSONArray();
					month.add(goods("30元包月", "每月国内通话300分钟，有效期30天", "hot", "1", "30", "1001"));
					month.add(goods("50元包月", "每月国内通话600分钟，有效期30天", "", "1", "50", "1002"));
					month.add(goods("80元包月", "每月国内通话1000分钟，有效期30天", "特惠", "1", "80", "1003"));
					JSONArray charge = new JSONArray();
					charge.add(goods("充100元送100元", "到账200元话费，有效期12个月", "hot", "2", "100", "2001"));
					charge.add(goods("充50元送30元", "到账80元话费，有效期6个月", "特惠", "2", "50", "2002"));
					charge.add(goods("充30元送10元", "到账40元话费，有效期3个月", "", "2", "30", "2003"));
					charge.add(goods("充500元送600元", "到账1100元话费，有效期24个月", "特惠", "2", "500", "2005"));
					groups.add(group("包月套餐", month));
					groups.add(group("话费充值", charge));
				}
				JSONObject j = StandIn.ok();
				j.put("goodsList", groups);
				j.put("showSeq", GOODS_SEQ);
				return j;
			}
		});

		// pay_type_config: {} -> {paytypes: [{paytype}]}: Alipay 239, UnionPay 225, CMCC card 301,
		// Unicom card 302, WeChat 801.
		s.on("pay_type_config", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				JSONArray types = new JSONArray();
				for (String t : new String[] { "239", "225", "301", "302", "801" }) {
					JSONObject o = new JSONObject();
					o.put("paytype", t);
					types.add(o);
				}
				JSONObject j = StandIn.ok();
				j.put("paytypes", types);
				return j;
			}
		});

		// findFlow.act (GET): {CMCC, CUCC, CTCC: [{flowPackageName, payMoney, price, operatorCode}]}.
		s.on("findFlow.act", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				JSONObject j = new JSONObject();
				j.put("CMCC", flows("YD", new String[] { "10M", "30M", "70M", "150M", "500M" },
						new int[] { 3, 5, 10, 20, 30 }));
				j.put("CUCC", flows("LT", new String[] { "20M", "50M", "100M", "200M", "500M" },
						new int[] { 3, 6, 10, 15, 30 }));
				j.put("CTCC", flows("DX", new String[] { "10M", "30M", "50M", "100M", "200M" },
						new int[] { 2, 5, 7, 10, 15 }));
				return j;
			}
		});

		// flowOrderInfo.act (POST): {mobile, prokey, uid (the account's phone), type (1 now, 2 next
		// month)} -> the order is kept on the account; nothing is paid.
		s.on("flowOrderInfo.act", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				StandIn.Account a = s.find(p.get("uid"));
				if (a == null) {
					return StandIn.fail(-1, "账号不存在");
				}
				String mobile = p.get("mobile");
				if (mobile == null || !mobile.matches("1\\d{10}")) {
					return StandIn.fail(-2, "请输入正确的手机号码");
				}
				if (p.get("prokey") == null || !p.get("prokey").matches("(YD|LT|DX)\\d+")) {
					return StandIn.fail(-3, "流量套餐不存在");
				}
				JSONObject order = new JSONObject();
				order.put("mobile", mobile);
				order.put("prokey", p.get("prokey"));
				order.put("type", p.get("type"));
				int number;
				synchronized (a.data) {
					JSONArray orders = a.array(FLOW_ORDERS);
					orders.add(order);
					number = orders.size();
				}
				return StandIn.ok("流量充值订单已提交，订单号：" + a.uid + "-" + number);
			}
		});
	}

	/** search_gift_rec / search_rebund_rec: {uid, pwd, pageNo (from 1)} -> newest first. */
	private static StandIn.Action records(final String key) {
		return new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				JSONArray all = (JSONArray) a.data.get(key);
				int count = all == null ? 0 : all.size();
				int page = Math.max(1, Integer.parseInt(p.get("pageNo")));
				JSONObject j = StandIn.ok();
				j.put("list", newestFirst(all, page, RECORD_PAGE));
				j.put("ifHaveNextPage", page * RECORD_PAGE < count ? "y" : "n");
				return j;
			}
		};
	}

	/** Page (from 1) of size items, newest first, of items kept oldest first (null: none). */
	private static JSONArray newestFirst(List<?> oldest, int page, int size) {
		int count = oldest == null ? 0 : oldest.size();
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(count, page * size); i++) {
			list.add(oldest.get(count - 1 - i));
		}
		return list;
	}

	private static JSONObject goods(String title, String detail, String tag, String type, String price,
			String goodsId) {
		JSONObject g = new JSONObject();
		g.put("title", title);
		g.put("detail", detail);
		g.put("tag", tag);
		g.put("type", type);
		g.put("price", price);
		g.put("goodsId", goodsId);
		return g;
	}

	private static JSONObject group(String title, JSONArray list) {
		JSONObject g = new JSONObject();
		g.put("title", title);
		g.put("list", list);
		return g;
	}

	private static JSONArray flows(String operator, String[] names, int[] pay) {
		JSONArray list = new JSONArray();
		for (int i = 0; i < names.length; i++) {
			JSONObject f = new JSONObject();
			f.put("flowPackageName", names[i]);
			f.put("payMoney", String.format("%.2f", pay[i] * 0.95));
			f.put("price", String.valueOf(pay[i]));
			f.put("operatorCode", operator + (i + 1));
			list.add(f);
		}
		return list;
	}
}
