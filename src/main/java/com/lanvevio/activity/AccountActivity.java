/*
 * Shows the user's account, VIP state, gift balance and the list of active call packages, all read
 * from the UserData singleton. init binds the views, registers a receiver for the balance update
 * broadcast, draws the current data and then asks the app to refresh the balance. When the
 * broadcast arrives, the receiver redraws everything through updateInfo. Tapping the title starts
 * another refresh and swaps the refresh icon for a spinner until the broadcast returns. The
 * receiver registered in init is unregistered in onDestroy.
 */
package com.lanvevio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 余额查询
 * 
 */
public class AccountActivity extends BaseActivity implements android.view.View.OnClickListener {

	private TextView btnVip;
	private View ivRefresh;
	private ProgressBar prbRefresh;
	private TextView tvPhone;// 手机号
	private TextView tvAcount;// 拨拨号
	private TextView tvBalance;// 总余额
	private TextView tvGift;// 赠送金额

	private View tvGiftTip;

	private TextView tvYearBalance;// 套餐金额
	private TextView tvYearValidity;// 有效期
	private TextView tvYearMinute;// 国内分钟数
	private ImageView userImg;

	private View linMounth;// 服务器数据多时，遍历辅助服务的布局

	private LinearLayout linContent;// 服务器数据多时，遍历辅助服务的布局

