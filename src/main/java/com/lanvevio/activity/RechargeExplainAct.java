/*
 * Shows the recharge explanation by reading a raw resource as bytes, decoding them as UTF-8 and
 * putting the text in tv_content; the back button closes the screen.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalritor.R;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

/**
 * 充值说明, 内容来自 raw/rechargeexplain
 */
public class RechargeExplainAct extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge_explain);
		setCustomTitle("充值说明");
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);

		// Any exception while reading is only logged, which leaves tv_content with whatever text
		// the layout gave it.
		try {
			InputStream in = getResources().openRawResource(R.raw.rechargeexplain);
			byte[] info = new byte[in.available()];
			in.read(info);
			in.close();
			((TextView) findViewById(R.id.tv_content)).setText(EncodingUtils.getString(info, "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_left) {
			finish();
		}
	}
}
