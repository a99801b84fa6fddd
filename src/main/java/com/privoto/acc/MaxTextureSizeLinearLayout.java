/*
 * Records the hardware canvas's maximum bitmap width and height into CanvasTextureLimits' static
 * fields. The constructors clear the will-not-draw flag so that onDraw runs.
 */
package com.privoto.acc;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			CanvasTextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			CanvasTextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		
		// The flag is set again even without a hardware canvas, so the probe is not retried.
		setWillNotDraw(true);
	}
}
