/*
 * Counts calls to show in a private preferences file and, on the tenth call, asks the user whether
 * to share an opinion, opening the market intent from Tools if they accept.
 */
package com.brimelia.mcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.brimelia.util.Tools;

public class Feedback {
	
	private static final String PREF_LAUNCH = "pref_launch";
	private static final String PREF_NB_LAUNCH = "pref_counter";
	
	private static final int VALUE_REACHED = 10;
	
	public static void show(final Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_LAUNCH,Context.MODE_PRIVATE);
		int nbLaunch = pref.getInt(PREF_NB_LAUNCH, 0);
		// The counter stops growing once it passes the threshold. Trace: call 10 reads 9 and
		// stores 10, so the dialog shows; call 11 reads 10 and stores 11; later calls read 11,
		// write nothing and show nothing.
		if (nbLaunch <= VALUE_REACHED) {
			++nbLaunch;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREF_NB_LAUNCH,nbLaunch);
			editor.commit();
		}
		Log.i("FEEDBACK","nbLaunch = "+nbLaunch);
		// Equality rather than >= keeps the prompt to a single call.
		if (nbLaunch == VALUE_REACHED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("Vous appréciez l'application, souhaitez vous partager votre avis ?")
				   .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
				           dialog.cancel();
				           ctx.startActivity(Tools.getMarketAppIntent(ctx, Build.MANUFACTURER, ctx.getString(R.string.app_name)));
				       }
				   }).setNegativeButton("Non", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   		dialog.cancel();
					   }
				   });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
