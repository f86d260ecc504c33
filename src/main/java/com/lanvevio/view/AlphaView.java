/*
 * Draws a vertical strip of 28 index characters (a star, A to Z and '#') and turns touches on it
 * into row selections. onMeasure splits the measured height into equal rows and sizes the font to
 * them. onTouchEvent maps the touch Y to a row and stores it in currentSelected, which onDraw
 * highlights while the strip is pressed; row changes go out through OnAlphaChangedListener. The
 * field selected holds the row last reported, and resetting it to -1 on ACTION_UP lets the next
 * touch report the same row again.
 */
package com.lanvevio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class AlphaView extends TextView {
	private float width;
	private float height;
	private float selectionHeight;
	private OnAlphaChangedListener listener;
	private int selected;
	private Paint paint;
	private boolean isPressed = false;
	private char[] text = { '★', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
			'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
			'W', 'X', 'Y', 'Z', '#' };

	public AlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlphaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AlphaView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setClickable(true);
		setFocusable(true);
		paint = getPaint();
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
	}

	public void setOnRulerChangedListener(OnAlphaChangedListener l) {
		listener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int startY = 0;
		for (int i = 0; i < text.length; i++) {
			// The baseline moves down one row before each draw, so each character sits on the
			// bottom edge of its row.
			startY += selectionHeight;
			String alpha = String.valueOf(text[i]);
			paint.setColor(0xff888888);
			// 显示字母效果
			if (isPressed && i == currentSelected) {
				paint.setColor(Color.parseColor("#DD5F00"));
			}
			canvas.drawText(alpha, width / 2, startY, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		height = MeasureSpec.getSize(heightMeasureSpec);
		selectionHeight = height / text.length;
		width = paint.measureText("W") + 12;
		// Text size is 80% of a row: a 560-pixel height gives 20-pixel rows and size 16.
		paint.setTextSize((int) (selectionHeight * 0.8));

		setMeasuredDimension((int) width, (int) height);
	}

	int currentSelected = -1;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Row height is recomputed from the laid-out height, so touches match the drawn rows even
		// if onMeasure ran with another height.
		selectionHeight = getHeight() / (float) text.length;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isPressed = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			isPressed = false;
			selected = -1;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			isPressed = true;
		}

		int currentSelected2 = selected;
		// A touch above or below the strip keeps the row last reported, so no callback fires, and
		// clears the pressed state.
		if (event.getY() > 0 && event.getY() < getHeight()) {
			// For example, 20-pixel rows and Y = 45 give row 2, which is 'B'.
			currentSelected2 = (int) (event.getY() / selectionHeight);
			currentSelected2 = Math.min(currentSelected2, text.length);

		} else {
			isPressed = false;
		}
		// onDraw highlights this row while the strip is pressed.
		currentSelected = currentSelected2;
		invalidate();

		if (listener != null) {

			if (selected < 28) {
				if (currentSelected2 != selected) {
					selected = currentSelected2;
					// Row 0 is the star and is reported as onSearchPressed; every other row
					// reports its character.
					if (selected == 0) {
						listener.onSearchPressed();
					} else
						listener.onTextChanged(text[selected]);
				}
			}
			// This fires on every touch event that reaches here, not only on row changes, and
			// passes the pressed state worked out above.
			listener.onActionChanged(isPressed);

		}
		if (event.getX() < 0) {
			isPressed = false;
		}
		return super.onTouchEvent(event);
	}

	public interface OnAlphaChangedListener {
		void onTextChanged(char c);
		void onActionChanged(boolean pressed);
		void onSearchPressed();

	}
}
