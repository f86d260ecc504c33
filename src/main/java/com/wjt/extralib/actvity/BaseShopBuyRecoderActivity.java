/*
 * Sets up the shop records on TwoPageActivity. Two OrderAdapters, one per row layout, are given to
 * setPages together with their titles and inflated pages, and one load call fills them from the
 * "buy" and "complete" arrays. Unlike the shop, this screen shows no progress and does not select
 * a page itself.
 */
package com.wjt.extralib.actvity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritor.R;

import org.json.JSONObject;

/**
 * The shop records: the user's bought orders and the completed ones in two pages under a moving
 * cursor, from the service's "get_mall_orders" (arrays "buy" and "complete").
 */
public class BaseShopBuyRecoderActivity extends TwoPageActivity {
	/**
	 * Index 0 holds bought orders and index 1 completed ones, in the same order as the titles,
	 * pages and array names.
	 */
	private OrderAdapter[] mOrders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.layout_shop_buy_recoder, R.string.shop_buy_recoder_title);
		mOrders = new OrderAdapter[] { new OrderAdapter(R.layout.item_shop_buy_recoder),
				new OrderAdapter(R.layout.item_shop_complete_recoder) };
		setPages(new TextView[] { (TextView) findViewById(R.id.v_page_title_buy_recoder),
				(TextView) findViewById(R.id.v_page_title_complete_recoder) },
				page(R.layout.fragment_shop_buy_recoder, mOrders[0]),
				page(R.layout.fragment_shop_complete_recoder, mOrders[1]));
		load("get_mall_orders", mOrders, "buy", "complete");
	}

	/**
	 * Both page layouts must contain lv_content and tv_empty; the empty text shows while the
	 * adapter has no rows.
	 */
	private View page(int layout, OrderAdapter adapter) {
		View page = getLayoutInflater().inflate(layout, null);
		ListView list = (ListView) page.findViewById(R.id.lv_content);
		list.setEmptyView(page.findViewById(R.id.tv_empty));
		list.setAdapter(adapter);
		return page;
	}

	/**
	 * Order rows. A bought order (item_shop_buy_recoder) shows its number, goods, money, state
	 * and time; a completed one (item_shop_complete_recoder) its goods and money in one line, and
	 * its time.
	 */
	private class OrderAdapter extends Rows {
		/**
		 * The row layout decides which fields are filled, because the two layouts hold different
		 * views.
		 */
		private final int mLayout;

		OrderAdapter(int layout) {
			super(BaseShopBuyRecoderActivity.this, layout, R.id.tv_time);
			mLayout = layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Every row fills tv_time, so both layouts must contain it; missing JSON fields show
			// as empty text.
			JSONObject item = getItem(position);
			((TextView) view.findViewById(R.id.tv_time)).setText(
					getString(R.string.shop_buy_recoder_time_formatter, item.optString("time")));
			// Any layout other than the bought one is filled as a completed row, through tv_info.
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
