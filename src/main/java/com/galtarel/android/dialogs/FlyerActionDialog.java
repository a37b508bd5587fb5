/*
 * Builds an AlertDialog of actions for one flyer and runs the chosen one: open it in
 * FlyerViewActivity, download it, add or remove its company from favorites, or share it by email,
 * Facebook or Twitter. Each constructor prepares the menuItems array and then calls createDialog.
 * createDialog rewrites the favorites and download labels, wraps the array in a
 * FlyerActionDialogAdapter and installs a click listener that switches on Actions ids. The
 * share-only constructor passes a null OpenedFrom, which leaves the labels untouched and makes the
 * listener shift positions by three. Facebook sharing runs through facebookLogin and publishStory,
 * which post to the feed asynchronously.
 */
package com.galtarel.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.activities.UserSignupActivity;
import com.galtarel.android.adapters.FlyerActionDialogAdapter;
import com.galtarel.android.asynctasks.FavoritesTask;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.FlyerDownloadManager;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.UserWrapper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FlyerActionDialog {

	/**
	 * Records which screen opened the dialog. Its id is sent to FlyerViewActivity as
	 * campaign_source, and the constant decides whether the favorites action adds or removes.
	 */
	public enum OpenedFrom {
		CATEGORIES(0),
		FAVORITES(1),
		FEATURED(2),
		PROMOTED(3);

		private int openedFromId;

        OpenedFrom(int openedFromId) {
            this.openedFromId = openedFromId;
        }

        public int getOpenedFromId() {
            return openedFromId;
        }

        /**
         * Scans every constant and returns the last one whose id equals i, or null when none does.
         * For example, 3 gives PROMOTED and 7 gives null.
         */
        public static OpenedFrom toOpenedFrom(int i) {
            OpenedFrom match = null;
            for (OpenedFrom candidate : OpenedFrom.values())
            {
                if (candidate.getOpenedFromId() == i)
                    match = candidate;
            }
            return match;
        }
	}

	/**
	 * Action ids equal the positions in the full menuItems array, so a clicked position converts
	 * directly through toAction.
	 */
	public enum Actions {
		SFOGLIA(0),
		DOWNLOAD(1),
		FAVORITES(2),
		EMAIL(3),
		FACEBOOK(4),
		TWITTER(5);

		private int actionID;

        Actions(int actionID) {
            this.actionID = actionID;
        }

        public int getActionID() {
            return actionID;
        }

        public static Actions toAction(int i) {
            Actions match = null;
            for (Actions candidate : Actions.values())
            {
                if (candidate.getActionID() == i)
                    match = candidate;
            }
            return match;
        }
	}

	/**
	 * Indexed by Actions id. Slot 2 stays empty until createDialog writes the favorites label, and
	 * slot 1 may get the flyer size appended. Each instance has its own array, so these edits stay
	 * within one dialog.
	 */
	String[] menuItems = {
			"Sfoglia online",
			"Scarica",
			"",
			"Invia via email",
			"Condividi su Facebook",
			"Condividi su Twitter",
	};
	FlyerWrapper mFlyer;
	Activity mActivity;
	AlertDialog mAlertDialog = null;
	/**
	 * Page to open in the viewer. It is null unless the gotopage constructor set it, and it is
	 * passed on as the goto_page extra.
	 */
	private Integer mGoToPage = null;
	
    /**
     * Facebook permission that publishStory checks for before posting to the feed.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * Set to true when publishStory has to ask for publish permissions instead of posting.
     */
    private boolean pendingPublishReauthorization = false;
	
	public FlyerActionDialog(Activity activity, FlyerWrapper flyer, OpenedFrom openedFrom){
		createDialog(activity, flyer, null, openedFrom);
	}

	public FlyerActionDialog(Activity activity, FlyerWrapper flyer, OpenedFrom openedFrom, int gotopage){
		mGoToPage = gotopage;
		createDialog(activity, flyer, null, openedFrom);
	}
	
	public FlyerActionDialog(Activity activity, FlyerWrapper flyer, String featured_ext_id, OpenedFrom openedFrom){
		createDialog(activity, flyer, featured_ext_id, openedFrom);
	}
	
	/**
	 * Keeps only the email, Facebook and Twitter labels (old indices 3 to 5), so position 0 of
	 * this list is EMAIL. The justShare argument is not read; the null OpenedFrom passed on is
	 * what marks share-only mode.
	 */
	public FlyerActionDialog(Activity activity, FlyerWrapper flyer, boolean justShare){
		String[] tmp = {
				menuItems[3],
				menuItems[4],
				menuItems[5] 
		};
		menuItems = tmp;
		
		createDialog(activity, flyer, null, null);
	}
	
	private void createDialog(final Activity activity, FlyerWrapper flyer, 
			final String featured_ext_id, final OpenedFrom openedFrom){
		mActivity = activity;
		mFlyer = flyer;
		
		// Runs only with a non-null openedFrom, so the share-only array, where index 2 is the
		// Twitter label, is not overwritten. The add or remove wording matches the branch taken in
		// the FAVORITES case.
		if(openedFrom != null){
			if (openedFrom == OpenedFrom.CATEGORIES || 
					openedFrom == OpenedFrom.FEATURED ||
					openedFrom == OpenedFrom.PROMOTED) {
				menuItems[2] = "Aggiungi <b>"+mFlyer.getCompany().getName()+"</b> ai preferiti";
			} else if (openedFrom == OpenedFrom.FAVORITES) {
				menuItems[2] = "Rimuovi <b>"+mFlyer.getCompany().getName()+"</b> dai preferiti";
			}
		}

		// Appends the size to the download label. For example, a size of 2 turns the label into
		// the download text followed by " (2)".
		if(openedFrom != null){
			if(flyer.getSize()!=null)
				menuItems[1] += " ("+flyer.getSize()+")";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    // justShare is true exactly when openedFrom is null, and the adapter receives it.
	    boolean justShare = false;

	    if(openedFrom == null)
	    	justShare = true;
	    
	    FlyerActionDialogAdapter adapter = 
	    		new FlyerActionDialogAdapter(Arrays.asList(menuItems), 
	    									 mActivity, justShare);  
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	    	
	    	public void onClick(DialogInterface dialog, int which) {
	    		
	    		// Share-only menu starts at the EMAIL action
	    		if(openedFrom == null){
	    			// In share-only mode, position 1 becomes 4, which toAction maps to FACEBOOK.
	    			which = which + 3;
	    		}
	    		
	    		switch(Actions.toAction(which)){
	    		// Reached only from the full menu, so openedFrom is non-null for the
	    		// getOpenedFromId call below.
	    		case SFOGLIA:
	    			Intent intent = new Intent(mActivity, FlyerViewActivity.class);
					
					Uri.Builder b = Uri.parse(mFlyer.getView_url()).buildUpon();
					if(mGoToPage != null)
						b.appendQueryParameter("page", mGoToPage.toString());
					intent.putExtra("goto_page", mGoToPage);
					// The flyer travels as Gson JSON text, so the receiving activity has to parse
					// it back into a FlyerWrapper.
					intent.putExtra("flyer", new Gson().toJson(mFlyer));
					
					intent.putExtra("campaign_source", openedFrom.getOpenedFromId());
					intent.putExtra("campaign_ext_id", featured_ext_id);
					
					// The campaign extras are added only when the flyer has a campaign URL.
					if(mFlyer.getCampaign_url() != null){
						intent.putExtra("campaign_url", mFlyer.getCampaign_url());
						intent.putExtra("flyer_ext_id", mFlyer.getExt_id());
					}
					
					mActivity.startActivity(intent);

					GAnalytics.trackOnlineFlyerOpening(mActivity, mFlyer.getExt_id());
					
					// Featured and promoted openings are also tracked with featured_ext_id, which
					// is null unless the featured constructor supplied it.
					if(openedFrom == OpenedFrom.FEATURED)
						GAnalytics.trackFeaturedFlyerSfoglia(mActivity, featured_ext_id);
					else if(openedFrom == OpenedFrom.PROMOTED)
						GAnalytics.trackPromotedFlyerSfoglia(mActivity, featured_ext_id);
	    			break;
	    		case DOWNLOAD:
	    			try{
	    				FlyerDownloadManager fdm = new FlyerDownloadManager();
	    				
	    				// When isDownloadManagerAvailable returns false, nothing is downloaded and
	    				// nothing is tracked.
	    				if(fdm.isDownloadManagerAvailable(mActivity)){
	    					fdm.startDownload(mActivity, mFlyer);

	    					GAnalytics.trackFlyerDownload(mActivity, mFlyer.getExt_id());
	    					if(openedFrom == OpenedFrom.FEATURED)
	    						GAnalytics.trackFeaturedFlyerDownload(mActivity, featured_ext_id);
	    					else if(openedFrom == OpenedFrom.PROMOTED)
	    						GAnalytics.trackPromotedFlyerDownload(mActivity, featured_ext_id);

	    				}
	    			} catch(Exception e){
	    				e.printStackTrace();
	    				// Any exception is printed, and stored stack traces are submitted through
	    				// CrashManager with shouldAutoUploadCrashes returning true.
	    				CrashManager.submitStackTraces(new WeakReference<android.content.Context>(mActivity), new CrashManagerListener() {
	    					@Override
	    					public boolean shouldAutoUploadCrashes() {
	    						return true;
	    					}
	    				});
	    			}
	    		
		    		break;
	    		case FAVORITES:
	    			try{
		    			// The logged-in user is stored as Gson JSON under logged_user. If that
		    			// value parses to null, the user is sent to UserSignupActivity and
		    			// favorites are not touched.
		    			String data = SharedPrefManager.getString(mActivity, 
		        				"logged_user");
		        		
		        		
		        		Gson gson = new Gson();
		        		
		        		UserWrapper user = gson.fromJson(data, UserWrapper.class);
		    			
		    			if(user != null){
		    				// Add versus remove follows openedFrom the same way the label was
		    				// built. FavoritesTask runs asynchronously and receives the mode
		    				// string as its argument.
		    				if(openedFrom == OpenedFrom.CATEGORIES || openedFrom == OpenedFrom.FEATURED
		    						|| openedFrom == OpenedFrom.PROMOTED){
		    					FavoritesTask addFavoriteAsyncTask = 
		            					new FavoritesTask(mFlyer, mActivity);
		        				addFavoriteAsyncTask.execute("add");
		        			} else if(openedFrom == OpenedFrom.FAVORITES){
		        				FavoritesTask removeFavoriteAsyncTask = 
		            					new FavoritesTask(mFlyer, mActivity);
		        				removeFavoriteAsyncTask.execute("remove");
		        			}
		    			} else {
		    				mActivity.startActivity(new Intent(mActivity, UserSignupActivity.class));
		    			}
		        		
	    			} catch(Exception e){
	    				e.printStackTrace();
	    				// Unlike the download case, the exception is also saved through
	    				// ExceptionHandler before the stored traces are submitted.
	    				ExceptionHandler.saveException(e, null);
		    			CrashManager.submitStackTraces(new WeakReference<android.content.Context>(mActivity), new CrashManagerListener() {
		    				@Override
		    				public boolean shouldAutoUploadCrashes() {
		    					return true;
		    				}
		    			});
	    			}
	    			break;
	    		case EMAIL:
	    			// The option acts only when a static URL exists, but the mail body carries the
	    			// share URL. With no static URL, the click does nothing.
	    			if(mFlyer.getStatic_url() != null){
	    				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	    						"mailto","info@flyerapp.example", null));
	    				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FlyerApp - " + mFlyer.getName());
	    				emailIntent.putExtra(Intent.EXTRA_TEXT, mFlyer.getShare_url());
	    				activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));

	    				GAnalytics.trackFlyerSent(mActivity, mFlyer.getExt_id());
	    			}
	    			break;
	    		case FACEBOOK:
	    			try {
		    			// A non-null session that is not opened goes straight to publishStory.
		    			// Every other case, including no active session, runs facebookLogin first.
		    			// Exceptions are printed, and the share is tracked either way.
		    			if(Session.getActiveSession() != null && 
		    					!Session.getActiveSession().isOpened()) {
		    				publishStory();
		    			}
		    			else {
		    				facebookLogin();
		    			}
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}

	    			GAnalytics.trackFlyerFacebookShare(mActivity, mFlyer.getExt_id());
    				break;
	    		case TWITTER:
	    			twitterShare();
	    			
	    			GAnalytics.trackFlyerTwitterShare(mActivity, mFlyer.getExt_id());
	    			break;
	    		default:
	    			break;
	    		}
	        }
	    });
	    // The dialog is built once here, so show always finds mAlertDialog set after any
	    // constructor.
	    mAlertDialog = builder.create();
	}
	
	public void show(){
		mAlertDialog.show();
	}
	
	@SuppressWarnings("deprecation")
	private void twitterShare(){
		// The share URL becomes the url parameter of Twitter's web intent. ACTION_VIEW then lets
		// the system pick the app that opens it.
		String tweetUrl = "https://twitter.com/intent/tweet?text=@FlyerApp&url="+mFlyer.getShare_url();
		Uri uri = Uri.parse(tweetUrl);
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	private void facebookLogin() throws Exception {
		// The true argument allows the login UI to appear. Once the session reports opened, a /me
		// request fetches the user, and only a non-null user leads to publishStory. Every state
		// change logs its exception, which may be null.
		Session.openActiveSession(mActivity, true, new Session.StatusCallback() {
	  		// callback when session changes state
	  		@Override
	  		public void call(Session session, SessionState state, Exception exception) {
	  			if (session.isOpened()) {
	  				// make request to the /me API
	  				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
	  					// callback after Graph API response with user object
	  					@Override
	  					public void onCompleted(GraphUser user, Response response) {
	  						if (user != null) {
	  							DebugUtility.showLog("USER LOGGED "+user);

	  					        try {
									publishStory();
								} catch (Exception e) {
									e.printStackTrace();
								}
	  						}
	  						DebugUtility.showLog("RESPONSE "+response);
	  					}
	  				});
	  			}
	  			DebugUtility.showLog("EXCEPTION "+exception);
	  		}
	  	});
	}
	
	/**
	 * Does nothing without an active session. Without publish_actions, it sets
	 * pendingPublishReauthorization, requests the permission and returns without posting.
	 */
	private void publishStory() throws Exception {
	    Session session = Session.getActiveSession();

	    if (session != null){
	    	// Check for publish permissions    

	    	List<String> permissions = session.getPermissions();

	    	if (!isSubsetOf(PERMISSIONS, permissions)) {
	    		pendingPublishReauthorization = true;
	    		Session.NewPermissionsRequest newPermissionsRequest = new Session
	    				.NewPermissionsRequest(mActivity, PERMISSIONS);
	    		session.requestNewPublishPermissions(newPermissionsRequest);
	    		return;
	    	}

	        // The post shows the flyer name, the company name as caption, a fixed description, the
	        // share URL as link and the preview image as picture.
	        Bundle postParams = new Bundle();
	        postParams.putString("name", mFlyer.getName());
	        postParams.putString("caption", mFlyer.getCompany().getName());
	        postParams.putString("description", "FlyerApp - il risparmio comincia da qui");
	        postParams.putString("link", mFlyer.getShare_url());
	        postParams.putString("picture", mFlyer.getPreview_image());

	        Request.Callback callback= new Request.Callback() {
	            public void onCompleted(Response response) {
	            	
					// An error shows its message in a short toast. Otherwise the id field of the
					// returned object confirms the post and a long toast appears. A missing id
					// throws JSONException, which is only logged.
					if(response.getError()!=null) {
			           FacebookRequestError error = response.getError();
				       if (error != null) {
					            Toast.makeText(mActivity.getApplicationContext(),
					                error.getErrorMessage(),
					                Toast.LENGTH_SHORT).show();
			            }
		       		} 
					else {
						JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
						try {
							String postId = innerJSONObject.getString("id");
							DebugUtility.showLog("Post shared " + postId);
							if (postId != null) {
								Toast.makeText(mActivity.getApplicationContext(),
										"Volantino condiviso!", 
										Toast.LENGTH_LONG).show();
			            	}
			            } catch (JSONException e) {
			            	Log.i("DEBUG", "JSON error " + e.getMessage());				            }
		       		}
	           }
	        };

	        
	        // The POST to me/feed runs on a RequestAsyncTask, so the callback fires after
	        // publishStory has returned.
	        Request request = new Request(session, "me/feed", postParams, 
	                              HttpMethod.POST, callback);

	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
	    }
	}

    /**
     * Returns true when every element of subset is in superset, so an empty subset always gives
     * true. For example, [publish_actions] checked against [email] gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
    	for (String string : subset) {
    		if (!superset.contains(string)) {
    			return false;
    		}
    	}
    	return true;
    }
}
