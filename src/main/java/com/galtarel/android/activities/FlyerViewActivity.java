/*
 * Shows one flyer, passed in as Gson JSON under the "flyer" extra, in a WebView, with buttons to
 * close it, open its campaign URL, download it, toggle it as a favorite, share it and list its
 * stores. When the flyer is not ads-free, a MoPub banner and a MoPub interstitial are requested
 * right after the page load starts. The banner is revealed only once both the page has finished
 * loading and a banner has arrived, and whichever event comes second makes it visible through the
 * two shared flags. Toggling a favorite sets RESULT_OK so the caller can refresh, and activity
 * results are forwarded to the share dialog.
 */
package com.galtarel.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.asynctasks.FavoritesTask;
import com.galtarel.android.dialogs.FlyerActionDialog;
import com.galtarel.android.dialogs.FlyerShareDialog;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.FlyerDownloadManager;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.Hockeyapp;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.utils.UserManager;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.UserWrapper;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

public class FlyerViewActivity extends ActionBarActivity implements MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener{

    /**
     * Parsed once in onCreate and read by every click handler, the page callback and the ad
     * keywords, so the "flyer" extra must be present and valid JSON.
     */
    private FlyerWrapper mFlyer;
    private FlyerShareDialog mFlyerShareDialog;
    private MoPubView mMoPubView;
    private MoPubInterstitial mMopubInterstitial;
    /**
     * Stays null unless the "campaign_source" extra was given; on download it picks which extra
     * analytics call, if any, is made.
     */
    private FlyerActionDialog.OpenedFrom campaignSource = null;
    private String campaignExtId = null;

