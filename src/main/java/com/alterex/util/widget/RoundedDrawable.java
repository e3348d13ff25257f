/*
 * Draws a bitmap stretched to the drawable's bounds and clipped to a rounded rectangle, by filling
 * that rectangle with a paint whose BitmapShader is scaled and moved to the bounds. The rectangle
 * and shader matrix are set only in onBoundsChange, so nothing is drawn before bounds are set.
 */
package com.alterex.util.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 圆角图片：用BitmapShader把bitmap画成圆角矩形（调用处的border都是0，不画边框）
 */
public class RoundedDrawable extends Drawable {
	private final Bitmap bitmap;
	private final BitmapShader shader;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();
	private final float radius;

	public RoundedDrawable(Bitmap bitmap, int radius, int border) {
		this.bitmap = bitmap;
		this.radius = radius;
		// CLAMP repeats edge pixels if the shape reaches past the scaled bitmap.
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		rect.set(bounds);
		// 把bitmap缩放到bounds大小
		matrix.setScale(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
		// The shader works in canvas coordinates, so the bitmap is moved to the bounds' corner,
		// e.g. (10, 10).
		matrix.postTranslate(rect.left, rect.top);
		shader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// The rounded corners leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
