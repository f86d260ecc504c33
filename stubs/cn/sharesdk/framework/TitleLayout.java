// Stand-in for ShareSDK's cn.sharesdk.framework.TitleLayout (ShareSDK is not served): the title
// bar of the SDK's authorization page, a back button and a title.
package cn.sharesdk.framework;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {
	private final ImageView btnBack;
	private final TextView tvTitle;

	public TitleLayout(Context context) {
		super(context);
		btnBack = new ImageView(context);
		tvTitle = new TextView(context);
		addView(btnBack);
		addView(tvTitle);
	}

	public ImageView getBtnBack() {
		return btnBack;
	}

	public TextView getTvTitle() {
		return tvTitle;
	}
}