    /**
     * Mirrors the favorite button's icon: set from the "already_favorite" extra and flipped on
     * each logged-in tap.
     */
    private boolean mAlreadyFavorite = false;
    /**
     * Set by onPageFinished; onBannerLoaded reads it to decide whether the banner can be shown
     * yet.
     */
    private boolean mWebViewLoadFinished = false;
    /**
     * Set by onBannerLoaded and cleared by onBannerFailed; onPageFinished reads it to decide
     * whether to show the banner.
     */
    private boolean mMopubHasBanner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flyer_view);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        findViewById(R.id.close_flyer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();

        WebView webView = (WebView) findViewById(R.id.flyer_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // The same raw JSON string is also handed to the share dialog as its own "flyer" argument,
        // so both hold the same flyer data.
        mFlyer = new Gson().fromJson(extras.getString("flyer"), FlyerWrapper.class);
        mFlyerShareDialog = new FlyerShareDialog();
        Bundle extras2 = new Bundle();
        extras2.putString("flyer", extras.getString("flyer"));
        mFlyerShareDialog.setArguments(extras2);


        // -1 is the sentinel for "not opened from a campaign", leaving campaignSource null.
        int campaignSourceId = extras.getInt("campaign_source", -1);

        if (campaignSourceId != -1) //sono stato aperto da una campagna
            campaignSource = FlyerActionDialog.OpenedFrom.toOpenedFrom(campaignSourceId);

        if (extras.containsKey("campaign_ext_id")) {
            campaignExtId = extras.getString("campaign_ext_id");
        }

        // With "goto_page" 3, a view URL without a query gets "?page=3" appended; without the
        // extra the URL is loaded unchanged.
        Uri.Builder uri = Uri.parse(mFlyer.getView_url()).buildUpon();
        if (extras.getInt("goto_page", -1) != -1)
            uri.appendQueryParameter("page", "" + extras.getInt("goto_page", -1));
        webView.loadUrl(uri.toString());

        mAlreadyFavorite = extras.getBoolean("already_favorite", false);
        if (mAlreadyFavorite) {
            ((ImageButton) findViewById(R.id.flyer_favorite)).setImageDrawable(getResources().getDrawable(R.drawable.flyer_favorites_selected));
        }

        //opzioni per andare al campaign_url del volantino
        if (mFlyer.getCampaign_url() != null) {
            // The campaign button is made visible only here, when the flyer has a non-null
            // campaign URL.
            findViewById(R.id.gotocampaignurl).setVisibility(View.VISIBLE);
            findViewById(R.id.gotocampaignurl).setOnClickListener(new View.OnClickListener() {
                public void onClick(View button) {
                    Intent intent = new Intent(FlyerViewActivity.this, ExternalWebView.class);
                    intent.putExtra("url", mFlyer.getCampaign_url());
                    startActivity(intent);
                    GAnalytics.trackExternalCampaingUrlClick(FlyerViewActivity.this, mFlyer.getExt_id());
                }
            });
        }

        //opzioni per scaricare il volantino
        findViewById(R.id.flyer_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    FlyerDownloadManager fdm = new FlyerDownloadManager();
                    // When the download manager is unavailable nothing happens at all: no
                    // download, no analytics and no toast.
                    if (fdm.isDownloadManagerAvailable(FlyerViewActivity.this)) {
                        fdm.startDownload(FlyerViewActivity.this, mFlyer);

                        GAnalytics.trackFlyerDownload(FlyerViewActivity.this, mFlyer.getExt_id());

                        // FEATURED downloads are tracked with campaignExtId, which is null if
                        // "campaign_ext_id" was not passed; PROMOTED downloads use the flyer's own
                        // ext id.
                        if (campaignSource == FlyerActionDialog.OpenedFrom.FEATURED) {
                            GAnalytics.trackFeaturedFlyerDownload(FlyerViewActivity.this, campaignExtId);
                        } else if (campaignSource == FlyerActionDialog.OpenedFrom.PROMOTED) {
                            GAnalytics.trackPromotedFlyerDownload(FlyerViewActivity.this, mFlyer.getExt_id());
                        }

                        Toast.makeText(FlyerViewActivity.this, getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed download is saved and reported by submitting stack traces with
                    // auto-upload on, without prompting the user.
                    ExceptionHandler.saveException(ex, null);
                    CrashManager.submitStackTraces(new WeakReference<>(FlyerViewActivity.this), new CrashManagerListener() {
                        @Override
                        public boolean shouldAutoUploadCrashes() { return true; }
                    });
                }
            }
        });

        //opzioni per salvare il volantino
        findViewById(R.id.flyer_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The logged-in user is read back from the stored "logged_user" JSON; when it
                    // deserializes to null, the tap opens signup instead of touching favorites.
                    UserWrapper user = new Gson().fromJson(SharedPrefManager.getString(FlyerViewActivity.this, "logged_user"), UserWrapper.class);
                    if (user != null) {
                        if (!mAlreadyFavorite) {
                            FavoritesTask favTask = new FavoritesTask(mFlyer, FlyerViewActivity.this);
                            favTask.execute("add");

                            ((ImageButton) findViewById(R.id.flyer_favorite)).setImageDrawable(getResources().getDrawable(R.drawable.flyer_favorites_selected));
                            mAlreadyFavorite = true;
                            // RESULT_OK is set for both add and remove, telling the caller only
                            // that favorites may have changed.
                            setResult(RESULT_OK);
                        } else {
                            ((ImageButton) findViewById(R.id.flyer_favorite)).setImageDrawable(getResources().getDrawable(R.drawable.flyer_favorites));
                            FavoritesTask favTask = new FavoritesTask(mFlyer, FlyerViewActivity.this);
                            favTask.execute("remove");
                            mAlreadyFavorite = false;
                            setResult(RESULT_OK);
                        }
                    } else {
                        startActivity(new Intent(FlyerViewActivity.this, UserSignupActivity.class));
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandler.saveException(e, null);

                    CrashManager.submitStackTraces(new WeakReference<>(FlyerViewActivity.this), new CrashManagerListener() {
                        @Override
                        public boolean shouldAutoUploadCrashes() { return true; }
                    });
                }
            }
        });

        //opzioni per condividere il volantino
        findViewById(R.id.flyer_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The share dialog is built once in onCreate and shown again on each tap.
                mFlyerShareDialog.show(getSupportFragmentManager(), "flyer-share");
            }
        });

        findViewById(R.id.flyer_stores).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(FlyerViewActivity.this, StoresMapActivity.class);
                    // Only the flyer id is passed; StoresMapActivity looks up the stores itself.
                    intent.putExtra("flyer_id", mFlyer.getId());
                    startActivity(intent);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        webView.setBackgroundColor(Color.BLACK);
        // wcc only delegates to the default behaviour; wvc is what reveals the page and the
        // banner.
        webView.setWebChromeClient(wcc);
        webView.setWebViewClient(wvc);


        //AD BANNER
        if(!mFlyer.isAdsFree()) {
            try {
                // Any exception while setting up ads is swallowed, so the flyer still displays
                // without ads.
                requestMopubFooterBanner();
                requestMopubInterstitial();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen; the action bar itself is hidden in onCreate.
        finish();
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so pending HockeyApp crash reports are checked each time the
        // screen comes back.
        Hockeyapp.checkForCrashes(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAnalytics.onStart(this,"FlyerView");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GAnalytics.onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results so that activities started on behalf of the share dialog report back to
        // it.
        mFlyerShareDialog.onActivityResult(requestCode, resultCode, data);
    }

    WebChromeClient wcc = new WebChromeClient() {

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    };

    WebViewClient wvc = new WebViewClient() {

        public void onPageFinished(WebView view, String url) {

            // Swaps the progress container for the WebView once the page is done; for example, if
            // the banner loaded first, it is made visible here.
            findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
            findViewById(R.id.flyer_view).setVisibility(View.VISIBLE);

            if (!mFlyer.isAdsFree() && mMopubHasBanner)
                findViewById(R.id.adview).setVisibility(View.VISIBLE);

            // Set after the visibility change so that a banner arriving later shows itself in
            // onBannerLoaded.
            mWebViewLoadFinished = true;

            super.onPageFinished(view, url);
        };

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors are only logged; the user gets no message from this callback.
            DebugUtility.showLog("ERROR: " + errorCode + " desc" + description + " url " + failingUrl);
        }
    };

    /* *****************************************************************************************
     * MOPUB HANDLING
     */

    private void requestMopubFooterBanner() {
        mMoPubView = (MoPubView) findViewById(R.id.adview);
        // The banner delivers its events back to this activity's BannerAdListener methods.
        mMoPubView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
        mMoPubView.setBannerAdListener(this);

        // getUserLocation returns a map read by "lat" and "lng"; if a key is missing, the unboxing
        // throws, the catch swallows it, and the Location keeps its default 0,0.
        Map<String, Double> loc = new ApiManager().getUserLocation(this);
        Location location = new Location("wifi");
        if (location != null) {
            try {
                location.setLatitude(loc.get("lat"));
                location.setLongitude(loc.get("lng"));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        mMoPubView.setLocation(location);
        // The banner and the interstitial are targeted with the same keywords.
        mMoPubView.setKeywords(generateMopubKeywords());
        mMoPubView.loadAd();
    }

    private void requestMopubInterstitial(){
        // Loaded in parallel with the banner; onInterstitialLoaded shows it as soon as it is
        // ready.
        mMopubInterstitial = new MoPubInterstitial(this, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID");
        mMopubInterstitial.setKeywords(generateMopubKeywords());
        mMopubInterstitial.setInterstitialAdListener(this);
        mMopubInterstitial.load();
    }

    private String generateMopubKeywords() {

        // For company 5, flyer 42 and category 7 this yields
        // "company_id:5,flyer_id:42,category_id:7,ads_free:false", and ",user_id:9" is appended
        // for user 9. ads_free is always false here because ads are only requested for flyers that
        // are not ads-free.
        String keywords = "company_id:"+mFlyer.getCompany().getId() + ","+
                "flyer_id:"+mFlyer.getId()+","+
                "category_id:"+mFlyer.getCategory_id() + "," +
                "ads_free:" + mFlyer.isAdsFree();

        try {
            // If the current-user lookup throws, the keywords are returned without a user_id
            // instead of failing.
            UserWrapper currentUser = UserManager.getCurrentUser(this);
            if (currentUser!=null && currentUser.getId()!=null)
                keywords+=("," + "user_id:" + currentUser.getId());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return keywords;
    }

    /* *****************************************************************************************
     * MOPUB CALLBACKS
     */

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        // The flag is recorded first, so a page that finishes later can still reveal the banner.
        mMopubHasBanner = true;
        if (mWebViewLoadFinished)
            findViewById(R.id.adview).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        // Hides the banner and clears the flag so a later onPageFinished will not show an empty ad
        // view.
        findViewById(R.id.adview).setVisibility(View.GONE);
        mMopubHasBanner = false;
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }

    //INTERSTITIALS
    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

        // The interstitial is shown as soon as it loads, on top of the flyer, without waiting for
        // any user action.
        if(moPubInterstitial.isReady())
            moPubInterstitial.show();
        DebugUtility.showLog("mopub interstitial loaded");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
        DebugUtility.showLog("mopub interstitial failed "+ moPubErrorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {

    }

    @Override
    protected void onDestroy() {
        // Null checks are needed because ads-free flyers never create either ad object.
        if (mMoPubView != null) {
            mMoPubView.destroy();
        }
        if(mMopubInterstitial !=null){
            mMopubInterstitial.destroy();
        }
        super.onDestroy();
    }
}
