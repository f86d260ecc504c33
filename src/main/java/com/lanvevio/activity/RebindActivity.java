/*
 * Runs a two-step rebind flow made of two fragments declared in the layout: the first is shown and
 * the second hidden at start, and turnNextStep swaps them with a right-to-left slide.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanvevio.listener.RebindTurnNextStepListener;
import com.jalritor.R;

public class RebindActivity extends BaseActivity implements View.OnClickListener,
		RebindTurnNextStepListener {

	private Fragment mFristFragment;
	private Fragment mSecondFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rebind);
		findViews();
		init();
	}

	private void findViews() {
		mFristFragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_rebind_first);
		mSecondFragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_rebind_second);
	}

	private void init() {
		setCustomTitle(R.string.rebind_title);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null,
				this);

		// findViews must run first, since show and hide need both fragment references.
		getSupportFragmentManager().beginTransaction().show(mFristFragment)
				.hide(mSecondFragment).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		}
	}

	@Override
	public void turnNextStep() {
		// The transaction is not added to the back stack, so the back key does not undo this swap
		// and return to the first step.
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.fling_in_right2left,
						R.anim.fling_out_right2left).show(mSecondFragment)
				.hide(mFristFragment).commit();

	}

}
