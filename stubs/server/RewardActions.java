/*
 * Stand-in for the rewards part of the app's service: the lucky draw (its page, the draw, buying
 * draws with balance), yesterday's call-time ranking, inviting friends, and the reward for rating
 * the app. Each account's draws left, draw records (OwnActions.DRAWS, which search_luckdraw_rec
 * lists), invites and figures live in its Account; the prize stock is the stand-in's own.
 * The grid image of the draw is a small PNG the stand-in serves (StandIn.picture).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

class RewardActions {

	/** Account data: Integer, the draws left (a new account has one free draw). */
	static final String LEFT_COUNT = "leftCount";
	/** Account data: Boolean.TRUE = no lottery runs for this account (the page answers id 0). */
	static final String LOTTERY_OFF = "lotteryOff";
	/** Account data: Integer, the account's call minutes yesterday (the ranking's figure). */
	static final String YESTERDAY_CT = "yesterdayCT";
	/** Account data: String, the day the ranking's free draws were last given. */
	static final String RANK_GIFT_DAY = "rankGiftDay";
	/** Account data: List<String> of the numbers invited, in order. */
	static final String INVITES = "invites";

	/** The id of the running lottery (its grid image is cached by this id). */
	static final int LOTTERY_ID = 1;
	/** Price of one draw in yuan. */
	static final double DRAW_PRICE = 0.5;

	/** The nine cells: prize name, call minutes it gives (0 = no prize). */
	private static final String[] PRIZES = { "100分钟通话时长", "谢谢参与", "5分钟通话时长", "30分钟通话时长",
			"谢谢参与", "10分钟通话时长", "谢谢参与", "2分钟通话时长", "60分钟通话时长" };
	private static final int[] MINUTES = { 100, 0, 5, 30, 0, 10, 0, 2, 60 };

	/** Prizes left per cell (-1 for a cell without a prize). */
	private final int[] stock = { 2, -1, 200, 10, -1, 50, -1, 500, 5 };
	private final Random random = new Random();

	static void install(StandIn s) {
		final RewardActions r = new RewardActions();

		// LotteryActivity: {uid, pwd} -> {id, downUrl, leftCount, startTime, endTime, hitList,
		// prizeCountList}. id 0 when no lottery runs for the account.
		s.on("initLuckDrawPage", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				if (Boolean.TRUE.equals(a.data.get(LOTTERY_OFF))) {
					JSONObject j = StandIn.fail(0, "当前没有进行中的抽奖活动");
					j.put("id", 0);
					return j;
				}
				JSONObject j = StandIn.ok();
				j.put("id", LOTTERY_ID);
				j.put("downUrl", s.picture("lottery" + LOTTERY_ID + ".png", 90, 90, 0xffc83c));
				Calendar c = Calendar.getInstance();
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
				c.set(Calendar.DAY_OF_MONTH, 1);
				j.put("startTime", day.format(c.getTime()));
				c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
				j.put("endTime", day.format(c.getTime()));
				synchronized (r) {
					j.put("leftCount", leftCount(a));
					j.put("hitList", r.hitList(s));
					j.put("prizeCountList", r.prizeCounts());
				}
				return j;
			}
		});

		// LotteryActivity: {uid, pwd} -> {leftCount, seqNumber (cell 1..9), prizeCountList,
		// content}. A cell is drawn at random among those with a prize left or without a prize;
		// a prize's minutes go to the account. Every draw is recorded.
		s.on("doLuckDraw", new StandIn.AccountAction() {
			@SuppressWarnings("unchecked")
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				synchronized (r) {
					int left = leftCount(a);
					if (left <= 0) {
						return StandIn.fail(-2, "您没有抽奖机会了, 请先兑换");
					}
					List<Integer> cells = new ArrayList<Integer>();
					for (int i = 0; i < 9; i++) {
						if (r.stock[i] != 0) {
							cells.add(i);
						}
					}
					int cell = cells.get(r.random.nextInt(cells.size()));
					a.data.put(LEFT_COUNT, left - 1);
					if (r.stock[cell] > 0) {
						r.stock[cell]--;
					}
					a.calltime += MINUTES[cell];
					JSONObject rec = new JSONObject();
					rec.put("drawTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					rec.put("prize", PRIZES[cell]);
					a.array(OwnActions.DRAWS).add(0, rec);
					JSONObject j = StandIn.ok();
					j.put("leftCount", left - 1);
					j.put("seqNumber", cell + 1);
					j.put("prizeCountList", r.prizeCounts());
					j.put("content", MINUTES[cell] > 0 ? "恭喜您抽中了" + PRIZES[cell] + "！已存入您的账户。"
							: PRIZES[cell] + "，本次没有抽中奖品，再接再厉！");
					return j;
				}
			}
		});

		// LotteryNumActivity: {} -> {content: price text, "0.5元/次"}.
		s.on("initLuckDrawExPage", new StandIn.Action() {
			public JSONObject run(StandIn s, Map<String, String> p) {
				JSONObject j = StandIn.ok();
				j.put("content", DRAW_PRICE + "元/次");
				return j;
			}
		});

		// LotteryNumActivity: {uid, pwd, count} -> {leftCount}. count draws cost count x price
		// from the account's balance; refused when the balance is short.
		s.on("ex4LuckDraw", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				int count;
				try {
					count = Integer.parseInt(p.get("count"));
				} catch (NumberFormatException e) {
					count = 0;
				}
				if (count <= 0) {
					return StandIn.fail(-2, "兑换次数有误");
				}
				synchronized (r) {
					double balance = Double.parseDouble(a.balance);
					double cost = count * DRAW_PRICE;
					DecimalFormat yuan = new DecimalFormat("0.00");
					if (balance < cost) {
						return StandIn.fail(-3, "您的话费余额为" + yuan.format(balance) + "元, 兑换" + count
								+ "次需要" + yuan.format(cost) + "元, 余额不足");
					}
					a.balance = yuan.format(balance - cost);
					int left = leftCount(a) + count;
					a.data.put(LEFT_COUNT, left);
					JSONObject j = StandIn.ok();
					j.put("leftCount", left);
					return j;
				}
			}
		});

		// RankActivity: {uid, pwd} -> {yesterdaySeq, leftDrawTime, rankList[user_name, totalCT]}.
		// Accounts ranked by yesterday's call minutes; rankList[0] is the header row the screen
		// replaces. The first three get 3, 2, 1 free draws, once a day.
		s.on("getChampionRanking", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				List<StandIn.Account> ranked;
				synchronized (s.accounts) {
					ranked = new ArrayList<StandIn.Account>(s.accounts);
				}
				Collections.sort(ranked, new Comparator<StandIn.Account>() {
					public int compare(StandIn.Account x, StandIn.Account y) {
						return yesterday(y) - yesterday(x);
					}
				});
				JSONArray list = new JSONArray();
				JSONObject head = new JSONObject();
				head.put("user_name", "用户");
				head.put("totalCT", "通话分钟");
				list.add(head);
				for (int i = 0; i < ranked.size() && i < 10; i++) {
					JSONObject row = new JSONObject();
					row.put("user_name", mask(ranked.get(i).phone));
					row.put("totalCT", yesterday(ranked.get(i)) + "分钟");
					list.add(row);
				}
				int seq = ranked.indexOf(a) + 1;
				int gift = seq <= 3 ? 4 - seq : 0;
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				synchronized (r) {
					if (gift > 0 && !today.equals(a.data.get(RANK_GIFT_DAY))) {
						a.data.put(RANK_GIFT_DAY, today);
						a.data.put(LEFT_COUNT, leftCount(a) + gift);
					}
				}
				JSONObject j = StandIn.ok();
				j.put("yesterdaySeq", seq);
				j.put("leftDrawTime", gift);
				j.put("rankList", list);
				return j;
			}
		});

		// RecommendActivity: {uid, pwd, invitee: "n1,n2,..."}. Every number must be a mobile
		// number; the invites are kept.
		s.on("Invite_Notice", new StandIn.AccountAction() {
			@SuppressWarnings("unchecked")
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				String invitee = p.get("invitee");
				if (invitee == null || invitee.isEmpty()) {
					return StandIn.fail(-2, "请选择您要邀请的好友");
				}
				String[] numbers = invitee.split(",");
				for (String n : numbers) {
					if (!n.matches("1\\d{10}")) {
						return StandIn.fail(-3, "号码有误: " + n);
					}
				}
				synchronized (r) {
					List<String> invites = (List<String>) a.data.get(INVITES);
					if (invites == null) {
						invites = new ArrayList<String>();
						a.data.put(INVITES, invites);
					}
					Collections.addAll(invites, numbers);
				}
				return StandIn.ok("邀请成功");
			}
		});

		// Rating the app: {uid, pwd}. The first time 5 call minutes (result 0), after that 53.
		s.on("goodComment", new StandIn.AccountAction() {
			public JSONObject run(StandIn s, StandIn.Account a, Map<String, String> p) {
				synchronized (r) {
					if (Boolean.TRUE.equals(a.data.get(ExtraActions.GOOD_COMMENT))) {
						return StandIn.fail(53, "您已领取过好评奖励");
					}
					a.data.put(ExtraActions.GOOD_COMMENT, Boolean.TRUE);
					a.calltime += 5;
				}
				return StandIn.ok("好评奖励5分钟已到账");
			}
		});
	}

	private static int leftCount(StandIn.Account a) {
		Object n = a.data.get(LEFT_COUNT);
		return n == null ? 1 : (Integer) n;
	}

	private static int yesterday(StandIn.Account a) {
		Object n = a.data.get(YESTERDAY_CT);
		return n == null ? 0 : (Integer) n;
	}

	/** 13800008001 -> 138****8001. */
	private static String mask(String phone) {
		return phone != null && phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
	}

	private JSONArray prizeCounts() {
		JSONArray counts = new JSONArray();
		for (int n : stock) {
			counts.add(n);
		}
		return counts;
	}

	/** The latest prizes won by any account, newest first: "138****8001 抽中了5分钟通话时长". */
	private JSONArray hitList(StandIn s) {
		List<String[]> hits = new ArrayList<String[]>();
		synchronized (s.accounts) {
			for (StandIn.Account a : s.accounts) {
				JSONArray draws = (JSONArray) a.data.get(OwnActions.DRAWS);
				for (int i = 0; draws != null && i < draws.size(); i++) {
					JSONObject d = draws.getJSONObject(i);
					if (!"谢谢参与".equals(d.getString("prize"))) {
						hits.add(new String[] { d.getString("drawTime"), mask(a.phone) + " 抽中了" + d.getString("prize") });
					}
				}
			}
		}
		Collections.sort(hits, new Comparator<String[]>() {
			public int compare(String[] x, String[] y) {
				return y[0].compareTo(x[0]);
			}
		});
		JSONArray list = new JSONArray();
		for (int i = 0; i < hits.size() && i < 10; i++) {
			list.add(hits.get(i)[1]);
		}
		return list;
	}
}
