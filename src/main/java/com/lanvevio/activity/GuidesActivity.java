/*
 * Runs a paged first-launch guide on a ScrollLayout and keeps a row of indicator dots in step with
 * the current page. OnViewChange records whether the last page is showing, and dispatchTouchEvent
 * uses that flag to treat a leftward swipe on the last page like the end button or any of the four
 * cancel buttons. All of these routes end in gotoAct. gotoAct opens RegisterActivity unless the
 * screen was opened with isAbout, and then finishes.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvevio.view.OnViewChangeListener;
import com.lanvevio.view.ScrollLayout;
import com.jalritor.R;

/**
 * 引导页面
 */
public class GuidesActivity extends BaseActivity implements
		OnViewChangeListener {
	private ScrollLayout sl;
	private ImageView[] ivs;
	private boolean isAbout;
	/**
	 * True only while the last page is showing; until then dispatchTouchEvent passes every event
	 * straight through.
	 */
	private boolean gotoAct;
	/**
	 * X of the most recent ACTION_DOWN, compared against the matching ACTION_UP.
	 */
	private float startX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_guides);
		init();
	}

	private void init() {
		// When true, leaving only finishes this screen and the back key works; when false, leaving
		// starts registration and back is ignored.
		isAbout = getIntent().getBooleanExtra("isAbout", false);
		sl = (ScrollLayout) findViewById(R.id.scrollLayout);
		sl.SetOnViewChangeListener(this);

		findViewById(R.id.btn_user_guides_end).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						gotoAct();
					}
				});

		findViewById(R.id.guides_cancel1).setOnClickListener(clicklis);
		findViewById(R.id.guides_cancel2).setOnClickListener(clicklis);
		findViewById(R.id.guides_cancel3).setOnClickListener(clicklis);
		findViewById(R.id.guides_cancel4).setOnClickListener(clicklis);

		LinearLayout layPoint = (LinearLayout) findViewById(R.id.layPoint);
		// One slot per child of layPoint, each cast to ImageView, so dot i pairs with page i in
		// OnViewChange.
		ivs = new ImageView[layPoint.getChildCount()];
		for (int i = 0, size = layPoint.getChildCount(); i < size; i++) {
			ivs[i] = (ImageView) layPoint.getChildAt(i);
			ivs[i].setTag(i);
		}
	}

	View.OnClickListener clicklis = new View.OnClickListener() {
		public void onClick(View v) {
			gotoAct();
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!gotoAct)
			return super.dispatchTouchEvent(ev);

		// 在最后一页向左滑动时进入下一个页面
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A rightward lift goes back a page, so ScrollLayout handles it as usual.
			if (ev.getX() > startX)
				return super.dispatchTouchEvent(ev);
			// A leftward move of more than 10 pixels leaves the guide: down at 300 and up at 280
			// gives -20 and calls gotoAct, while up at 295 gives -5 and is handled as a normal
			// touch.
			if (ev.getX() - startX < -10)
				gotoAct();
			else
				return super.dispatchTouchEvent(ev);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void gotoAct() {
		if (!isAbout) {
			// First-run path: closeAllActivity runs before RegisterActivity starts, with canLogin
			// set to true.
			closeAllActivity();
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra("canLogin", true);
			startActivity(intent);
		}
		finish();
	}

	public void OnViewChange(int view) {
		// The last page has index childCount - 1, e.g. 3 when there are four pages.
		gotoAct = view == sl.getChildCount() - 1;
		for (int i = 0, size = ivs.length; i < size; i++) {
			// The current page's dot gets banner_point and every other dot gets
			// banner_point_secected.
			if (view == i) {
				ivs[i].setImageResource(R.drawable.banner_point);
			} else {
				ivs[i].setImageResource(R.drawable.banner_point_secected);
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing on a first run, so the guide can only be left through gotoAct.
		if (isAbout) {
			super.onBackPressed();
		}
	}
}
