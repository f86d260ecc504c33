/*
 * Shows the lottery rules as one text block built from four string resources, with a back button
 * that closes the screen.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalritor.R;

/**
 * 抽奖规则
 */
public class LotteryRuleAct extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_lotteryrule);
		setCustomTitle(R.string.lotterrule);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);

		TextView tvRuleContent = (TextView) findViewById(R.id.tvRuleContent);
		// The parts are joined with "\n" so each starts on its own line, and no break follows the
		// last one.
		tvRuleContent.setText(getString(R.string.lottery1) + "\n" + getString(R.string.lottery2) + "\n"
				+ getString(R.string.lottery3) + "\n" + getString(R.string.lottery4));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_left) {
			finish();
		}
	}
}
