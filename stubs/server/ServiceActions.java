/*
 * Stand-in for the service part of the app's settings: caller-ID display (去电显号) auto renewal
 * and manual renewal, the family number (亲情号码) of VIP accounts, and the app's latest release
 * for the update check. Per-account state lives in each Account's data and figures; a manual
 * renewal takes the 8 yuan fee from the balance, and is refused when the balance is short of it.
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class ServiceActions {

	/** Account data: Boolean, caller-ID display renews itself when it runs out. */
	static final String AUTO_DISPLAY = "autoDisplay";
	/** Account data: String, the bound family number. */
	static final String FAMILY_NO = "familyNo";
	/** Days one caller-ID display renewal adds, and its fee in yuan. */
	static final int DISPLAY_DAYS = 30;
	static final double DISPLAY_FEE = 8;
	/** Free minutes a month to the family number. */
	static final int FAMILY_FREE_MINUTES = 60;

	/** The latest release: version code, download address, description, "y" when it must be taken. */
	public static int releaseVersion = 1;
	public static String releaseUrl = "http://download.provider.example/bobo.apk";
	public static String releaseDescription = "";
	public static String releaseMust = "n";

	static void install(StandIn s) {
		// DisplayActivity: {uid, pwd, operator on/off}. Keeps the choice; turning it on needs
		// the fee in the balance.
		s.on("autoDisplayPay", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				String operator = p.get("operator");
				if (!"on".equals(operator) && !"off".equals(operator)) {
					return StandIn.fail(-2, "参数错误");
				}
				if ("on".equals(operator) && Double.parseDouble(a.balance) < DISPLAY_FEE) {
					return StandIn.fail(-3, "您的账户余额不足8元, 请先充值后再开启自动续费");
				}
				a.data.put(AUTO_DISPLAY, "on".equals(operator));
				return StandIn.ok();
			}
		});

		// DisplayActivity: {uid, pwd}. Takes the fee from the balance and adds 30 days to the
		// display validity ("n天"); refused when the balance is short of the fee.
		s.on("manualDisplayPay", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				if (Double.parseDouble(a.balance) < DISPLAY_FEE) {
					return StandIn.fail(-3, "您的账户余额不足8元, 请先充值");
				}
				a.balance = String.format("%.2f", Double.parseDouble(a.balance) - DISPLAY_FEE);
				a.displayValidDate = (days(a.displayValidDate) + DISPLAY_DAYS) + "天";
				return StandIn.ok();
			}
		});

		// FamilyPhoneActivity: {uid, pwd} -> {status, title, subtitle, msg, prompt, freetime,
		// bindNumber, validtime, enable}. Status 1 not VIP, 2 VIP without a number, 3 bound and
		// VIP ends within 7 days, 4 bound.
		s.on("Query_FamilyNo", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				String bound = (String) a.data.get(FAMILY_NO);
				JSONObject j = StandIn.ok();
				j.put("title", "亲情号码");
				j.put("freetime", FAMILY_FREE_MINUTES);
				j.put("enable", true);
				j.put("prompt", "亲情号码须为中国电信手机号码, 设置后在有效期内不能更改。");
				if (a.vipValidTime.isEmpty()) {
					j.put("status", 1);
					j.put("subtitle", "VIP会员专享");
					j.put("msg", "开通VIP会员后, 每月可免费拨打一个电信手机号码" + FAMILY_FREE_MINUTES + "分钟。");
				} else if (bound == null) {
					j.put("status", 2);
					j.put("subtitle", "VIP会员有效期至" + a.vipValidTime);
					j.put("msg", "您已是VIP会员, 可以设置亲情号码。");
				} else {
					j.put("status", days(a.vipValidDay) <= 7 ? 3 : 4);
					j.put("subtitle", "VIP会员即将到期, 充值可延长亲情号码有效期");
					j.put("bindNumber", bound);
					j.put("validtime", "有效期至" + a.vipValidTime);
				}
				return j;
			}
		});

		// FamilyPhoneActivity: {uid, pwd, familyNo}. One telecom mobile number per VIP account,
		// not the account's own.
		s.on("Add_FamilyNo", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				if (a.vipValidTime.isEmpty()) {
					return StandIn.fail(-2, "您还不是VIP会员, 请先充值开通");
				}
				if (a.data.get(FAMILY_NO) != null) {
					return StandIn.fail(-3, "亲情号码在有效期内不能更改");
				}
				String no = p.get("familyNo");
				if (no == null || !no.matches("1(33|49|53|7[37]|8[019]|9[0139])\\d{8}")) {
					return StandIn.fail(-4, "请输入正确的电信手机号码");
				}
				if (no.equals(a.phone)) {
					return StandIn.fail(-5, "亲情号码不能与您注册的手机号码相同");
				}
				a.data.put(FAMILY_NO, no);
				return StandIn.ok();
			}
		});

		// Settings update check and BoBoService: {packageName} -> {version, downUrl,
		// description, must}.
		s.on("upgrade", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				JSONObject j = StandIn.ok();
				j.put("version", releaseVersion);
				j.put("downUrl", releaseUrl);
				j.put("description", releaseDescription);
				j.put("must", releaseMust);
				return j;
			}
		});
	}

	/** The leading number of "25天" / "25", 0 when there is none. */
	private static int days(String value) {
		String digits = value == null ? "" : value.replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
