/*
 * Shows the user agreement. Each string of the bobotreaty array becomes its own black TextView
 * appended to the content layout, and going back plays a slide-down exit animation.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;

public class BoBoTreatyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bobotreaty);
		init();
	}

	void init() {
		setCustomTitle("拨拨用户协议");
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		LinearLayout contentview = (LinearLayout) findViewById(R.id.content);
		// All the views share this one LayoutParams object, which gives each of them a 5-pixel top
		// margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 5, 0, 0);
		String[] detail = getResources().getStringArray(R.array.bobotreaty);
		int size = detail.length;
		for (int i = 0; i < size; i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(lp);

			int fontsize = 16;
			// Array indices 1, 14, 22, 32, 35, 37 and 40 get 20 sp text and every other line gets
			// 16 sp. Editing the array order shifts which lines are larger.
			switch (i) {
			case 1:
				fontsize = 20;
				break;
			case 14:
				fontsize = 20;
				break;
			case 22:
				fontsize = 20;
				break;
			case 32:
				fontsize = 20;
				break;
			case 35:
				fontsize = 20;
				break;
			case 37:
				fontsize = 20;
				break;
			case 40:
				fontsize = 20;
				break;
			default:
				fontsize = 16;
				break;
			}

			tv.setTextSize(fontsize);
			tv.setLineSpacing(1.2f, 1.2f);
			tv.setTextColor(getResources().getColor(R.color.Black));
			tv.setText(Tools.strFormat(detail[i]));
			contentview.addView(tv);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This must come after super.onBackPressed finishes the activity, so that it replaces the
		// default exit animation.
		overridePendingTransition(R.anim.activity_normal,
				R.anim.activity_down_out);
	}

}
