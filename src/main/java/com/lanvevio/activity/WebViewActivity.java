/*
 * Opens a page inside the app, taking its title from the "title" extra and its address from "url";
 * tvLoad stays visible until the WebView reports that a page has finished.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalritor.R;

/**
 * 应用内网页, extras: "url" 网址, "title" 标题
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webview);
		setCustomTitle(getIntent().getStringExtra("title"));
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);

		final View tvLoad = findViewById(R.id.tvLoad);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// onPageFinished may fire more than once, for example after redirects or links. Hiding
		// tvLoad again does no harm, and nothing here shows it again.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				tvLoad.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_left) {
			finish();
		}
	}
}
