package com.wjt.extralib.actvity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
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
 * What the two shop screens share: the title with its back button, two pages in the pager under
 * their title views (a click on a title turns to its page; the shown page's title is selected),
 * and the service's two lists, asked for on a thread of their own.
 */
abstract class TwoPageActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager mPager;
	private TextView[] mTitles;

	/** Shows the layout with this title; the back button closes the screen. */
	void setScreen(int layout, int title) {
		setContentView(layout);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		findViewById(R.id.v_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** The pager shows the pages, titles[i] above pages[i]. */
	void setPages(TextView[] titles, View... pages) {
		mTitles = titles;
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new Pages(pages));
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
	}

	/**
	 * Asks the service for the action with the signed-in account, if any. On the main thread
	 * onLoaded() runs first; then on result 0 lists[i] takes the reply's array keys[i], otherwise a
	 * toast shows the reply's reason (shop_get_mall_info_error when it has none).
	 */
	void load(final String action, final Rows[] lists, final String... keys) {
		final ContentValues values = new ContentValues();
		UserData ud = UserData.getInstance();
		if (ud.kcid != null) {
			values.put("uid", ud.kcid);
			values.put("pwd", ud.password);
		}
		new Thread(action) {
			@Override
			public void run() {
				JSONObject reply;
				try {
					reply = NetTools.getInstance().requestAction(action, values);
				} catch (Exception e) {
					reply = null;
				}
				final JSONObject json = reply;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onLoaded();
						if (json != null && json.optInt("result", -1) == 0) {
							for (int i = 0; i < lists.length; i++) {
								lists[i].set(json.optJSONArray(keys[i]));
							}
						} else {
							String reason = json == null ? "" : json.optString("reason", "");
							Toast.makeText(TwoPageActivity.this,
									reason.length() != 0 ? reason : getString(R.string.shop_get_mall_info_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/** On the main thread when the service has answered (or not), before the lists change. */
	void onLoaded() {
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

	/** Rows of JSON items; set() puts in the items of an array (none for null). */
	static class Rows extends ArrayAdapter<JSONObject> {
		Rows(Context context, int layout, int textViewId) {
			super(context, layout, textViewId);
		}

		void set(JSONArray items) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; items != null && i < items.length(); i++) {
				list.add(items.optJSONObject(i));
			}
			clear();
			addAll(list);
		}
	}
}
