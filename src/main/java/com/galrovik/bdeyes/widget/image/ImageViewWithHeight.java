package com.galrovik.bdeyes.widget.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 宽度由布局决定，高度按图片的宽高比算出
 */
public class ImageViewWithHeight extends ImageView {

	public ImageViewWithHeight(Context context) {
		super(context);
	}

	public ImageViewWithHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewWithHeight(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		// Drawables without an intrinsic size report -1, and the check also rejects 0. ImageView
		// measures those itself, which avoids dividing by zero.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			// The width size is used whatever its mode, and heightMeasureSpec is ignored entirely.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Integer division truncates. Example: width 1080 with a 400x300 image gives a height
			// of 810.
			int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
