/*
 * An ImageView that clips its image to a rounded rectangle inside its padding. init fixes the
 * corner radii once from screen density and XML attributes, and onDraw rebuilds the clip path from
 * the current size on every draw.
 */
package com.lanvevio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalritor.R;

/**
 * 圆角图片: 图片按 roundWidth/roundHeight 圆角裁剪, 背景照常画出(用作选中框)
 */
public class RoundAngleImageView extends ImageView {
	/**
	 * Default radius of 5 in dp units; init converts it to pixels.
	 */
	private float roundWidth = 5;
	private float roundHeight = 5;
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundAngleImageView(Context context) {
		super(context);
		init(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		float density = context.getResources().getDisplayMetrics().density;
		// Example: density 3 gives radii of 15 px. XML values read with getDimension are already
		// in pixels and replace these.
		roundWidth = roundWidth * density;
		roundHeight = roundHeight * density;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
			roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, roundWidth);
			roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, roundHeight);
			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// path and rect are reused fields, so reset is needed to drop the previous frame's shape.
		path.reset();
		rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		path.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		// save and restore keep the clip from reaching anything drawn after onDraw, such as scroll
		// bars.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
