package com.dalrolia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalrolia.AppThemes;

public class DialogHelper {
	/**
	 * One shared dialog theme is used by both Builder-based methods.
	 */
	private static int themeResId= AppThemes.Theme_AppCompat_Dialog;
	private static Class activityClass;
	
	public static int getTheme() {
		return themeResId;
	}
	
	/**
	 * Until this is set, launchSimpleDialog and launchDialogWithButtons do nothing.
	 */
	public static void setActivityClass(Class activityClass) {
		DialogHelper.activityClass = activityClass;
	}
	
	/**
	 * Show a simple dialog message with customized icon and one Yes button
	 * 
	 * @param act Activity that currently active (not nested from another activity)
	 * @param titleResource Title message (resource) of the dialog
	 * @param messageResource Content message (resource) of the dialog
	 * @param iconResource Icon (resource) of the dialog
	 * @param ok OnClickListener object from the implementer
	 * @return The created Dialog Object
	 */
	public static final AlertDialog showMessageDialog(Activity act, int titleResource, int messageResource, int iconResource, DialogInterface.OnClickListener ok) {
		// show() both displays the dialog and returns it, so the caller gets a dialog that is
		// already visible.
		return new AlertDialog.Builder(act,themeResId)
		                                             .setTitle(titleResource)
		                                             .setMessage(messageResource)
		                                             .setPositiveButton(android.R.string.yes, ok)
		                                             .setIcon(iconResource)
		                                             .show();
	}

	/**
	 * Special method to launch simple dialog function
	 * 
	 * @param context Application Context (either activity context or application context)
	 * @param titleResource Title message (resource) of the dialog
	 * @param messageResource Content message (resource) of the dialog
	 */
	public static final void launchSimpleDialog(Context context, int titleResource, int messageResource) {
		if(activityClass != null) {
			Intent intent= new Intent(context,activityClass);
			// NEW_TASK is needed because the context may be an application context. Starting an
			// activity from a non-Activity context requires it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// DITY is 0 here and 1 in launchDialogWithButtons. The simple form sends no button
			// extras.
			intent.putExtra("DITY", 0);
			intent.putExtra("AET", titleResource);
			intent.putExtra("AEC", messageResource);
			// The caller's Class is passed as a Serializable extra.
			intent.putExtra("DRP", context.getClass());

			context.startActivity(intent);
		}
	}
	
	/**
	 * Show a simple dialog message with customized icon and buttons and its own OnClickListener implemented by the callee
	 * 
	 * @param act Activity that currently active (not nested from another activity)
	 * @param titleResource Title message (resource) of the dialog
	 * @param messageResource Content message (resource) of the dialog
	 * @param iconResource Icon (resource) of the dialog
	 * @param yes OnClickListener object of Dialog Positive/Yes(Button) from the implementer
	 * @param no OnClickListener object of Dialog Negative/No(Button) from the implementer
	 * @param cancel OnClickListener object of Dialog Neutral/Cancel(Button) from the implementer
	 * @param yesResource Button (resource) for the Yes(Button)
	 * @param noResource Button (resource) for the No(Button)
	 * @param cancelResource Button (resource) for the Cancel(Button)
	 * @return The created Dialog Object
	 * 
	 */
	public static final AlertDialog showMultiButtonDialog(Activity act, int titleResource, int messageResource, int iconResource,
			DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, DialogInterface.OnClickListener cancel,
			int yesResource, int noResource, int cancelResource) {
		
		AlertDialog.Builder builder= new AlertDialog.Builder(act,themeResId).setIcon(iconResource);
		
		builder.setTitle(titleResource);
		builder.setMessage(messageResource);
		// Back and outside touches do not dismiss the dialog, so at least one button resource
		// should be other than -1.
		builder.setCancelable(false);
		
		// A resource of -1 leaves that button out.
		if(yesResource != -1) builder.setPositiveButton(yesResource, yes);
		if(noResource != -1) builder.setNegativeButton(noResource, no);
		if(cancelResource != -1) builder.setNeutralButton(cancelResource, cancel);
		
		return builder.show();
	}

	/**
	 * Special method to create Intent based Dialog
	 * 
	 * @param context Application Context (either activity context or application context)
	 * @param titleResource Title message (resource) of the dialog
	 * @param messageResource Content message (resource) of the dialog
	 * @param yesResource Button (resource) for the Yes(Button)
	 * @param noResource Button (resource) for the no(Button)
	 */
	public static final void launchDialog(Context context, final int titleResource, final int messageResource,
			final int yesResource, final int noResource) {
		
		// A skip resource of -1 means the third button is left out.
		launchDialogWithButtons(context, titleResource, messageResource, yesResource, noResource, -1);
	}
	
	/**
	 * Special method to create Intent based Dialog with Multi Button mode
	 * 
	 * @param context Application Context (either activity context or application context)
	 * @param titleResource Title message (resource) of the dialog
	 * @param messageResource Content message (resource) of the dialog
	 * @param yesResource Button (resource) for the Yes(Button)
	 * @param noResource Button (resource) for the No(Button)
	 * @param skipResource Button (resource) for the Skip(Button)
	 */
	public static final void launchDialogWithButtons(Context context, final int titleResource, final int messageResource,
			final int yesResource, final int noResource, final int skipResource) {

		if(activityClass != null) {
			Intent intent= new Intent(context,activityClass);
		
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("DITY", 1);
			intent.putExtra("AET", titleResource);
			intent.putExtra("AEC", messageResource);
			intent.putExtra("DYO", yesResource);
			intent.putExtra("DNO", noResource);
			intent.putExtra("D0O", skipResource);
			intent.putExtra("DRP", context.getClass());

			context.startActivity(intent);
		}
	}
}
