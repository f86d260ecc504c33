/*
 * Lets the user set the default area code, which is stored in default preferences under
 * "localcode". The field starts from the saved "localcode", then from "phonecode", then empty. The
 * OK button rejects an empty entry or a code that doesn't match, and otherwise saves it and
 * finishes with result code 1.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalritor.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设置默认城市区号
 */
public class LocalCodeActivity extends BaseActivity implements View.OnClickListener {

	private EditText etCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_localcode);
		init();
	}

	private void init() {
		setCustomTitle(R.string.localcode_title);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);

		etCode = (EditText) findViewById(R.id.et_loclocode);
		// The saved local code wins, then phonecode, then an empty field.
		etCode.setText(getDefaultPreferences().getString(
				"localcode",
				getDefaultPreferences().getString("phonecode", "")));
		// Puts the cursor after the prefilled text.
		etCode.setSelection(etCode.length());
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.btn_ok:
			String code = etCode.getText().toString();
			if (etCode.length() == 0) {
				etCode.setError("请输入区号");
				return;
			}

			// matches() must cover the whole input: a 0 followed by two or three digits, so "010"
			// and "0755" pass while "10" or "01234" fail.
			Pattern p = Pattern.compile("^0\\d{2,3}");
			Matcher m = p.matcher(code);
			if (m.matches()) {
				getDefaultPreferences().edit()
						.putString("localcode", code).commit();
				Intent intent = new Intent();
				// The extra added after setResult still arrives with the result, because the same
				// Intent object is passed.
				setResult(1, intent);
				intent.putExtra("localcode", code);
				showToast("设置成功");
				finish();
			} else {
				etCode.setError("不是一个有效的区号");
			}
			break;
		}
	}
}
