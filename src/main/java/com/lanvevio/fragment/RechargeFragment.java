/*
 * Shows the recharge packages: the list is read from preferences, or from a raw default when none
 * is stored, and turned into views split between the monthly group and the other groups. The list
 * is refreshed from the server at most once a minute when the fragment resumes. A non-empty list
 * from the getGoods request is saved with its showSeq and then redrawn, so the next start shows it
 * without waiting. Each package view carries its JSON object as a tag, and tapping one opens
 * RechargeWayActivity with that JSON, marked with Type 1 for monthly items.
 */
package com.lanvevio.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevio.activity.AdsActivity;
import com.lanvevio.activity.RechargeExplainAct;
import com.lanvevio.activity.RechargeWayActivity;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeFragment extends BaseFragment implements View.OnClickListener {
	private View viewMain;
	private ViewGroup vg_month;
	private LinearLayout linYear;
	/**
	 * Minimum gap in milliseconds between two getGoods requests started by onResume.
	 */
	private static final int QUERY_DELAY = 60000;// 60s刷新一次
	/**
	 * Starts at 0, so the first onResume always queries.
	 */
	private long queryPrevTime;
	private Handler mHandler;
	
	/**
	 * Preferences key holding the last package list received from the server.
	 */
	private final String TAG_RECHARGE = "rechargeInfo";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewMain = inflater.inflate(R.layout.layout_tab_recharge, null);
		init();
		getAdsActivity().initAdsView();
		final View vy=viewMain.findViewById(R.id.linscy);
		// Message 1, sent after 4 s, sets up text-mode ads in the linscy view; the plain
		// initAdsView call above runs at once.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1:
						getAdsActivity().initAdsView(AdsActivity.ADS_MODE_TEXT, vy);
						break;
					default:
						break;
				}
			}
		};
		mHandler.sendEmptyMessageDelayed(0, 2000);
		mHandler.sendEmptyMessageDelayed(1, 4000);
		return viewMain;
	}

	private void init() {
		vg_month = (ViewGroup) viewMain.findViewById(R.id.vg_month);
		linYear = (LinearLayout) viewMain.findViewById(R.id.linyear);
		try {
			// If the stored or default text is not a JSON array, the exception is printed and
			// updateInfo is not called.
			String defaultRecharge = getBaseActivity().openRawText(R.raw.rechargemeal);
			String msgs =getBaseActivity().getDefaultPreferences().getString(TAG_RECHARGE, defaultRecharge);
			updateInfo(new JSONArray(msgs));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		long now = System.currentTimeMillis();
		// Example: resuming at 0 s queries, at 30 s skips, at 61 s queries again; the time is
		// stamped when the request starts, not when it returns.
		if (now - queryPrevTime > QUERY_DELAY) {
			query();
			queryPrevTime = now;
		}
	}

	/**
	 * Both containers are cleared first, so each call rebuilds them; an exception while reading an
	 * item stops the loop and keeps the items already added.
	 */
	private void updateInfo(JSONArray array) {
		try {
			LayoutInflater flater = LayoutInflater.from(getActivity());
			linYear.removeAllViews();
			vg_month.removeAllViews();
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject obj = array.getJSONObject(i);
				JSONArray arrayMeal = obj.getJSONArray("list");
				String typeTitle = obj.optString("title");
				int length = arrayMeal.length();
				for (int j = 0; j < length; j++) {
					JSONObject json = arrayMeal.getJSONObject(j);
					String title = json.getString("title");
					String detail = json.getString("detail");
					String tag = json.getString("tag");
					String type = json.getString("type");
					String money = json.getString("price");
					// goodsId is required; a missing one aborts the update
					json.getString("goodsId");
					View view;
					// Only a group whose title is exactly "包月套餐" fills vg_month; every other group
					// goes through the list layout below.
					if ("包月套餐".equals(typeTitle)) {
						View parent = flater.inflate(R.layout.item_month_good, null);
						view = parent.findViewById(R.id.v_month);
						vg_month.addView(parent);
					} else {
						// The first item of a non-monthly group reuses the fixed rlyt_hotmealy
						// view in the main layout, so with several such groups the last group's
						// first item is what it shows.
						if (j == 0) {
							view = viewMain.findViewById(R.id.rlyt_hotmealy);
						} else
							view = flater.inflate(R.layout.include_charge_item, null);
						ImageView ivType = (ImageView) view.findViewById(R.id.iv_type);
						ivType.setImageResource(getResId(tag));

						// Inflated items join linYear only when their type is "2"; others are
						// filled in and tagged but never attached.
						if (j != 0 && "2".equals(type)) {
							linYear.addView(view);
						}
						// The second item gets the top shape, the last gets a bottom shape and
						// loses its divider, and those between alternate by parity. With four
						// items, j = 1 is top, j = 2 gray2 middle, j = 3 gray1 bottom; with two, j
						// = 1 takes only the top branch.
						if (j == 1) {
							view.setBackgroundResource(R.drawable.sl_bg_gray_top);
						} else if (j == length - 1) {
							view.setBackgroundResource(j % 2 == 0 ? R.drawable.sl_bg_gray2_bottom : R.drawable.sl_bg_gray1_bottom);
							view.findViewById(R.id.iv_line).setVisibility(View.GONE);
						} else if (j != 0) {
							view.setBackgroundResource(j % 2 == 0 ? R.drawable.sl_bg_gray2_mid : R.drawable.sl_bg_gray1_mid);
						}
					}
					TextView tvMoney = (TextView) view.findViewById(R.id.tv_money);
					tvMoney.setText(money + "元");

					TextView tvName = (TextView) view.findViewById(R.id.tv_name);
					tvName.setText(title);

					TextView tvGift = (TextView) view.findViewById(R.id.tv_gift);
					tvGift.setText(detail);

					view.setTag(json);
					view.setOnClickListener(clickLis);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps "hot" in any case and "特惠" exactly to their icons, and any other tag to 0.
	 */
	private int getResId(String tag) {
		if ("hot".equalsIgnoreCase(tag))
			return R.drawable.ic_hot;
		else if ("特惠".equals(tag))
			return R.drawable.ic_tehui;
		return 0;
	}

	View.OnClickListener clickLis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(getActivity(), RechargeWayActivity.class);
				JSONObject json = (JSONObject) v.getTag();
				if (json != null)
					intent.putExtra("json", json.toString());
				// Only monthly item views carry the v_month id, so Type 1 marks a monthly package
				// and other items send no Type.
				if (v.getId() == R.id.v_month) {
					intent.putExtra("Type", 1);
				}
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_left:
				getBaseActivity().gotoActivity(RechargeExplainAct.class);
				break;

			default:
				break;
		}
	}

	private void query() {
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues values = new ContentValues();
				// The stored showSeq goes with each request (0 before any reply), and the reply's
				// value replaces it only when the list is non-empty.
				values.put("showSeq", getBaseActivity().getDefaultPreferences().getInt("rcshowSeq", 0));
				values.put("phone", UserData.getInstance().phone);
				JSONObject json = NetTools.getInstance().requestAction("getGoods", values);
				SharedPreferences.Editor editor = getBaseActivity().getDefaultPreferences().edit();
				// A null reply, a non-zero result, an empty list or a parse error all return null,
				// leaving the displayed and stored lists unchanged.
				if (json != null) {
					try {
						if (json.getInt("result") == 0) {
							JSONArray jsonArray = json.getJSONArray("goodsList");
							if (jsonArray.length() > 0) {
								editor.putInt("rcshowSeq", json.getInt("showSeq"));
								// init shows this list next time.
								editor.putString(TAG_RECHARGE, jsonArray.toString());
								editor.commit();
								return jsonArray;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			public void onPostExecute(Object result) {
				// Receives the list from doInBackground, so views are rebuilt only when a fresh
				// non-empty list arrived.
				if (result != null) {
					updateInfo((JSONArray) result);
				}
			}

		};
		new AsyncHttp(this, handler).execute();
	}
}
