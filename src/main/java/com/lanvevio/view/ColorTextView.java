/*
 * A TextView that renders a string with parts wrapped in HTML font tags of highlightTextColor.
 * setText(String, String) colours the first literal match, subsectionText colours the first match
 * found while ignoring spaces, and setShortText colours each highlight character in turn. Each
 * method passes its HTML through Html.fromHtml and then stores the plain input in internalText.
 * getText returns that input instead of the styled text.
 */
package com.lanvevio.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 高亮显示 TextView文字
 */

public class ColorTextView extends TextView {
	private int highlightTextColor = Color.BLUE;
	private String internalText;

	public ColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorTextView(Context context) {
		this(context, null);
	}

	// Always reports itself as focused.
	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * Sets the text, highlighting the first occurrence of highlightText.
	 */
	public void setText(String text, String highlightText) {
		if (highlightText != null && text != null) {
			// The ARGB value loses its alpha byte to form an HTML colour: Color.BLUE gives
			// "ff0000ff", cut to "0000ff".
			String colorString = Integer.toHexString(highlightTextColor);
			if (colorString.length() > 6)
				colorString = colorString.substring(2);
			String fontText = String.format("<font color=\"#%s\">%s</font>",
					colorString, highlightText);
			// highlightText is matched literally, and only the first match is wrapped.
			String htmlText = text.replaceFirst(Pattern.quote(highlightText),
					Matcher.quoteReplacement(fontText));
			super.setText(Html.fromHtml(htmlText));
		} else
			super.setText(text);

		// This is assigned after super.setText, which went through the overridden
		// setText(CharSequence, BufferType) and stored the rendered string, so getText returns the
		// raw input.
		internalText = text;
	}

	public void subsectionText(String text, String highlightText) {
		if (highlightText != null && text != null) {
			String colorString = Integer.toHexString(highlightTextColor);
			if (colorString.length() > 6)
				colorString = colorString.substring(2);
			int len = highlightText.length();
			// For example, text "ab cd" and highlight "bc": the stripped "abcd" gives index 1, no
			// space comes before it, and the slices below widen the match to "b c", which is what
			// gets coloured.
			int start = text.replace(" ", "").indexOf(highlightText);
			// The index in the stripped text is moved past each space that comes before it in text.
			for (int i = 0; start != -1 && i <= start; i++)
				if (text.charAt(i) == ' ')
					start = start + 1;
			if (start != -1) {
				// The slice is tried at the highlight's length, then one and two characters
				// longer, so up to two spaces inside the match are covered; if none fits,
				// highlightText stays as given.
				if (text.substring(start, start + len).replace(" ", "")
						.equals(highlightText)) {
					highlightText = text.substring(start, start + len);
				} else if (text.substring(start, start + len + 1)
						.replace(" ", "").equals(highlightText)) {
					highlightText = text.substring(start, start + len + 1);
				} else if (text.substring(start, start + len + 2)
						.replace(" ", "").equals(highlightText)) {
					highlightText = text.substring(start, start + len + 2);
				}
			}
			String fontText = String.format("<font color=\"#%s\">%s</font>",
					colorString, highlightText);
			String htmlText = text.replaceFirst(Pattern.quote(highlightText),
					Matcher.quoteReplacement(fontText));
			super.setText(Html.fromHtml(htmlText));
		} else
			super.setText(text);

		internalText = text;
	}

	/**
	 * Highlights each character of highlightText at its next occurrence in
	 * text, searching from left to right.
	 */
	public void setShortText(String text, String highlightText)
			throws Exception {
		if (highlightText != null && text != null) {
			if (highlightText.length() == 1)
				setText(text, highlightText);
			else {
				String colorString = Integer.toHexString(highlightTextColor);
				if (colorString.length() > 6)
					colorString = colorString.substring(2);

				StringBuilder sb = new StringBuilder();
				String s;
				int searchIndex = 0;
				int index = 0;

				for (int i = 0; i < highlightText.length(); i++) {
					s = highlightText.substring(i, i + 1);

					// Each search starts just after the previous match. For example, "hello world"
					// with "hw" colours the h at 0 and the w at 6 and keeps "ello " and "orld"
					// plain. A character that is not found gives -1, and the append throws.
					index = text.indexOf(s, searchIndex);
					sb.append(text, searchIndex, index);
					sb.append(String.format(
							"<font color=\"#%s\">%s</font>", colorString, s));
					searchIndex = index + 1;
				}

				if (searchIndex < text.length())
					sb.append(text, searchIndex, text.length());

				super.setText(Html.fromHtml(sb.toString()));
			}
		} else
			super.setText(text);

		internalText = text;
	}

	// Every other setter ends here, so getText follows the text shown.
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		internalText = text == null ? null : text.toString();
	}

	@Override
	public CharSequence getText() {
		return internalText;
	}

	public int getHighlightTextColor() {
		return highlightTextColor;
	}

	public void setHighlightTextColor(int color) {
		// This affects only later set calls; text already shown keeps its colour.
		highlightTextColor = color;
	}
}
