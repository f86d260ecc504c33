/*
 * Stand-in for the service part of the app's own screens (com.lanvevio): the user's lucky-draw
 * records that LotteryRecordAct lists. The records live in each Account's data under DRAWS;
 * RewardActions' draw (doLuckDraw) adds each draw there, newest first.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

class OwnActions {

	/** Account data: JSONArray of the account's draws {drawTime "yyyy-MM-dd HH:mm:ss", prize}, newest first. */
	static final String DRAWS = "luckdraws";

	static void install(StandIn s) {
		// LotteryRecordAct: {uid, pwd} -> list[drawTime, prize].
		s.on("search_luckdraw_rec", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				Object draws = a.data.get(DRAWS);
				JSONObject j = StandIn.ok();
				j.put("list", draws == null ? new JSONArray() : draws);
				return j;
			}
		});
	}
}
