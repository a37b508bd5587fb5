/*
 * Shows a dialog saying the position cannot be determined and offers two ways forward: opening the
 * system location settings, or choosing a town manually in ComuniSelectionActivity. Each button
 * logs a GAnalytics event and starts its activity. The builder and the dialog are both set
 * non-cancelable, touches outside are ignored, and a key listener consumes every key, which leaves
 * the two buttons as the intended ways out.
 */
package com.galtarel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.galtarel.android.activities.ComuniSelectionActivity;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.GAnalytics;

public class LocationDisabledDialog extends DialogFragment {
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Non è possibile determinare la tua posizione")
               .setMessage( "Per poter usare FlyerApp è necessario che "
            		   		+"tu ci fornisca la tua posizione in modo da poter "
            		   		+"selezionare i volantini che ti interessano nelle "
            		   		+"tue vicinanze"
            		   		+"\n\nPuoi scegliere se attivare i servizi di "
            		   		+"geolocalizzazione o selezionare la tua città "
            		   		+"manualmente ")
               .setNegativeButton("Attiva servizi", new DialogInterface.OnClickListener() {
                   // Opens the system screen for location sources and then logs the click.
                   public void onClick(DialogInterface dialog, int id) {
            		   Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
            		   getActivity().startActivity(myIntent);
            		   
            		   GAnalytics.trackEvent(getActivity(), "LocationDisabledDialog", 
                  				 "ClickOnEnableLocationService");
                   }
               })
               .setPositiveButton("Posizione manuale", new DialogInterface.OnClickListener() {
            	   // Logs the click first, then starts the manual selection screen through the
            	   // fragment.
            	   public void onClick(DialogInterface dialog, int id) {
            		   GAnalytics.trackEvent(getActivity(), "LocationDisabledDialog", 
           				 "ClickManualPosition");
            		   startActivity(new Intent(getActivity(), ComuniSelectionActivity.class));
            	   }
            	   
               })
           	   .setCancelable(false);

        Dialog d = builder.create();
        
        // A touch outside the dialog does not dismiss it.
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        // Swallow all keys so the back button cannot dismiss the dialog
        d.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back only adds a debug log line. Because true is returned for every key code,
                // other keys such as volume are consumed too.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	DebugUtility.showLog("BACCCKKKK");
                }
                return true;
            }
        });
        
        return d;
    }
}
