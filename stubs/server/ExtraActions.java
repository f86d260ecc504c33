/*
 * Stand-in for the extra-library part of the app's service (com.wjt.extralib): rebinding the
 * account's phone with SMS codes, the share text and share rewards, whether to show the rating
 * entry, and the shop's goods and order records. State lives in the StandIn: codes in
 * s.codes (printed by s.sendCode), the rest in each Account's data.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ExtraActions {

	/** Account data: true once the bound phone's code was checked (rebind step 1 done). */
	static final String REBIND_CHECKED = "rebind_checked";
	/** Account data: List<String> of the platforms shared on, in order. */
	static final String SHARES = "shares";
	/** Account data: true once the rating reward was given (the rating entry is then hidden). */
	static final String GOOD_COMMENT = "goodComment";
	/** Account data: JSONArray of bought orders {orderId, name, money, state, time}. */
	static final String MALL_BUY = "mall_buy";
	/** Account data: JSONArray of completed orders {name, money, time}. */
	static final String MALL_COMPLETE = "mall_complete";

	static void install(StandIn s) {
		// Rebind.getOldPhoneCode: {uid, pwd}. A code goes to the account's bound phone.
		s.on("get_old_phone_code", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				a.data.remove(REBIND_CHECKED);
				s.sendCode(a.phone);
				return StandIn.ok();
			}
		});

		// Rebind.checkOldPhoneCode: {uid, pwd, code}.
		s.on("check_old_phone_code", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				String code = s.codes.get(a.phone);
				if (code == null || !code.equals(p.get("code"))) {
					return StandIn.fail(-3, "验证码错误, 请重新获取");
				}
				s.codes.remove(a.phone);
				a.data.put(REBIND_CHECKED, Boolean.TRUE);
				return StandIn.ok();
			}
		});

		// Rebind.getNewPhoneCode: {uid, pwd, phone}. Only after step 1, and only for a phone
		// no account has yet.
		s.on("get_new_phone_code", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				if (!Boolean.TRUE.equals(a.data.get(REBIND_CHECKED))) {
					return StandIn.fail(-4, "请先验证原手机号");
				}
				String phone = p.get("phone");
				if (phone == null || !phone.matches("1\\d{10}")) {
					return StandIn.fail(-2, "请输入正确的手机号码");
				}
				if (s.find(phone) != null) {
					return StandIn.fail(-5, "该手机号已绑定拨拨账号");
				}
				s.sendCode(phone);
				return StandIn.ok();
			}
		});

		// Rebind.bindNewPhone: {uid, pwd, phone, code}. The account's phone becomes phone.
		s.on("bind_new_phone", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				if (!Boolean.TRUE.equals(a.data.get(REBIND_CHECKED))) {
					return StandIn.fail(-4, "请先验证原手机号");
				}
				String phone = p.get("phone");
				String code = phone == null ? null : s.codes.get(phone);
				if (code == null || !code.equals(p.get("code"))) {
					return StandIn.fail(-3, "验证码错误, 请重新获取");
				}
				s.codes.remove(phone);
				a.data.remove(REBIND_CHECKED);
				a.phone = phone;
				return StandIn.ok();
			}
		});

		// Share.queryShareContent: {type (1 share, 2 draw, 3 prize), drawPosition, uid} -> {content}.
		s.on("query_share_content", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				String uid = p.get("uid") == null ? "" : p.get("uid");
				String link = "http://wap.callapp.example/a" + uid;
				String type = p.get("type");
				String content;
				if ("2".equals(type)) {
					content = "我在拨拨免费抽奖，话费天天送，快来试试手气！" + link;
				} else if ("3".equals(type)) {
					content = "我在拨拨抽中了奖品，你也来抽一次吧！" + link;
				} else {
					content = "拨拨打长途低至5分钱/分钟，注册就送20分钟。" + link;
				}
				JSONObject j = StandIn.ok();
				j.put("content", content);
				return j;
			}
		});

		// Share.commitShareStatus: {uid, pwd, platform} -> {list: [{mount, prizeName}]}. The first
		// share on each platform gives 5 call minutes; later ones give nothing.
		s.on("commit_share", new StandIn.AccountAction() {
			@SuppressWarnings("unchecked")
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				List<String> shares = (List<String>) a.data.get(SHARES);
				if (shares == null) {
					shares = new ArrayList<String>();
					a.data.put(SHARES, shares);
				}
				String platform = p.get("platform");
				JSONArray list = new JSONArray();
				if (!shares.contains(platform)) {
					a.calltime += 5;
					JSONObject award = new JSONObject();
					award.put("mount", "5");
					award.put("prizeName", "分钟通话时长");
					list.add(award);
				}
				shares.add(platform);
				JSONObject j = StandIn.ok();
				j.put("list", list);
				return j;
			}
		});

		// Comment.getIsShowComment: {uid, pwd} -> {show: 1/0}; hidden once the rating reward was
		// given (account data "goodComment").
		s.on("is_show_comment", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				StandIn.Account a = s.account(p);
				JSONObject j = StandIn.ok();
				j.put("show", a != null && !Boolean.TRUE.equals(a.data.get(GOOD_COMMENT)) ? 1 : 0);
				return j;
			}
		});

		// BaseShopActivity: {} -> {real: [...], virtual: [...]}, goods {id, name, price, info}.
		s.on("get_mall_info", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				JSONObject j = StandIn.ok();
				JSONArray real = new JSONArray();
				real.add(goods("r1", "拨拨定制充电宝", "59.00", "10000毫安，全国包邮"));
				real.add(goods("r2", "蓝牙耳机", "99.00", "通话降噪，全国包邮"));
				JSONArray virtual = new JSONArray();
				virtual.add(goods("v1", "60分钟通话时长", "9.00", "充入拨拨账户，30天有效"));
				virtual.add(goods("v2", "去电显号30天", "8.00", "对方来电显示您的手机号"));
				j.put("real", real);
				j.put("virtual", virtual);
				return j;
			}
		});

		// BaseShopBuyRecoderActivity: {uid, pwd} -> {buy: [...], complete: [...]} from the
		// account's data (empty until something puts orders there).
		s.on("get_mall_orders", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				JSONObject j = StandIn.ok();
				j.put("buy", a.data.containsKey(MALL_BUY) ? a.data.get(MALL_BUY) : new JSONArray());
				j.put("complete", a.data.containsKey(MALL_COMPLETE) ? a.data.get(MALL_COMPLETE) : new JSONArray());
				return j;
			}
		});
	}

	private static JSONObject goods(String id, String name, String price, String info) {
		JSONObject g = new JSONObject();
		g.put("id", id);
		g.put("name", name);
		g.put("price", price);
		g.put("info", info);
		return g;
	}
}
