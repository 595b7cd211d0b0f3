/*
 * An indeterminate spinner dialog with the waiting message already set.
 */
package com.evnelia.market.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.weldarix.tycushotapps.R;

/**
 * The wait dialog shown while a sign-in is under way.
 */
public class TYProgressDialog extends ProgressDialog {

	public TYProgressDialog(Context context) {
		super(context);
		setIndeterminate(true);
		setMessage(context.getString(R.string.waiting));
	}
}
