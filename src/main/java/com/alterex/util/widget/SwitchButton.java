/*
 * A CompoundButton drawn as a rounded track with a round thumb, coloured and placed by isChecked;
 * clicks toggle it through CompoundButton's own handling.
 */
package com.alterex.util.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击切换选中状态，并通知OnCheckedChangeListener
 */
public class SwitchButton extends CompoundButton {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();
	private float density;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		// Without being clickable the view gets no click, so it never toggles.
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 50x30 dp, e.g. 100x60 px at density 2; resolveSize still honours an exact or
		// smaller parent size.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float r = h / 2;
		// 轨道：开为绿色，关为灰色
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isChecked() ? 0xFF4CD964 : 0xFFCCCCCC);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		// 滑块：开在右边，关在左边
		float cx = isChecked() ? w - r : r;
		paint.setColor(Color.WHITE);
		// The thumb is 2 dp smaller than the track's half-height: h = 60, density 2 gives radius
		// 26.
		canvas.drawCircle(cx, r, r - 2 * density, paint);
	}
}
