package com.altario;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Stores the chosen connection type for reading-list updates under "onlyWifi". The value is the
 * index into mConnectionTypes: 0 any, 1 Wifi only, 2 never. The default is 1.
 */
public class OnlyWifi extends DialogFragment{

	SharedPreferences preferences;
	
	// Android rebuilds the dialog, when the screen turns, with this constructor.
	public OnlyWifi() {}

	public OnlyWifi(SharedPreferences localPreferences) 
	{
		preferences = localPreferences;
	}
				
	final CharSequence[] mConnectionTypes = {"On any connexion", "On Wifi only", "Never"};
	String selection = "";

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (preferences == null) preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		int onlyWifi = preferences.getInt("onlyWifi", 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Set the dialog title
		builder.setTitle("Internet connexion type for readinglist update")
		.setSingleChoiceItems(mConnectionTypes, onlyWifi, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The choice is saved on every tap. OK only closes the dialog.
				editor.putInt("onlyWifi", item);
				editor.commit();
			}
		})
		// Set the action buttons

		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		return builder.create();
	}	

}
