package com.wjt.extralib.actvity;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop records: the user's bought orders and the completed ones in two pages under a moving
 * cursor, from the service's "get_mall_orders" (arrays "buy" and "complete").
 */
public class BaseShopBuyRecoderActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager mPager;
	private TextView[] mTitles;
	private OrderAdapter[] mOrders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_shop_buy_recoder);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.shop_buy_recoder_title);
		findViewById(R.id.v_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitles = new TextView[] { (TextView) findViewById(R.id.v_page_title_buy_recoder),
				(TextView) findViewById(R.id.v_page_title_complete_recoder) };
		mOrders = new OrderAdapter[] { new OrderAdapter(R.layout.item_shop_buy_recoder),
				new OrderAdapter(R.layout.item_shop_complete_recoder) };
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new Pages(page(R.layout.fragment_shop_buy_recoder, mOrders[0]),
				page(R.layout.fragment_shop_complete_recoder, mOrders[1])));
		mPager.addOnPageChangeListener(this);
		for (int i = 0; i < mTitles.length; i++) {
			final int position = i;
			mTitles[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
		}
		loadOrders();
	}

	private View page(int layout, OrderAdapter adapter) {
		View page = getLayoutInflater().inflate(layout, null);
		ListView list = (ListView) page.findViewById(R.id.lv_content);
		list.setEmptyView(page.findViewById(R.id.tv_empty));
		list.setAdapter(adapter);
		return page;
	}

	private void loadOrders() {
		final ContentValues values = new ContentValues();
		UserData ud = UserData.getInstance();
		if (ud.kcid != null) {
			values.put("uid", ud.kcid);
			values.put("pwd", ud.password);
		}
		new Thread("get_mall_orders") {
			@Override
			public void run() {
				JSONObject reply;
				try {
					reply = NetTools.getInstance().requestAction("get_mall_orders", values);
				} catch (Exception e) {
					reply = null;
				}
				final JSONObject json = reply;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (json != null && json.optInt("result", -1) == 0) {
							mOrders[0].set(json.optJSONArray("buy"));
							mOrders[1].set(json.optJSONArray("complete"));
						} else {
							String reason = json == null ? "" : json.optString("reason", "");
							Toast.makeText(BaseShopBuyRecoderActivity.this,
									reason.length() != 0 ? reason : getString(R.string.shop_get_mall_info_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < mTitles.length; i++) {
			mTitles[i].setSelected(i == position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Order rows. A bought order (item_shop_buy_recoder) shows its number, goods, money, state
	 * and time; a completed one (item_shop_complete_recoder) its goods and money in one line, and
	 * its time.
	 */
	private class OrderAdapter extends ArrayAdapter<JSONObject> {
		private final int mLayout;

		OrderAdapter(int layout) {
			super(BaseShopBuyRecoderActivity.this, layout, R.id.tv_time);
			mLayout = layout;
		}

		void set(JSONArray items) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; items != null && i < items.length(); i++) {
				list.add(items.optJSONObject(i));
			}
			clear();
			addAll(list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			JSONObject item = getItem(position);
			((TextView) view.findViewById(R.id.tv_time)).setText(
					getString(R.string.shop_buy_recoder_time_formatter, item.optString("time")));
			if (mLayout == R.layout.item_shop_buy_recoder) {
				((TextView) view.findViewById(R.id.tv_id)).setText(
						getString(R.string.shop_buy_recoder_order_id, item.optString("orderId")));
				((TextView) view.findViewById(R.id.tv_name)).setText(item.optString("name"));
				((TextView) view.findViewById(R.id.tv_price)).setText(
						getString(R.string.shop_buy_recoder_money, item.optString("money")));
				((TextView) view.findViewById(R.id.tv_state)).setText(
						getString(R.string.shop_buy_recoder_state, item.optString("state")));
			} else {
				((TextView) view.findViewById(R.id.tv_info)).setText(getString(
						R.string.shop_complete_recoder_formatter, item.optString("name"), item.optString("money")));
			}
			return view;
		}
	}
}
