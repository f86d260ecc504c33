/*
 * Stand-in for the service's callback calls (CallingActivity sends "call"): the service checks the
 * account, the called number and whether the account has anything to call with, then rings the
 * user back and bridges the call. Here nothing rings: each accepted call is only recorded in the
 * account's data under CALLS, as lasting 0 minutes and costing nothing.
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

class CallActions {

	/**
	 * Account data: JSONArray of the accepted calls {called_number, display "on"/"off", time ms,
	 * minutes, cost in yuan}.
	 */
	static final String CALLS = "calls";

	static void install(StandIn s) {
		// call: {uid, pwd, called_number, display}. 0 = callback placed; -6 = placed, but the
		// balance is almost gone (reason shown); -1 = nothing to call with; -3 = no such number
		// (400 numbers included).
		s.on("call", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				StandIn.Account a = s.account(p);
				if (a == null) {
					return StandIn.fail(-2, "账号或密码错误, 请重新登录");
				}
				String number = p.get("called_number") == null ? "" : p.get("called_number").replaceAll("[^0-9]", "");
				if (number.startsWith("400")) {
					return StandIn.fail(-3, "暂不支持拨打400电话");
				}
				if (!number.matches("1[3-9]\\d{9}|0\\d{9,11}|800\\d{7}")) {
					return StandIn.fail(-3, "您拨打的号码不存在");
				}
				double balance = Double.parseDouble(a.balance);
				boolean minutes = a.calltime > 0 || !a.packages.isEmpty();
				if (!minutes && balance <= 0) {
					return StandIn.fail(-1, "您账号的余额不足, 请及时充值");
				}
				JSONObject call = new JSONObject();
				call.put("called_number", number);
				call.put("display", p.get("display"));
				call.put("time", System.currentTimeMillis());
				call.put("minutes", 0);
				call.put("cost", 0.0);
				synchronized (a.data) {
					a.array(CALLS).add(call);
				}
				if (!minutes && balance < 1) {
					return StandIn.fail(-6, "您的余额已不足1元, 请尽快充值");
				}
				return StandIn.ok();
			}
		});
	}
}
