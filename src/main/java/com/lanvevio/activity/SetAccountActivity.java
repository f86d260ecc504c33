/*
 * Account settings screen that links to the password, phone rebinding and local-code screens and
 * toggles the "tone" preference. The phone number and local code come from UserData and the
 * default preferences and are reloaded in onResume, so changes made in the linked screens show on
 * return. The title buttons and the three rows all go through the one onClick switch.
 */
package com.lanvevio.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalritor.R;
import com.wjt.extralib.utils.UserData;

public class SetAccountActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvLocalCode;
    private TextView tvRebindphone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);
        init();
    }

    private void init() {
        setCustomTitle(R.string.setset);
        setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
        setTitleButton(R.id.tv_right, R.drawable.dot, R.string.rechtitleright, this);
        findViewById(R.id.tv_right).setPadding(5, 0, 5, 0);
        tvRebindphone = (TextView) findViewById(R.id.tvrebind);
        tvRebindphone.setText(UserData.getInstance().phone);
        tvLocalCode = (TextView) findViewById(R.id.tvlocalcode);
        findViewById(R.id.setpwd).setOnClickListener(this);
        findViewById(R.id.setrebind).setOnClickListener(this);
        findViewById(R.id.setlocalcode).setOnClickListener(this);
        // setChecked runs before the listener is attached, so loading the saved value does not
        // write it back; each later toggle is committed at once.
        boolean isCheck = getDefaultPreferences().getBoolean("tone", false);
        CheckBox toneCheckBox = (CheckBox) findViewById(R.id.cbtone);
        toneCheckBox.setChecked(isCheck);
        toneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = getDefaultPreferences().edit();
                edit.putBoolean("tone", isChecked);
                edit.commit();
            }
        });
    }

    @Override
    protected void onResume() {
        // Falls back from "localcode" to "phonecode" to a fixed not-set text; with only phonecode
        // saved, that value is shown.
        tvLocalCode.setText(getDefaultPreferences().getString(
                "localcode", getDefaultPreferences().getString("phonecode", "未设置")));
        tvRebindphone.setText(UserData.getInstance().phone);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right:
                // callServer is inherited; the right title button is the only way to reach it from
                // this screen.
                callServer();
                break;
            case R.id.tv_left:
                finish();
                break;
            case R.id.setpwd:
                gotoActivity(PasswordSetActivity.class);
                break;
            case R.id.setrebind:
                gotoActivity(RebindActivity.class);
                break;
            case R.id.setlocalcode:
                gotoActivity(LocalCodeActivity.class);
                break;
        }
    }
}
