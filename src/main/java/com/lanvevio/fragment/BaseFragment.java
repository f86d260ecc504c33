/*
 * Gives subclasses typed access to the hosting activity and one tracked progress dialog.
 */
package com.lanvevio.fragment;

import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.lanvevio.activity.AdsActivity;
import com.lanvevio.activity.BaseActivity;
import com.lanvevio.view.ProgressDialog;

public class BaseFragment extends Fragment {
	protected Dialog progressDialog;
	
	public AdsActivity getAdsActivity() {
		// Returns null when the fragment is detached or hosted by another activity type, so
		// callers must check.
		AdsActivity avtivity = null;
		if (getActivity() != null && getActivity() instanceof AdsActivity) {
			avtivity = (AdsActivity) getActivity();
		}
		return avtivity;
	}
	
	public BaseActivity getBaseActivity() {
		BaseActivity avtivity = null;
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			avtivity = (BaseActivity) getActivity();
		}
		return avtivity;
	}
	
	public void showProgressDialog(String title, String message, boolean indeterminate, boolean cancelable) {
		// The field keeps only the latest dialog; dismissProgressDialog closes it and nulls the
		// field, so a second call does nothing.
		progressDialog = new ProgressDialog(getActivity(), message, indeterminate, cancelable);
		progressDialog.setTitle(title);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
