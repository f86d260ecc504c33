/*
 * Shows the title bar and two recharge-way options. onCreate runs init, which binds the title and
 * views, then setListener, which routes all clicks to this activity. onClick reacts only to the
 * back button, which finishes the screen; clicks on the two option rows match no case in the
 * switch.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalritor.R;

/**
 * 
 *功能描述：充值流量，充值方式选择
 */

public class FlowRechargeWayActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout recharge_zhifubao,recharge_union;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_flow_recharge_way);
		init();
		setListener();
	}

	private void init() {
		setCustomTitle(R.string.rechway_title);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		recharge_zhifubao=(LinearLayout)findViewById(R.id.recharge_zhifubao);
		recharge_union=(LinearLayout)findViewById(R.id.recharge_union);
	}

	private void setListener() {
		recharge_zhifubao.setOnClickListener(this);
		recharge_union.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The option rows' ids are not among the cases, so their clicks fall through the switch.
		case R.id.tv_left://返回
			finish();
			break;
		}
	}
	
}
