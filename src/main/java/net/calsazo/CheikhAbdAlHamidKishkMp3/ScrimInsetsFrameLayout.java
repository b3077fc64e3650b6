/*
 * A FrameLayout that remembers the system-window insets given to fitSystemWindows. After its
 * children draw, it paints the insetForeground drawable over the four inset strips at the top,
 * bottom, left and right. Drawing stays off until insets have arrived and a drawable is present.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Rect insets;
	private Drawable insetForeground;
	private OnInsetsCallback insetsCallback;
	private Rect scrimBounds = new Rect();

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	/**
	 * A null array returns early and leaves the drawable null. Drawing stays off until
	 * fitSystemWindows supplies insets.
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

			// Translating by the scroll offset keeps the strips pinned to the view's edges while
			// the content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Example: width 1080, height 1920, insets top 63, bottom 126, left and right 0. Top
			// is (0,0,1080,63) and bottom is (0,1794,1080,1920). The side strips run only from 63
			// to 1794, so the corners are not painted twice, and a zero inset gives an empty rect.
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
		// Stores a copy and turns drawing on only when there is a drawable. Returning true
		// consumes the insets, so children don't apply them.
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
			// The callback lets the drawable ask for a redraw while the view is attached; it is
			// cleared on detach.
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
