/*
 * Fluent wrapper around a TitleLayout: each setter applies one resource to the bar, its back
 * button or its title view, then returns this so calls can be chained.
 */
package com.wjt.share;

import cn.sharesdk.framework.TitleLayout;

/** Restyles the sharing SDK's title bar: background, back image, title colour and text. */
public class TitleLayoutUI {
	private final TitleLayout mTitleLayout;

	public TitleLayoutUI(TitleLayout titleLayout) {
		mTitleLayout = titleLayout;
	}

	public TitleLayoutUI setBackground(int drawableRes) {
		mTitleLayout.setBackgroundResource(drawableRes);
		return this;
	}

	public TitleLayoutUI setBack(int drawableRes) {
		mTitleLayout.getBtnBack().setImageResource(drawableRes);
		return this;
	}

	/** colorRes is a colour resource id. */
	public TitleLayoutUI setTitleColor(int colorRes) {
		// The resource id is resolved to a colour through the layout's resources before it is
		// applied.
		mTitleLayout.getTvTitle().setTextColor(mTitleLayout.getResources().getColor(colorRes));
		return this;
	}

	public TitleLayoutUI setTitle(int stringRes) {
		mTitleLayout.getTvTitle().setText(stringRes);
		return this;
	}
}
