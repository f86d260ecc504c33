/*
 * Stand-in for the account part of the app's service: the registration SMS code (getSMSVerify),
 * registration (smsreg), sign-in (login), the account's figures (search_balance), the forgotten
 * password sent by SMS (find_password) and the password change (change_password).
 */
package server;

import com.alibaba.fastjson.JSONObject;
import com.wjt.extralib.utils.RC4;

import java.util.Map;

class AccountActions {

	static void install(StandIn s) {
		// Rebind.getSMSVerify: {phone, timestamp}. The code is kept for smsreg and printed.
		s.on("getSMSVerify", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				String phone = p.get("phone");
				if (phone == null || !phone.matches("1\\d{10}")) {
					return StandIn.fail(-1, "请输入正确的手机号码");
				}
				s.sendCode(phone);
				return StandIn.ok("验证码已发送, 请留意短信");
			}
		});

		// smsreg: {phone, pwd, vcode, sn, imei, uid, timestamp} -> {uid, first, pwd, msg}.
		// first is "1" for a new account, "0" when the phone already has one (left unchanged).
		s.on("smsreg", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				String phone = p.get("phone");
				String pwd = p.get("pwd");
				String code = phone == null ? null : s.codes.get(phone);
				if (code == null || !code.equals(p.get("vcode"))) {
					return StandIn.fail(-3, "验证码错误, 请重新获取");
				}
				if (pwd == null || pwd.isEmpty()) {
					return StandIn.fail(-4, "请设置密码");
				}
				s.codes.remove(phone);
				JSONObject j = StandIn.ok();
				StandIn.Account old = s.find(phone);
				if (old != null) {
					j.put("uid", old.uid);
					j.put("first", "0");
					j.put("pwd", pwd);
					j.put("msg", "");
					return j;
				}
				StandIn.Account a = s.addAccount(phone, pwd);
				j.put("uid", a.uid);
				j.put("first", "1");
				j.put("pwd", a.pwd);
				j.put("msg", "注册成功! 您的拨拨号是" + a.uid + ", 可用手机号或拨拨号登录。");
				return j;
			}
		});

		// login: {uid (拨拨号 or phone), pwd} -> {kcid, mobile, first}.
		s.on("login", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				StandIn.Account a = s.find(p.get("uid"));
				if (a == null) {
					return StandIn.fail(-2, "该账号不存在, 请先注册");
				}
				if (!a.pwd.equals(p.get("pwd"))) {
					return StandIn.fail(-1, "密码错误, 请重新输入");
				}
				JSONObject j = StandIn.ok();
				j.put("kcid", a.uid);
				j.put("mobile", a.phone);
				j.put("first", "0");
				return j;
			}
		});

		// search_balance: {uid, pwd, newClient} -> the account's own figures.
		s.on("search_balance", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				JSONObject j = StandIn.ok();
				j.put("balance", a.balance);
				j.put("giftbalance", a.giftbalance);
				j.put("phone", a.phone);
				j.put("vip_validtime", a.vipValidTime);
				j.put("valid_date", a.validDate);
				j.put("calltime", String.valueOf(a.calltime));
				j.put("vipvalidday", a.vipValidDay);
				j.put("display_vaild_date", a.displayValidDate);
				j.put("packagelist", a.packages);
				return j;
			}
		});

		// find_password: {uid, phone} (both the phone). The account's password goes to that phone
		// by SMS (printed, like the codes).
		s.on("find_password", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				StandIn.Account a = s.find(p.get("phone"));
				if (a == null || !a.phone.equals(p.get("phone"))) {
					return StandIn.fail(-2, "该手机号尚未注册拨拨账号");
				}
				System.out.println("StandIn SMS to " + a.phone + ": 您的拨拨账号" + a.uid + ", 登录密码" + a.pwd);
				return StandIn.ok();
			}
		});

		// change_password: {uid, pwd, oldpwd, newpwd}, the two passwords RC4 hex. The old one must
		// be the account's password; the new one then replaces it.
		s.on("change_password", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				if (!a.pwd.equals(RC4.hexToStringWithKey(p.get("oldpwd")))) {
					return StandIn.fail(-2, "原密码错误, 请重新输入");
				}
				a.pwd = RC4.hexToStringWithKey(p.get("newpwd"));
				return StandIn.ok("密码修改成功");
			}
		});
	}
}