	/**
	 * Reverses the spinner swap done by the title tap, then redraws every field from UserData.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.okboo.balance.update".equals(action)) {
				ivRefresh.setVisibility(View.VISIBLE);
				prbRefresh.setVisibility(View.GONE);
				updateInfo();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_account);
		init();
	}
	

	private void init() {
		setCustomTitle(R.string.balance_title);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		setTitleButton(R.id.tv_right, R.drawable.dot, R.string.rechtitleright, this);
		findViewById(R.id.tv_right).setPadding(5, 0, 5, 0);
		ivRefresh = findViewById(R.id.ivRefresh);
		prbRefresh = (ProgressBar)findViewById(R.id.prbRefresh);
		userImg = (ImageView) findViewById(R.id.user_info_image);
		btnVip = (TextView) findViewById(R.id.btnVip);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvAcount = (TextView) findViewById(R.id.tvAcount);
		tvBalance = (TextView) findViewById(R.id.tv_total);
		tvGiftTip = findViewById(R.id.tv_gifttip);
		tvGift = (TextView) findViewById(R.id.tv_gift);
		tvYearBalance = (TextView) findViewById(R.id.tvMeal);
		tvYearValidity = (TextView) findViewById(R.id.tvValidity);
		tvYearMinute = (TextView) findViewById(R.id.tv_minute);
		linMounth = findViewById(R.id.linMounth);
		linContent = (LinearLayout) findViewById(R.id.linContent);
		TextView tvRecord = (TextView) findViewById(R.id.btnRecord);
		tvRecord.setText(Html.fromHtml(getResources().getString(R.string.balance_callrecord)));

		findViewById(R.id.tv_title).setOnClickListener(this);
		userImg.setOnClickListener(this);
		btnVip.setOnClickListener(this);
		tvGift.setOnClickListener(this);
		findViewById(R.id.btnRecharge).setOnClickListener(this);
		tvRecord.setOnClickListener(this);

		// The receiver is registered before updateBalance(0) is requested, so a broadcast sent in
		// reply to that request reaches this screen; the updateInfo call in between first shows
		// whatever UserData already holds.
		IntentFilter filter = new IntentFilter("com.okboo.balance.update");
		registerReceiver(receiver, filter);
		updateInfo();
		getApp().updateBalance(0);
	}

	/**
	 * Rebuilds every balance field from UserData. A single try block covers all steps, so any
	 * failure, such as a non-numeric giftbalance or a package missing packagename, stops the
	 * remaining steps and leaves later views with their previous text.
	 */
	private void updateInfo() {
		try {
			DecimalFormat df = new DecimalFormat("0.00");
			tvAcount.setText("拨拨号：" + UserData.getInstance().kcid);
			tvPhone.setText("手机号：" + Tools.phoneSubsection(UserData.getInstance().phone));
			tvBalance.setText("总余额：" + UserData.getInstance().totalbalance + "（国内" + UserData.getInstance().totalCallTime
					+ "分钟）");
			// An empty vipValidTime marks a non-VIP user; any non-empty value selects the VIP
			// image and the day-count text.
			if (UserData.getInstance().vipValidTime.length() == 0) {
				userImg.setImageResource(R.drawable.fei_vip);
				btnVip.setText(R.string.balance_notvip);
			} else {
				userImg.setImageResource(R.drawable.vip);
				btnVip.setText(String.format(getResources().getString(R.string.balance_vip),
						UserData.getInstance().vipvalidday));
			}
			// giftbalance is compared numerically, so "0" and "0.00" both hide the gift rows; text
			// that does not parse throws and ends the update.
			if (Double.parseDouble(UserData.getInstance().giftbalance) == 0) {
				tvGiftTip.setVisibility(View.GONE);
				tvGift.setVisibility(View.GONE);
			} else {
				tvGiftTip.setVisibility(View.VISIBLE);
				tvGift.setVisibility(View.VISIBLE);
				tvGift.setText("余额：" + UserData.getInstance().giftbalance + "元" + "（" + UserData.getInstance().gifttime + "分钟）");
			}

			tvYearBalance.setText("总余额：" + UserData.getInstance().balance + "元");
			tvYearValidity.setText("有效期：" + UserData.getInstance().valitydate);
			tvYearMinute.setText("国内通话时长：" + UserData.getInstance().callTime + "分钟");
			
			// Cleared first so that repeated updates from the broadcast do not stack duplicate
			// package rows.
			linContent.removeAllViews();
			if (UserData.getInstance().packagelist!=null &&UserData.getInstance().packagelist.length()>0) {
				linContent.setVisibility(View.VISIBLE);
				linMounth.setVisibility(View.VISIBLE);
				for (int i = 0; i < UserData.getInstance().packagelist.length(); i++) {
					JSONObject json = UserData.getInstance().packagelist.getJSONObject(i);
					// Strips the "[回拨]" marker from the package name before display.
					String name=json.getString("packagename").replace("[回拨]", "");
					// call_time is integer-divided by 60 and shown as minutes, so 3599 shows as 59
					// and 3600 as 60.
					int callTime=Integer.parseInt(json.get("call_time").toString())/60;
					df.format(callTime*0.15);
					// Only the first 10 characters of exp_time are shown; shorter values are shown
					// whole.
					String expTime=json.getString("exp_time");
					
					View v = LayoutInflater.from(this).inflate(R.layout.layout_item_balance,null);
					((TextView)v.findViewById(R.id.tvMeal)).setText("套餐："+name);
					((TextView)v.findViewById(R.id.tvValidity)).setText("有效期："+(expTime.length()>10?expTime.substring(0,10):expTime));
					((TextView)v.findViewById(R.id.tv_minute)).setText("通话时长："+callTime+"分钟");
					linContent.addView(v);
				}
			}else{
				linMounth.setVisibility(View.GONE);
				linContent.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A title tap hides the refresh icon and shows the spinner; the receiver restores them
		// when the update broadcast arrives.
		case R.id.tv_title:
			ivRefresh.setVisibility(View.GONE);
			prbRefresh.setVisibility(View.VISIBLE);
			getApp().updateBalance(0);
			break;
		case R.id.tv_right:
			callServer();
			break;
		case R.id.tv_left:
			finish();
			break;
		// The avatar and the VIP button both open the VIP screen.
		case R.id.user_info_image:
		case R.id.btnVip:
			gotoActivity(VipActivity.class);
			break;

		case R.id.tv_gift:
			gotoActivity(RecordActivity.class);
			break;
		// Recharge goes through MainTabActivity with a tab extra naming the recharge screen,
		// rather than starting that screen directly.
		case R.id.btnRecharge:
			Intent intentm = new Intent();
			intentm.putExtra("tab", "RechargeActivity");
			intentm.setClass(this, MainTabActivity.class);
			startActivity(intentm);
			break;
		case R.id.btnRecord:
			gotoActivity(RecordCallActivity.class);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in init.
		unregisterReceiver(receiver);
	}
}
