/*
 * Handles the first step of rebinding a phone: it shows the card number and current phone from
 * UserData, asks Rebind to send a code to the current phone, and checks the code the user enters.
 * One shared listener receives every Rebind callback, wraps each request in a progress dialog, and
 * moves the host activity to the next step once the code checks out. The host activity must be
 * both a BaseActivity and a RebindTurnNextStepListener, because both casts are unchecked.
 */
package com.lanvevio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvevio.activity.BaseActivity;
import com.lanvevio.listener.RebindTurnNextStepListener;
import com.lanvevio.view.ClearEditText;
import com.jalritor.R;
import com.wjt.extralib.core.Rebind;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.view.GetCodeButton;

/**
 * 换绑手机第一步
 */
public class RebindFirstFragment extends Fragment implements View.OnClickListener {
	/** 卡号 */
	private TextView tv_kcid;
	/** 当前手机号 */
	private TextView tv_phone;
	/** 获取验证码 */
	private GetCodeButton gcb_get_code;
	/** 验证码 */
	private ClearEditText cet_code;
	/** 下一步 */
	private View v_next;
	/**
	 * Set in init from getActivity, so it is usable only after onCreateView has run; the Rebind
	 * callbacks rely on it for toasts and the progress dialog.
	 */
	private BaseActivity mBaseActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views must be found before init fills in the texts and before listeners are attached, so
		// these three calls keep this order.
		View view = inflater.inflate(R.layout.fragment_rebind_first, container, false);
		findViews(view);
		init();
		setListeners();
		return view;
	}

	private void findViews(View root) {
		tv_kcid = (TextView) root.findViewById(R.id.tv_kcid);
		tv_phone = (TextView) root.findViewById(R.id.tv_phone);
		gcb_get_code = (GetCodeButton) root.findViewById(R.id.gcb_get_code);
		cet_code = (ClearEditText) root.findViewById(R.id.cet_code);
		v_next = root.findViewById(R.id.v_next);
	}

	private void init() {
		UserData ud = UserData.getInstance();
		tv_kcid.setText(getString(R.string.rebind_kcid) + ud.kcid);
		tv_phone.setText(getString(R.string.rebind_oldphone) + ud.phone);
		mBaseActivity = (BaseActivity) getActivity();
	}

	private void setListeners() {
		gcb_get_code.setOnClickListener(this);
		v_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gcb_get_code:
				Rebind.getOldPhoneCode(mRebindListener);
				break;
			case R.id.v_next:
				String code = cet_code.getText().toString();
				// An empty field only gets an error and no request is sent; any non-empty text
				// goes to Rebind as typed, without trimming.
				if (code.length() == 0) {
					cet_code.setError(getString(R.string.rebind_error_input_code));
				} else {
					Rebind.checkOldPhoneCode(cet_code.getText().toString(), mRebindListener);
				}
				break;
		}
	}

	private Rebind.RebindListener mRebindListener = new Rebind.RebindListener() {

		@Override
		public void onGetOldPhoneCodeSuccess() {
			mBaseActivity.showToast(R.string.rebind_toast_code_send);
			// The countdown starts only after the code is reported as sent, so a failed request
			// does not start it.
			gcb_get_code.startGetCodeTime();
			super.onGetOldPhoneCodeSuccess();
		}

		@Override
		public void onCheckOldPhoneCodeSuccess() {
			((RebindTurnNextStepListener) getActivity()).turnNextStep();
			gcb_get_code.stopGetCodeTime();
			super.onCheckOldPhoneCodeSuccess();
		}

		@Override
		public void onStart() {
			// Paired with onFinish, which hides this dialog again once the request ends.
			mBaseActivity.showProgressDialog("", getString(R.string.progress_msg_waitting), true, true);
			super.onStart();
		}

		@Override
		public void onFailed(String reason) {
			mBaseActivity.showToast(reason);
			super.onFailed(reason);
		}

		@Override
		public void onFinish() {
			mBaseActivity.dismissProgressDialog();
			super.onFinish();
		}
	};

	@Override
	public void onDestroy() {
		// Stops the countdown when the fragment is destroyed, as the success callback does when
		// the code is accepted.
		gcb_get_code.stopGetCodeTime();
		super.onDestroy();
	}
}
