package com.wjt.extralib.actvity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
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
 * The shop: the service's goods in two pages (real goods, virtual goods) under a moving cursor.
 * A goods item opens getShopDetailActivityClass() with the item as JSON in the extra "goods";
 * the title's right button opens getShopBuyRecoderActivityClass(). The subclass shows and hides
 * the progress while the goods load.
 */
public abstract class BaseShopActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager mPager;
	private TextView[] mTitles;
	private GoodsAdapter[] mGoods;

	public abstract Class<?> getShopDetailActivityClass();

	public abstract Class<?> getShopBuyRecoderActivityClass();

	protected abstract void showProgress(String msg);

	protected abstract void dismissProgress();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_shop);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.shop_title);
		findViewById(R.id.v_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tv_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseShopActivity.this, getShopBuyRecoderActivityClass()));
			}
		});
		mTitles = new TextView[] { (TextView) findViewById(R.id.v_page_title_real),
				(TextView) findViewById(R.id.v_page_title_virtual) };
		mGoods = new GoodsAdapter[] { new GoodsAdapter(), new GoodsAdapter() };
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new Pages(page(mGoods[0], R.string.shop_empty_real), page(mGoods[1], R.string.shop_empty_virtal)));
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
		onPageSelected(0);
		loadGoods();
	}

	/** One page: the goods list, with its empty text shown when the list has none. */
	private View page(final GoodsAdapter adapter, int emptyText) {
		FrameLayout page = new FrameLayout(this);
		ListView list = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(emptyText);
		empty.setGravity(Gravity.CENTER);
		page.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		page.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list.setEmptyView(empty);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BaseShopActivity.this, getShopDetailActivityClass());
				intent.putExtra("goods", adapter.getItem(position).toString());
				startActivity(intent);
			}
		});
		return page;
	}

	/** Asks the service for the goods ("get_mall_info": arrays "real" and "virtual"). */
	private void loadGoods() {
		showProgress(getString(R.string.progress_query_shops));
		final ContentValues values = new ContentValues();
		UserData ud = UserData.getInstance();
		if (ud.kcid != null) {
			values.put("uid", ud.kcid);
			values.put("pwd", ud.password);
		}
		new Thread("get_mall_info") {
			@Override
			public void run() {
				JSONObject reply;
				try {
					reply = NetTools.getInstance().requestAction("get_mall_info", values);
				} catch (Exception e) {
					reply = null;
				}
				final JSONObject json = reply;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						if (json != null && json.optInt("result", -1) == 0) {
							mGoods[0].set(json.optJSONArray("real"));
							mGoods[1].set(json.optJSONArray("virtual"));
						} else {
							String reason = json == null ? "" : json.optString("reason", "");
							Toast.makeText(BaseShopActivity.this,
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

	/** The goods rows (item_shop): name, price and description of each JSON item. */
	private class GoodsAdapter extends ArrayAdapter<JSONObject> {
		GoodsAdapter() {
			super(BaseShopActivity.this, R.layout.item_shop, R.id.tv_name);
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
			((TextView) view.findViewById(R.id.tv_name)).setText(item.optString("name"));
			((TextView) view.findViewById(R.id.tv_price)).setText(
					getString(R.string.shop_detail_money_formatter, item.optString("price")));
			((TextView) view.findViewById(R.id.tv_description)).setText(item.optString("info"));
			return view;
		}
	}
}
