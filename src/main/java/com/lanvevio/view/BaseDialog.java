/*
 * Builds a dialog from the dialog_base layout, whose body is a container that each content call
 * appends to. setMessage and addView add a new view on every call, and the first button setter
 * inflates one shared dialog_bottom bar. The order of these calls therefore decides the order of
 * parts in the body. The title setters show the title row only when there is text. The resource-id
 * overloads look up the string and delegate to the String versions.
 */
package com.lanvevio.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;

public class BaseDialog extends Dialog {
	private LinearLayout linlayCon;
	private Context context;
	private ActionListener listener;
	private View buttonGroupView = null;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_base);
		this.context = context;
		// This is the body container that setMessage, addView and setButton fill; it can only be
		// found after setContentView has run.
		linlayCon = (LinearLayout) findViewById(R.id.dialog_content);
	}

	public BaseDialog(Context context) {
		this(context, R.style.diyDialog);
	}

	public void setMessage(int resId) {
		setMessage(context.getResources().getString(resId));
	}

	public void setMessage(String text) {
		// Each call adds another message view rather than replacing the previous one.
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_textview,
				null);
		linlayCon.addView(v);
		TextView tv = (TextView) v.findViewById(R.id.dialog_msg);
		tv.setMaxHeight(Tools.getWindowsHeight(0.5));
		// Newlines become <br> before HTML parsing, because plain line breaks would be collapsed.
		// The max height is whatever Tools.getWindowsHeight(0.5) returns, and longer text scrolls.
		tv.setText(Html.fromHtml(text.replaceAll("\n", "<br>")));
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	/** 标题 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TextView textView = (TextView) findViewById(R.id.dialog_title);
		// A null or empty title hides the row, so no blank gap shows.
		textView.setVisibility(TextUtils.isEmpty(title) ? View.GONE
				: View.VISIBLE);
		textView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		// Resource id 0 has no text to look up: it hides the title row.
		CharSequence title = titleId == 0 ? null : context.getText(titleId);
		super.setTitle(title);
		TextView textView = (TextView) findViewById(R.id.dialog_title);
		textView.setVisibility(titleId == 0 ? View.GONE : View.VISIBLE);
		textView.setText(title);
	}

	/**
	 * 对话框添加view
	 */
	public View addView(int viewId) {
		View v = LayoutInflater.from(context).inflate(viewId, null);
		linlayCon.addView(v);
		return v;
	}

	public void setPositiveButton(int resId, View.OnClickListener listener) {
		setPositiveButton(context.getResources().getString(resId), listener);
	}

	public void setNeutralButton(int resId, View.OnClickListener listener) {
		setNeutralButton(context.getResources().getString(resId), listener);
	}

	public void setNegativeButton(int resId, View.OnClickListener listener) {
		setNegativeButton(context.getResources().getString(resId), listener);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(R.id.btnOk, text, listener);
	}

	public void setNeutralButton(String text, View.OnClickListener listener) {
		setButton(R.id.btnNeutral, text, listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(R.id.btnCancel, text, listener);
	}

	private void setButton(int btnId, String text, View.OnClickListener listener) {
		// The button bar is inflated and appended only once. Later calls reuse it, so all three
		// buttons sit in one bar placed where the first button call put it.
		if (buttonGroupView == null) {
			buttonGroupView = LayoutInflater.from(context).inflate(
					R.layout.dialog_bottom, null);
			linlayCon.addView(buttonGroupView);
		}
		Button button = (Button) buttonGroupView.findViewById(btnId);
		button.setText(text);
		button.setOnClickListener(listener);
		// Only buttons given a label are made visible here; the others keep the visibility set in
		// the layout.
		button.setVisibility(View.VISIBLE);
	}

	/**
	 * 点击按钮之后实行id的监听
	 */
	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public interface ActionListener {
		void onClick(BaseDialog dialog, int id);
	}
}
