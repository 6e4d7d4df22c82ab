/*
 * Thin subclass of the platform AlertDialog whose three constructors pass their arguments straight
 * to the matching AlertDialog constructors and add no behaviour of their own.
 */
package com.st.msp.client.alertdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 项目的弹出框
 * 
 */
public class GeneralAlertDialog extends AlertDialog {

	public GeneralAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public GeneralAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public GeneralAlertDialog(Context context) {
		super(context);
	}
}
