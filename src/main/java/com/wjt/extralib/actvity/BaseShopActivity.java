/*
 * Builds the shop on TwoPageActivity. onCreate sets the layout and title, creates one GoodsAdapter
 * per page, passes the two page titles and pages to setPages, selects page 0 and starts one load
 * for both arrays. The progress shown before load is closed in onLoaded, the hook TwoPageActivity
 * calls. Each list row opens the detail screen with that row's JSON text, and the subclass
 * supplies both target screens and the progress display.
 */
package com.wjt.extralib.actvity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritor.R;

import org.json.JSONObject;

/**
 * The shop: the service's goods in two pages (real goods, virtual goods) under a moving cursor.
 * A goods item opens getShopDetailActivityClass() with the item as JSON in the extra "goods";
 * the title's right button opens getShopBuyRecoderActivityClass(). The subclass shows and hides
 * the progress while the goods load.
 */
public abstract class BaseShopActivity extends TwoPageActivity {
	/**
	 * Index 0 is the real-goods page and index 1 the virtual-goods page; this order must match the
	 * titles, pages and array names passed below.
	 */
	private GoodsAdapter[] mGoods;

	public abstract Class<?> getShopDetailActivityClass();

	public abstract Class<?> getShopBuyRecoderActivityClass();

	protected abstract void showProgress(String msg);

	protected abstract void dismissProgress();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.fragment_shop, R.string.shop_title);
		findViewById(R.id.tv_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseShopActivity.this, getShopBuyRecoderActivityClass()));
			}
		});
		mGoods = new GoodsAdapter[] { new GoodsAdapter(), new GoodsAdapter() };
		setPages(new TextView[] { (TextView) findViewById(R.id.v_page_title_real),
				(TextView) findViewById(R.id.v_page_title_virtual) },
				page(mGoods[0], R.string.shop_empty_real), page(mGoods[1], R.string.shop_empty_virtal));
		// Called directly so that page 0's selection handling runs before any swipe.
		onPageSelected(0);
		// The goods: "get_mall_info", arrays "real" and "virtual".
		showProgress(getString(R.string.progress_query_shops));
		load("get_mall_info", mGoods, "real", "virtual");
	}

	/** One page: the goods list, with its empty text shown when the list has none. */
	private View page(final GoodsAdapter adapter, int emptyText) {
		FrameLayout page = new FrameLayout(this);
		ListView list = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(emptyText);
		empty.setGravity(Gravity.CENTER);
		// Both views fill the page; setEmptyView then shows only one of them, the empty text when
		// the adapter has no rows and the list otherwise.
		page.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		page.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list.setEmptyView(empty);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BaseShopActivity.this, getShopDetailActivityClass());
				// The detail screen receives the row as JSON text, so it has to parse it again
				// rather than get an object.
				intent.putExtra("goods", adapter.getItem(position).toString());
				startActivity(intent);
			}
		});
		return page;
	}

	/**
	 * Overrides the TwoPageActivity hook and closes the progress shown in onCreate.
	 */
	@Override
	void onLoaded() {
		dismissProgress();
	}

	/** The goods rows (item_shop): name, price and description of each JSON item. */
	private class GoodsAdapter extends Rows {
		GoodsAdapter() {
			super(BaseShopActivity.this, R.layout.item_shop, R.id.tv_name);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The view from Rows is filled in place. Missing fields show as empty text, because
			// optString returns "" for them.
			View view = super.getView(position, convertView, parent);
			JSONObject item = getItem(position);
			((TextView) view.findViewById(R.id.tv_name)).setText(item.optString("name"));
			((TextView) view.findViewById(R.id.tv_price)).setText(
					getString(R.string.shop_detail_money_formatter, item.optString("price")));
			((TextView) view.findViewById(R.id.tv_description)).setText(item.optString("info"));
			return view;
		}
	}
}
