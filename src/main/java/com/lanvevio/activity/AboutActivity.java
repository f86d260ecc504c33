/*
 * Shows the app version and makes four text views on the about screen respond to taps. The left
 * title button closes the screen. The underlined guide, web address and service phone entries open
 * the guide screen, a browser page and a call through Tools.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;

/**
 * About界面
 * 
 */
public class AboutActivity extends BaseActivity implements android.view.View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);
        // init must run after setContentView because each findViewById in it needs the inflated
        // layout and would otherwise return null.
        init();
    }

    private void init() {
        ((TextView) findViewById(R.id.txt_version)).setText(Tools.getVersionName(this));
        findViewById(R.id.tv_left).setOnClickListener(this);
        TextView tvGuides = ((TextView) findViewById(R.id.new_lead));
        Tools.underlineTextView(tvGuides);
        tvGuides.setOnClickListener(this);
        TextView tvWap = (TextView) findViewById(R.id.tv_wapurl);
        Tools.underlineTextView(tvWap);
        tvWap.setOnClickListener(this);
        TextView tvPhone = (TextView) findViewById(R.id.tv_serverPhone);
        Tools.underlineTextView(tvPhone);
        tvPhone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.new_lead:
                // Launches the guide screen with isAbout set to true, so that screen receives a
                // flag marking this entry point.
                Intent intent=new Intent(this, GuidesActivity.class);
                intent.putExtra("isAbout", true);
                startActivity(intent);
                break;
            case R.id.tv_wapurl:
                Tools.browseWeb(this, "http://wap.vendor.example");
                break;
            case R.id.tv_serverPhone:
                Tools.callServer(this);
                break;
        }
    }
}
