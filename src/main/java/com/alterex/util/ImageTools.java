/*
 * Bitmap helpers that round an image and that shrink or square-crop an image file, writing the
 * JPEG result into the picture directory from EnvironmentShare. Both file methods decode through
 * decode, which samples large files down before loading, and write through save. Either one
 * returns the source path unchanged when decoding or writing fails.
 */
package com.alterex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alterex.FingertipApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理：圆角、压缩、裁剪为正方形
 */
public class ImageTools {

	/**
	 * 圆角图片（圆角半径为短边的一半）
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		float roundPx = Math.min(width, height) / 2f;
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was drawn, so a square source
		// becomes a circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 压缩图片：长边不超过 maxSide 像素，文件不超过 maxKB（尽量）
	 * 
	 * @return 处理后文件的路径，无法解码时返回原路径
	 */
	public static String imgProcess(String path, int maxKB, float maxSide) {
		Bitmap bitmap = decode(path, maxSide);
		if (bitmap == null) {
			return path;
		}
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide > maxSide) {
			// Example: a 3000x2000 image with maxSide 1280 scales by about 0.427 to 1280x853.
			float scale = maxSide / longSide;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		int quality = 90;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality drops from 90 in steps of 10 down to 10, for at most nine encodings; the result
		// may still exceed maxKB at quality 10.
		while (baos.size() > maxKB * 1024 && quality > 10) {
			quality -= 10;
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		return save(baos, "compress_" + new File(path).getName(), path);
	}

	/**
	 * 从中间裁剪为正方形并缩放到 side 像素
	 */
	public static String imgProcessSquare(String path, int side) {
		Bitmap bitmap = decode(path, side);
		if (bitmap == null) {
			return path;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int s = Math.min(w, h);
		// Centred crop: an 800x600 image gives a 600-pixel square starting at x 100, y 0. Sources
		// smaller than side are scaled up.
		Bitmap square = Bitmap.createBitmap(bitmap, (w - s) / 2, (h - s) / 2, s, s);
		square = Bitmap.createScaledBitmap(square, side, side, true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		square.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return save(baos, "square_" + new File(path).getName(), path);
	}

	/** 按目标尺寸取样解码，避免大图占用内存 */
	private static Bitmap decode(String path, float side) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while the short side would stay at least side: a 4000x3000 file with
		// side 640 gets sample 4 and decodes to about 1000x750.
		while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= side) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private static String save(ByteArrayOutputStream baos, String name, String srcPath) {
		// An existing file with the same prefixed name is overwritten.
		File file = new File(EnvironmentShare.getImageCacheDir(FingertipApplication.instance), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			baos.writeTo(out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return srcPath;
		}
		return file.getAbsolutePath();
	}
}
