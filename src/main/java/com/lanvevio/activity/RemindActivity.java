/*
 * Shows a reminder screen with a back button in the title bar and one reminder row, inflated from
 * layout_item_remind with fixed message and date text and appended to linContent.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritor.R;

public class RemindActivity extends BaseActivity {
    private LinearLayout linContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_remind);
        init();
    }

    private void init() {
        setCustomTitle("》》提醒");
        setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        linContent = (LinearLayout) findViewById(R.id.linContent);

        // With a null parent the row's root layout attributes from XML are not applied, and
        // addView then gives it default LinearLayout params.
        View v = LayoutInflater.from(RemindActivity.this).inflate(R.layout.layout_item_remind, null);
        TextView tvRemindMsg = (TextView) v.findViewById(R.id.tvRemindMsg);
        tvRemindMsg.setText("sfsfsdfsdfdssfsfsdfsdfdsfsdfssfsfsdfsdfdsfsdfssfsfsdfsdfdsfsdfsfsdfs");
        TextView tvRemindDate = (TextView) v.findViewById(R.id.tvRemindDate);
        tvRemindDate.setText("sffsd");
        linContent.addView(v);
    }
}
