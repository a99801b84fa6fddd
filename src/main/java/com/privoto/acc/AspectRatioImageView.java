/*
 * Sizes an ImageView so its drawable keeps its proportions. The constructor reads an adjust
 * bitmask, an optional ancestor id and two ratios from XML attributes. onMeasure may shrink the
 * usable content area to a fraction of that ancestor's size. It then turns the drawable's
 * intrinsic size into EXACTLY specs for one or both axes, and otherwise leaves measuring to
 * ImageView.
 */
package com.privoto.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@code ImageView} subclass that preserves its drawable's aspect ratio
 * in one or both dimensions.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of adjust sets adjustWidth and bit 2 sets adjustHeight, so 3 enables both; when
		// the attribute is absent, both stay false.
		adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// View.NO_ID means no ancestor caps the usable size.
		targetViewId = arr.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		// Both ratios default to 1.0, and while both stay 1.0 onMeasure skips the ancestor lookup.
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Account for padding
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		double usableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double usableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		if (targetViewId != View.NO_ID
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walk up the ancestors only while they are views; the root's parent is not a View
			for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
				View v = (View) p;
				// Only the nearest ancestor with the target id counts; the loop stops there even
				// when its layout params are null.
				if (v.getId() == targetViewId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed pixel size and is used directly;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the last measured width
						// is used instead. Width 400, ratio 0.5 and padding 20 give 180.
						double targetWidth = (params.width > 0 ? params.width : v.getMeasuredWidth()) * widthRatio - paddingWidth;
						double targetHeight = (params.height > 0 ? params.height : v.getMeasuredHeight()) * heightRatio - paddingHeight;
						// The target can only lower the usable size, and a non-positive target is
						// ignored.
						if (targetWidth > 0 && usableWidth > targetWidth) {
							usableWidth = targetWidth;
						}
						if (targetHeight > 0 && usableHeight > targetHeight) {
							usableHeight = targetHeight;
						}
					}
					break;
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Scales uniformly to fit both sides: a 200x100 drawable in 300x300 usable
					// space gives min(1.5, 3) = 1.5, so 300x150 plus padding.
					double factor = Math.min(Math.abs(usableWidth / intrinsicWidth), Math.abs(usableHeight / intrinsicHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)(intrinsicWidth * factor + 0.5)+paddingWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(
											(int)(intrinsicHeight * factor + 0.5)+paddingHeight, MeasureSpec.EXACTLY)
									);
					return;
				}
			} else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The incoming width spec is kept, and the height comes from the usable width,
					// rounded to nearest: 300 with a 200x100 drawable gives 150 plus vertical
					// padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int)(0.5 + usableWidth * d.getIntrinsicHeight() / intrinsicWidth) + paddingHeight, MeasureSpec.EXACTLY)
									);
					return;
				}
			} else if (adjustHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)(0.5 + usableHeight * d.getIntrinsicWidth() / intrinsicHeight) + paddingWidth, MeasureSpec.EXACTLY),
									heightMeasureSpec);
					return;
				}
			}
		}
		// Reached with no drawable, with no adjust bits, or when the needed intrinsic size is not
		// positive.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
