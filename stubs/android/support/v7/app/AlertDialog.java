package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stands in for the support library's AlertDialog; only its Builder is called. The Builder is the
 * framework android.app.AlertDialog.Builder, whose setters return this type so that the calls
 * chain; a and b set the positive (OK) and negative (Cancel) buttons.
 */
public class AlertDialog
{
	/**
	 * Dialog builder; create() gives a framework android.app.AlertDialog.
	 */
	public static class Builder extends android.app.AlertDialog.Builder
	{
		public Builder(Context context)
		{
			super(context);
		}

		@Override
		public Builder setTitle(int titleId)
		{
			super.setTitle(titleId);
			return this;
		}

		@Override
		public Builder setView(View view)
		{
			super.setView(view);
			return this;
		}

		@Override
		public Builder setMessage(CharSequence message)
		{
			super.setMessage(message);
			return this;
		}

		public Builder a(DialogInterface.OnClickListener listener)
		{
			setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public Builder b(DialogInterface.OnClickListener listener)
		{
			setNegativeButton(android.R.string.cancel, listener);
			return this;
		}
	}
}
