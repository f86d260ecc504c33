/*
 * Handles the second step of rebinding: it validates a new phone number, asks Rebind to send a
 * code to it, and after a confirmation dialog submits the entered code to bind it. The number is
 * remembered in the static codePhone when the code is requested, and that remembered value, not
 * what the field holds at bind time, is written to UserData and the default preferences when
 * binding succeeds. One listener serves all Rebind callbacks and shows a progress dialog for each
 * request. A successful bind also updates the balance and closes the activity.
 */
package com.lanvevio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevio.activity.BaseActivity;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.ClearEditText;
import com.jalritor.R;
import com.wjt.extralib.core.Rebind;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.utils.Utils;
import com.wjt.extralib.view.GetCodeButton;

/**
 * 换绑手机第二步
 */
public class RebindSecondFragment extends Fragment implements View.OnClickListener {
	private BaseActivity mBaseActivity;
	/** 新手机号 */
	private ClearEditText cet_phone;
	/** 验证码 */
	private ClearEditText cet_code;
	/** 获取验证码 */
	private GetCodeButton gcb_get_code;
	/** 确定 */
	private View v_bind;
	/** The number the last code was asked for: as in Rebind, the one the bind request binds. */
	private static String codePhone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rebind_second, container, false);
		findViews(view);
		init();
		setListeners();
		return view;
	}

	private void findViews(View root) {
		cet_phone = (ClearEditText) root.findViewById(R.id.cet_phone);
		cet_code = (ClearEditText) root.findViewById(R.id.cet_code);
		gcb_get_code = (GetCodeButton) root.findViewById(R.id.gcb_get_code);
		v_bind = root.findViewById(R.id.v_bind);
	}

	private void init() {
		mBaseActivity = (BaseActivity) getActivity();
	}

	private void setListeners() {
		gcb_get_code.setOnClickListener(this);
		v_bind.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gcb_get_code:
				if (checkPhone()) {
					// Stored only after checkPhone passes, so codePhone holds a number that was
					// valid when the code was requested.
					codePhone = cet_phone.getText().toString();
					Rebind.getNewPhoneCode(codePhone, mRebindListener);
				}
				break;
			case R.id.v_bind:
				// The field is validated again here, but the number saved on success is codePhone;
				// text edited after the code request is checked, not used.
				if (checkPhone()) {
					if (cet_code.getText().length() == 0) {
						cet_code.setError(getString(R.string.rebind_error_input_code));
					} else {
						showBindNoticeDialog();
					}
				}
				break;
		}
	}

	/**
	 * Sets an error on the phone field and returns false for empty text or text
	 * Utils.isPhoneNumber rejects, tested in that order, so an empty field shows the input-phone
	 * message rather than the format message.
	 */
	private boolean checkPhone() {
		String phone = cet_phone.getText().toString();
		if (phone.length() == 0) {
			cet_phone.setError(getString(R.string.rebind_error_input_phone));
			return false;
		} else if (!Utils.isPhoneNumber(phone)) {
			cet_phone.setError(getString(R.string.rebind_error_phone));
			return false;
		}
		return true;
	}

	private Rebind.RebindListener mRebindListener = new Rebind.RebindListener() {

		@Override
		public void onGetNewPhoneCodeSuccess() {
			mBaseActivity.showToast(R.string.rebind_toast_code_send);
			gcb_get_code.startGetCodeTime();
			super.onGetNewPhoneCodeSuccess();
		}

		@Override
		public void onBindNewPhoneSuccess() {
			gcb_get_code.stopGetCodeTime();
			// The bound number is written to UserData for the running app and committed under the
			// "phone" key of the default preferences.
			String phone = codePhone;
			//保存在sharePreference
			UserData.getInstance().phone = phone;
			mBaseActivity.getDefaultPreferences().edit().putString("phone", phone).commit();
			// 更新余额
			mBaseActivity.getApp().updateBalance(0);
			mBaseActivity.showToast(R.string.rebind_bind_success);
			mBaseActivity.finish();
			super.onBindNewPhoneSuccess();
		}

		@Override
		public void onStart() {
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

	private void showBindNoticeDialog() {
		final BaseDialog dl = new BaseDialog(mBaseActivity);
		dl.setTitle(R.string.comm_pro);
		dl.setMessage(R.string.rebind_dl_bind_notice);
		dl.setPositiveButton(R.string.rebind_dl_btn_continue, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dl.dismiss();
				// Only the entered code is passed here, with no phone number.
				Rebind.bindNewPhone(cet_code.getText().toString(), mRebindListener);
			}
		});
		dl.setNegativeButton(R.string.rebind_dl_btn_cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dl.dismiss();
			}
		});
		dl.show();
	}

	@Override
	public void onDestroy() {
		// Stops the countdown when the fragment is destroyed, as a successful bind does.
		gcb_get_code.stopGetCodeTime();
		super.onDestroy();
	}
}
