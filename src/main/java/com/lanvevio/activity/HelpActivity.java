/*
 * Shows the FAQ screen: a title with a back button, four underlined links and a help text read
 * from a raw resource. init decodes that resource as UTF-8, turns its line breaks into HTML breaks
 * and renders it into tv_content. onClick dispatches on the view id: back finishes, the phone link
 * calls Tools.callServer, and the three web links open fixed pages through Tools.browseWeb.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

/**
 * 常见问题
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_helpinfo);
		init();
	}

	private void init() {
		setCustomTitle("常见问题");
		// The same activity listens to the back button and all four links, so onClick tells them
		// apart by id.
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);

		TextView tvPhone = (TextView) findViewById(R.id.tv_serverPhone);
		Tools.underlineTextView(tvPhone);
		tvPhone.setOnClickListener(this);

		TextView tvWap = (TextView) findViewById(R.id.tv_severwap);
		Tools.underlineTextView(tvWap);
		tvWap.setOnClickListener(this);

		TextView tvsina = (TextView) findViewById(R.id.tv_sina);
		Tools.underlineTextView(tvsina);
		tvsina.setOnClickListener(this);

		TextView tvtencet = (TextView) findViewById(R.id.tv_tencent);
		Tools.underlineTextView(tvtencet);
		tvtencet.setOnClickListener(this);

		try {
			InputStream in = getResources().openRawResource(R.raw.helpinfo);
			// The buffer is sized from available() and filled by a single read before the stream
			// is closed.
			byte[] info = new byte[in.available()];
			in.read(info);
			in.close();
			TextView tvContent = (TextView) findViewById(R.id.tv_content);
			// Html.fromHtml does not keep plain newlines, so each one becomes a br tag to keep the
			// text's line layout.
			tvContent.setText(Html.fromHtml(EncodingUtils.getString(info,
					"utf-8").replace("\n", "<br>")));
		} catch (IOException e) {
			// If reading fails, only the help text stays empty; the links are already set up and
			// still work.
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.tv_serverPhone:
			Tools.callServer(this);
			break;
		case R.id.tv_severwap:
			Tools.browseWeb(HelpActivity.this, "http://wap.vendorapp.example");
			break;
		case R.id.tv_sina:
			Tools.browseWeb(HelpActivity.this, "http://weibo.com/vendorapp");
			break;
		case R.id.tv_tencent:
			Tools.browseWeb(HelpActivity.this, "http://t.qq.com/vendorapp");
			break;
		default:
			break;
		}
	}
}
