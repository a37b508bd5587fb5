/*
 * Shows a three-item share menu for one flyer as a support DialogFragment: email, the Facebook
 * native share dialog, or a Twitter web intent. onCreate rebuilds the flyer from the Gson JSON in
 * the flyer argument and sets up a Facebook UiLifecycleHelper. Each lifecycle callback forwards to
 * that helper, so the pending share call is kept until onActivityResult reports it. The click
 * listener built in onCreateDialog switches directly on the clicked position.
 */
package com.galtarel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.gson.Gson;
import com.galtarel.android.adapters.FlyerShareDialogAdapter;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.wrappers.FlyerWrapper;

import java.util.Arrays;

public class FlyerShareDialog extends DialogFragment {

	/**
	 * Tracks the pending Facebook dialog call across the fragment lifecycle. It is created with a
	 * null session status callback.
	 */
	private UiLifecycleHelper uiHelper;
	private FlyerWrapper mFlyer;
	private Context mContext;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        FlyerShareDialogAdapter adapter = 
	    		new FlyerShareDialogAdapter(Arrays.asList(new String[] {
						"Invia via email",
						"Condividi su Facebook",
						"Condividi su Twitter" 
				}), 
										 getActivity());  
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog, int which) {

	    		// Positions 0 to 2 follow the order of the three labels above.
	    		switch(which){
	    		case 0:
	    			// The option acts only when a static URL exists, while the mail body carries
	    			// the share URL.
	    			if(mFlyer.getStatic_url() != null){
	    				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	    						"mailto","info@flyerapp.example", null));
	    				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FlyerApp - " + mFlyer.getName());
	    				emailIntent.putExtra(Intent.EXTRA_TEXT, mFlyer.getShare_url());
	    				getActivity().startActivity(Intent.createChooser(emailIntent, "Send email..."));

	    				GAnalytics.trackFlyerSent(getActivity(), mFlyer.getExt_id());
	    			}
	    			break;
	    		case 1:
			    	// Presenting the native dialog returns a pending call, which the helper tracks
			    	// so its result can reach onActivityResult. Analytics counts the share when
			    	// the dialog opens, not when it completes.
			    	FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
						.setLink(mFlyer.getShare_url())
						.setPicture(mFlyer.getPreview_image())
			    		.build();
			    	uiHelper.trackPendingDialogCall(shareDialog.present());
			    	
			    	GAnalytics.trackFlyerFacebookShare(getActivity(), mFlyer.getExt_id());
			    	
	    			break;
	    		case 2:
	    			twitterShare();
	    			
	    			GAnalytics.trackFlyerTwitterShare(getActivity(), mFlyer.getExt_id());

	    			break;
	    		default:
	    			break;
	    		}
	        }
	    });
        
        return builder.create();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mContext = getActivity();
    	
    	uiHelper = new UiLifecycleHelper(getActivity(), null);
    	uiHelper.onCreate(savedInstanceState);
    	
    	// Requires arguments holding, under the flyer key, Gson JSON of a FlyerWrapper. Every
    	// click branch reads mFlyer.
    	mFlyer = new Gson().fromJson(getArguments().getString("flyer"), FlyerWrapper.class);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The helper matches the result to the tracked pending call and reports it to this
	    // callback. Errors are only logged.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	    	
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				DebugUtility.showLog(String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				
				DebugUtility.showLog("Success "+data.toString());
			    // The toast, shown with the context captured in onCreate, appears only when
			    // getNativeDialogDidComplete returns false for the result data.
			    boolean didCancel = FacebookDialog.getNativeDialogDidComplete(data);
			    if (!didCancel) {
		    		Toast.makeText(mContext, "Volantino condiviso!", Toast.LENGTH_LONG).show();
			    }
			}
	      });
	}

	@SuppressWarnings("deprecation")
	private void twitterShare(){
		// Same web intent as the menu's Twitter option, started from the host activity.
		String tweetUrl = "https://twitter.com/intent/tweet?text=@FlyerApp&url="+mFlyer.getShare_url();
		Uri uri = Uri.parse(tweetUrl);
		getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
    
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
}
