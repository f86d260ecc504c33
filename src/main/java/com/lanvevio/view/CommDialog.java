/*
 * Static helpers that build dialogs. checkNet shows a BaseDialog that offers to open network
 * settings through Tools or to cancel, and both buttons dismiss it. The progressDialog overloads
 * return a new, unshown Dialog in the diyDialog style.
 */
package com.lanvevio.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.lanvevio.utils.Tools;
import com.jalritor.R;

public class CommDialog {

	public static void checkNet(Context context) {
		final BaseDialog dialog = new BaseDialog(context);
		dialog.setTitle(R.string.comm_pro);
		dialog.setMessage(R.string.noNet);
		dialog.setPositiveButton(R.string.netSet, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tools.showNetworkSetting();
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(R.string.comm_cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public static Dialog progressDialog(Context context, String text) {
		return new Dialog(context, R.style.diyDialog);

	}

	public static Dialog progressDialog(Context context, int text) {
		return new Dialog(context, R.style.diyDialog);
	}

}
