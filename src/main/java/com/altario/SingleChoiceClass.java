/*
 * A dialog that lists three update frequencies as single choices. Each tap commits the chosen
 * position at once under "currentUpdateTime", and OK only closes the dialog. MainActivity.exitApp
 * reads that position as an index and maps 0, 1 and 2 to 0, 60 and 480 minutes for the service
 * alarm.
 */
package com.altario;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

@SuppressLint("NewApi")
public class SingleChoiceClass extends DialogFragment{

	SharedPreferences preferences;
	
	// Android rebuilds the dialog, when the screen turns, with this constructor.
	public SingleChoiceClass() {}

	public SingleChoiceClass(SharedPreferences localPreferences) 
	{
		preferences = localPreferences;
	}
				
	final CharSequence[] mTimes = {"never", "every hour", "3 times a day"};
	String selection = "";

	@SuppressLint("NewApi") @Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Used when the dialog was rebuilt through the no-argument constructor and preferences is
		// still null.
		if (preferences == null) preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		// If nothing is stored yet, position 1, "every hour", is preselected.
		int currentUpdateTime = preferences.getInt("currentUpdateTime", 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Set the dialog title
		builder.setTitle("How often should your readinglist be updated (for offline reading) ?")
		.setSingleChoiceItems(mTimes, currentUpdateTime, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				editor.putInt("currentUpdateTime", item);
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
