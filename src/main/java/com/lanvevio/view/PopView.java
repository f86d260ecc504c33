/*
 * Factories that inflate a layout into a PopupWindow whose height wraps its content, and wire one
 * click listener to each of its buttons. The caller tells the buttons apart by view id and
 * positions and shows the window. Each call also overwrites the static pop, so it holds the window
 * created last.
 */
package com.lanvevio.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.jalritor.R;

public class PopView {

	static PopupWindow pop;

	/**
	 * 选择通话类型PopwindowView
	 * 
	 * @param c
	 *            context
	 * @param clicklis
	 *            clickListener
	 */
	static public PopupWindow createChooseTypePop(Context c,
			View.OnClickListener clicklis) {
		View v = LayoutInflater.from(c).inflate(R.layout.widget_pop_choose_type,null);
		// Unlike the other two windows, this one also wraps its width.
		pop = new PopupWindow(v, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		v.findViewById(R.id.tvAll).setOnClickListener(clicklis);
		v.findViewById(R.id.tvOut).setOnClickListener( clicklis);
		v.findViewById(R.id.tvIn).setOnClickListener( clicklis);
		v.findViewById(R.id.tvMis).setOnClickListener( clicklis);
		return pop;
	}

	/**
	 * 添加通话记录联系人
	 */
	public static PopupWindow createAddContactPop(Context c,
			View.OnClickListener clicklis) {
		View v = LayoutInflater.from(c).inflate(R.layout.widget_pop_addcontact,
				null);
		pop = new PopupWindow(v, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		v.findViewById(R.id.btnnew).setOnClickListener(clicklis);
		v.findViewById(R.id.btnreset).setOnClickListener(clicklis);
		v.findViewById(R.id.btncancel).setOnClickListener(clicklis);
		return pop;
	}

	public static PopupWindow createDialPop(Context c,
			View.OnClickListener clicklis) {
		View v = LayoutInflater.from(c).inflate(R.layout.include_dial_call,
				null);
		pop = new PopupWindow(v, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		v.findViewById(R.id.bt_call).setOnClickListener(clicklis);
		v.findViewById(R.id.bt_dial_contact).setOnClickListener(clicklis);
		v.findViewById(R.id.bt_dial_gone).setOnClickListener(clicklis);
		return pop;
	}
}
