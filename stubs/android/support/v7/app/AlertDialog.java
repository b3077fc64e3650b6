package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stands in for the support library's AlertDialog; only its Builder is called. The Builder is the
 * framework android.app.AlertDialog.Builder, whose setters return this type so that the calls
 * chain.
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

		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
		{
			super.setPositiveButton(textId, listener);
			return this;
		}

		@Override
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
		{
			super.setNegativeButton(textId, listener);
			return this;
		}
	}
}
