/*
 * Loads the last saved area code into the field. The buy button saves the trimmed code before
 * passing it to the subclass's call.
 */
package com.wjt.extralib.actvity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalritor.R;

/**
 * Train tickets by phone: asks the area code, keeps it in preferences "Ticket" key "Code" (the
 * contacts list dials with it too) and hands it to call(areaCode), which may be empty.
 */
public abstract class BaseTicketActivity extends Activity {
	private EditText et_area;

	public abstract void call(String areaCode);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ticket);
		final SharedPreferences sp = getSharedPreferences("Ticket", MODE_PRIVATE);
		et_area = (EditText) findViewById(R.id.et_area);
		et_area.setText(sp.getString("Code", ""));
		findViewById(R.id.v_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.v_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so " 12 " is saved and passed as "12", and a blank field passes
				// "".
				String code = et_area.getText().toString().trim();
				// commit writes synchronously before call runs, so the code is stored even if call
				// leaves the screen.
				sp.edit().putString("Code", code).commit();
				call(code);
			}
		});
	}
}
