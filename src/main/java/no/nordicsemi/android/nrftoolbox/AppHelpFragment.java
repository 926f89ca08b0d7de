/*
 * Shows a help or about dialog whose body is a string resource, optionally followed by the app's
 * version name. The factory methods store the resource id and the version flag in the fragment's
 * arguments, and onCreateDialog reads them back, so the text survives the fragment being
 * recreated.
 */
package no.nordicsemi.android.nrftoolbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppHelpFragment extends DialogFragment {
	private final  static String ARG_TEXT="ARG_TEXT";
	private final  static String ARG_VERSION="ARG_VERSION";

	public static AppHelpFragment getInstance(int appHelpResourceString,boolean withVersionNumber) {
		final AppHelpFragment fragment = new AppHelpFragment();
		Bundle args=new Bundle();
		args.putInt(ARG_TEXT, appHelpResourceString);
		args.putBoolean(ARG_VERSION, withVersionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Same as the two-argument factory with the version flag false.
	 */
	public static AppHelpFragment getInstance(int appHelpResourceString) {
		final AppHelpFragment fragment = new AppHelpFragment();
		Bundle args=new Bundle();
		args.putInt(ARG_TEXT, appHelpResourceString);
		args.putBoolean(ARG_VERSION, false);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args=getArguments();
		
		StringBuilder text=new StringBuilder(getString(args.getInt(ARG_TEXT)));
		
		if(args.getBoolean(ARG_VERSION)) {
			String versionName;
			try {
				// Reads versionName from the app's own package info; if the lookup fails the
				// dialog shows the text alone.
				versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				text.append(getString(R.string.about_version, versionName));
			} catch (PackageManager.NameNotFoundException e) {
				//Do nothing if version number does not exist.
			}
			
		}
		
		// The OK button has no listener, so clicking it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.about_title)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok,null)
				.create();
	}

}
