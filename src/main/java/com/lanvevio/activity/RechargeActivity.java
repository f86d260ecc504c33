/*
 * Hosts two pages in a ViewPager, a recharge page and a flow recharge page, under a tab bar with a
 * sliding cursor and a balance display. The pager's scroll callbacks move the cursor, and its
 * selection callback swaps the title buttons and tab colours through setPageBar, which tracks the
 * current page in nPosition. The balance is read from UserData at start and again whenever the
 * "com.okboo.balance.update" broadcast arrives. Tapping the balance shows a spinner and asks the
 * application to refresh it. The back key needs two presses within 2300 ms to close the app.
 */
package com.lanvevio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevio.adapter.RechargePagerAdapter;
import com.lanvevio.fragment.FlowRechargeFragment;
import com.lanvevio.fragment.RechargeFragment;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;

import java.util.ArrayList;
import java.util.List;

/** 
 * @Description 充值
 */
public class RechargeActivity extends AdsActivity {

	private RechargePagerAdapter adapter;
	private RechargeFragment rechargeFragment;
	private FlowRechargeFragment flowRechargeFragment;

	private List<Fragment> fragmentList;

	private TextView tv_balance;
	private LinearLayout llyt_balance;
	private ProgressBar prbRefresh;

	/**
	 * Width of one tab's cursor, half the screen width less the side margins; it is also the
	 * distance the cursor moves per page.
	 */
	private int mCursorWidth;
	private ViewGroup.MarginLayoutParams mCursorLayoutParams;

	private TextView tvLeft;
	private TextView tvRight;
	private TextView tvRecharge;
	private TextView tvShop;
	private View ivRefresh;
	private View v_cursor;
	private ViewPager viewPager;
	/**
	 * Index of the page whose title state is shown; it starts at 0 to match the title set up in
	 * findViewById.
	 */
	private int nPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_shop);
		findViewById();
		initCursor();
		initViewPage();
		addListener();
		IntentFilter filter = new IntentFilter("com.okboo.balance.update");
		// Registered before the first balance read and unregistered in onDestroy; each broadcast
		// restores the refresh icon that the balance tap replaced with a spinner.
		registerReceiver(receiver, filter);
		updateBalance();

	}

	private void findViewById() {
		viewPager = (ViewPager) findViewById(R.id.vp_pages);
		tvRecharge = (TextView) findViewById(R.id.v_page_title_recharge);
		tvShop = (TextView) findViewById(R.id.v_page_title_shop);
		v_cursor = findViewById(R.id.v_cursor);
		ivRefresh = findViewById(R.id.ivRefresh);
		prbRefresh = (ProgressBar) findViewById(R.id.prbRefresh);

		tv_balance = (TextView) findViewById(R.id.tv_balance);
		llyt_balance = (LinearLayout) findViewById(R.id.llyt_balance);

		tvLeft = (TextView) findViewById(R.id.tv_left);
		tvRight = (TextView) findViewById(R.id.tv_right);

		setCustomTitle(R.string.rechtitle);
		llyt_balance.setVisibility(View.VISIBLE);
		tvLeft.setVisibility(View.VISIBLE);
		tvRight.setVisibility(View.GONE);

		setTitleButton(R.id.tv_left, R.drawable.dot, R.string.rechtitleleft,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoActivity(RechargeExplainAct.class);
					}
				});

	}

	private void initCursor() {
		float shop_margin = getResources().getDimensionPixelOffset(
				R.dimen.shop_list_margin) * 2;
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;

		// With a 1080 px screen and a 20 px margin, the cursor is (1080 - 40) / 2 = 520 px wide.
		mCursorWidth = (int) ((screenWidth - shop_margin) / 2.0f);

		mCursorLayoutParams = (ViewGroup.MarginLayoutParams) v_cursor
				.getLayoutParams();

		mCursorLayoutParams.width = mCursorWidth;

		v_cursor.requestLayout();
	}

	private void initViewPage() {
		fragmentList = new ArrayList<Fragment>();
		rechargeFragment = new RechargeFragment();
		fragmentList.add(rechargeFragment);
		flowRechargeFragment = new FlowRechargeFragment();
		fragmentList.add(flowRechargeFragment);

		adapter = new RechargePagerAdapter(getSupportFragmentManager(),
				fragmentList);

		viewPager.setAdapter(adapter);

	}

	private void updateBalance() {
		// Hides the spinner shown by the balance tap; a null balance leaves the previous text in
		// place.
		ivRefresh.setVisibility(View.VISIBLE);
		prbRefresh.setVisibility(View.GONE);

		String balance = UserData.getInstance().totalbalance;
		if (balance != null) {
			tv_balance.setText(balance);
		}
	}

	private void addListener() {
		tvRecharge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);

			}
		});

		tvShop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});

		llyt_balance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivRefresh.setVisibility(View.GONE);
				prbRefresh.setVisibility(View.VISIBLE);
				// The spinner stays until the update broadcast brings the call back into
				// updateBalance.
				getApp().updateBalance(0);
			}
		});

		viewPager.setOnPageChangeListener(mPageChangeListener);
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			setPageBar(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

			// Follows the finger: on page 0 with offset 0.5 and a 520 px cursor, the left margin
			// is 260 px, halfway between the two tabs.
			mCursorLayoutParams.leftMargin = (int) ((position + positionOffset) * mCursorWidth);
			v_cursor.requestLayout();
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	private void setPageBar(int nPager) {
		// Skips repeated selections of the same page, so the title button is not set up again.
		if (nPosition != nPager) {
			nPosition = nPager;
			switch (nPosition) {
			case 0:
				tvLeft.setVisibility(View.VISIBLE);
				llyt_balance.setVisibility(View.VISIBLE);
				tvRight.setVisibility(View.GONE);
				setTitleButton(R.id.tv_left, R.drawable.dot,
						R.string.rechtitleleft, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								gotoActivity(RechargeExplainAct.class);
							}
						});
				tvRecharge.setTextColor(getResources()
						.getColor(R.color.shop_cursor));
				tvShop.setTextColor(getResources().getColor(R.color.Black));
				break;
			case 1:
				tvLeft.setVisibility(View.INVISIBLE);
				llyt_balance.setVisibility(View.GONE);
				tvRight.setVisibility(View.GONE);

				tvRecharge.setTextColor(getResources().getColor(R.color.Black));
				tvShop.setTextColor(getResources()
						.getColor(R.color.shop_cursor));
				break;
			default:
				break;
			}
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.okboo.balance.update".equals(intent.getAction())) {
				updateBalance();
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	long time = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the flow page, the fragment's static onKeyDown gets the key first; when it
			// returns true, the press is consumed here and the exit timer is left as it was.
			if (adapter.getItem(nPosition) instanceof FlowRechargeFragment) {
				if (!FlowRechargeFragment.onKeyDown(keyCode, event)) {
					// A second press within 2300 ms of the last recorded one closes the app;
					// otherwise the toast is shown and this press starts the window. Because time
					// starts at 0, a first press closes the app only if its event time is itself
					// under 2300 ms.
					if (event.getEventTime() - time < 2300) {
						closeApp();
					} else {
						showToast("再按一次退出");
						time = event.getEventTime();
					}
				}
			} else {
				if (event.getEventTime() - time < 2300) {
					closeApp();
				} else {
					showToast("再按一次退出");
					time = event.getEventTime();
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		// The back key always reports handled, so the superclass's back handling never runs for
		// it.
		return ret;
	}
}
