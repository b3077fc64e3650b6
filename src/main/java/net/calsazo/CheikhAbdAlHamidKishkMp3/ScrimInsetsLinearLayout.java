/*
 * A LinearLayout that records the system-window insets from fitSystemWindows and, after its
 * children draw, covers the top, bottom, left and right inset strips with the insetForeground
 * drawable. It reads the ScrimInsetsFrameLayout styleable, so both layouts share the same
 * attribute.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	private Rect insets;
	private Drawable insetForeground;
	private OnInsetsCallback insetsCallback;
	private Rect scrimBounds = new Rect();

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	/**
	 * A null array returns early and leaves the drawable null. Drawing stays off until insets
	 * arrive.
	 */
	private void readAttributes(Context context, AttributeSet attribute, int style)
	{
		TypedArray array = context.obtainStyledAttributes(attribute, R.styleable.ScrimInsetsFrameLayout, style,
				0);
		if (array == null)
		{
			return;
		}

		insetForeground = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		array.recycle();

		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && insetForeground != null)
		{
			final int restoreCount = canvas.save();

			// Translating by the scroll offset keeps the strips fixed to the view's edges while
			// the content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Example: 1080 by 1920 with insets top 63 and bottom 126. Top is (0,0,1080,63) and
			// bottom is (0,1794,1080,1920). The side strips span 63 to 1794, so the corners are
			// not painted twice, and zero side insets give empty rects.
			scrimBounds.set(0, 0, width, insets.top);
			insetForeground.setBounds(scrimBounds);
			insetForeground.draw(canvas);

			scrimBounds.set(0, (height - insets.bottom), width, height);
			insetForeground.setBounds(scrimBounds);
			insetForeground.draw(canvas);

			scrimBounds.set(0, insets.top, insets.left, (height - insets.bottom));
			insetForeground.setBounds(scrimBounds);
			insetForeground.draw(canvas);

			scrimBounds.set((width - insets.right), insets.top, width, (height - insets.bottom));
			insetForeground.setBounds(scrimBounds);
			insetForeground.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// Stores a copy, turns drawing on only when a drawable exists, and schedules a redraw.
		// Returning true consumes the insets.
		this.insets = new Rect(insets);
		setWillNotDraw(insetForeground == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (insetForeground != null)
		{
			// Attaching the callback lets the drawable request redraws; detaching clears it so the
			// drawable drops its link to the view.
			insetForeground.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (insetForeground != null)
		{
			insetForeground.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback callback)
	{
		this.insetsCallback = callback;
	}

	public static interface OnInsetsCallback
	{
	}
}
