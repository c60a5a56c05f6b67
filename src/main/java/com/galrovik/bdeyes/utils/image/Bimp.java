package com.galrovik.bdeyes.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;

public class Bimp {

	/**
	 * 读取本地图片，读不出时返回null
	 */
	public static Bitmap getLocalBitmap(String url) {
		// isFile rejects both a missing path and a directory, so decodeFile only runs on an
		// existing regular file. It can still return null for data it cannot decode.
		if (url == null || !new File(url).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(url);
	}

	/**
	 * 把图片缩放到x*y并切成圆角（半径outerRadiusRat像素）
	 */
	public static Bitmap createFramedPhoto(int x, int y, Bitmap image, float outerRadiusRat) {
		// The output is created before the null check, so a null image gives a blank, fully
		// transparent x*y bitmap rather than null.
		Bitmap output = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		if (image == null) {
			return output;
		}
		// The image is scaled to exactly x*y, so the shader starting at (0,0) covers the whole
		// rounded rectangle and CLAMP never has to stretch an edge.
		Bitmap scaled = Bitmap.createScaledBitmap(image, x, y, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(output).drawRoundRect(new RectF(0, 0, x, y), outerRadiusRat, outerRadiusRat, paint);
		return output;
	}
}
