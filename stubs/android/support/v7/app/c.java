package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog and its builder, under the shortened names their
 * callers use (no registry here serves the support library). Built on the framework AlertDialog.
 */
public class c extends AlertDialog {

	c(Context context) {
		super(context);
	}

	/** The builder; the meaning of each method follows from its argument type. */
	public static class a {
		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			this.context = context;
		}

		/** The dialog can be cancelled (Back or a touch outside): the framework dialog's default. */
		public a a() {
			return this;
		}

		/** The dialog's content view. */
		public a a(View view) {
			this.view = view;
			return this;
		}

		/** An OK button calling the listener. */
		public a a(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		/** Called when the dialog is cancelled. */
		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/** The dialog's message. */
		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		/** A Cancel button calling the listener. */
		public a b(DialogInterface.OnClickListener listener) {
			negativeListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public c b() {
			c dialog = new c(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveListener != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
			}
			if (negativeListener != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
