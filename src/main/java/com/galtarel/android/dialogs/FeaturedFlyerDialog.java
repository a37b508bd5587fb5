/*
 * Displays a non-cancelable popup for the first flyer of a featured campaign and records which
 * campaigns were already shown. The campaign arrives as JSON under the "featured" argument and is
 * parsed in onCreate. fillPopup renders it once onCreateDialog has inflated the view that both
 * share through mView. Tapping the browse view opens the flyer screen, logs analytics and
 * dismisses. The static pair hasAlreadyShow and addShownCampaign read and rewrite a JSON list of
 * campaign ext ids in shared preferences, which callers can check before showing the popup.
 */
package com.galtarel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.wrappers.FeaturedListWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FeaturedFlyerDialog extends DialogFragment {

    /**
     * Parsed from the arguments in onCreate, which runs before onCreateDialog. Gson returns null
     * for a null string, so a missing "featured" argument leaves this null.
     */
    private FeaturedListWrapper mFeatured;
    /**
     * Set in onCreateDialog and read by fillPopup and by the click listeners it installs.
     */
    private View mView;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeatured = new Gson().fromJson(getArguments().getString("featured"), FeaturedListWrapper.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mView = getActivity().getLayoutInflater().inflate(R.layout.featured_flyer_popup, null, false);
        builder.setView(mView).setCancelable(false);
        // The fragment passes its own flag to the dialog, so it is cleared too; the close button dismisses.
        setCancelable(false);

        // Must run after mView is inflated, because every view lookup in fillPopup goes through
        // it.
        fillPopup(mFeatured);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void fillPopup(FeaturedListWrapper featured) {
        // Only the first list entry is rendered. With a null or empty list the views keep their
        // layout defaults, and no listeners are attached and no impressions are logged.
        if (featured != null && featured.getList() != null && featured.getList().size() > 0) {
            ((TextView) mView.findViewById(R.id.featuredTitle)).setText(mFeatured.getTitle());
            String url = null;
            // The large preview image is preferred. When it is null the regular preview URL is
            // used, even if that is null as well.
            if (mFeatured.getList().get(0).getFlyer().getPreviewImageLarge() != null) {
                url = mFeatured.getList().get(0).getFlyer().getPreviewImageLarge();
            } else {
                url = mFeatured.getList().get(0).getFlyer().getPreview_image();
            }
            ImageLoader.getInstance().displayImage(url, ((ImageView) mView.findViewById(R.id.featuredFlyerImage)));
            ((TextView) mView.findViewById(R.id.featuredCompany)).setText(mFeatured.getList().get(0).getFlyer().getCompany().getName());
            ((TextView) mView.findViewById(R.id.featuredFlyerName)).setText(mFeatured.getList().get(0).getFlyer().getName());
            ((Button) mView.findViewById(R.id.close_popup)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mView.findViewById(R.id.featured_flyer_sfoglia).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The flyer travels as JSON, together with the campaign's ext id and the
                        // FEATURED source id.
                        Intent intent = new Intent(getActivity(), FlyerViewActivity.class);
                        intent.putExtra("flyer", new Gson().toJson(mFeatured.getList().get(0).getFlyer()));
                        intent.putExtra("campaign_ext_id", mFeatured.getList().get(0).getExt_id());
                        intent.putExtra("campaign_source", FlyerActionDialog.OpenedFrom.FEATURED.getOpenedFromId());
                        getActivity().startActivity(intent);
                        GAnalytics.trackOnlineFlyerOpening(getActivity(), mFeatured.getList().get(0).getFlyer().getExt_id());
                        GAnalytics.trackFeaturedFlyerSfoglia(getActivity(), mFeatured.getList().get(0).getExt_id());

                        dismiss();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }
            });
            // Each fill logs three events: the popup, the campaign impression and the flyer
            // impression.
            GAnalytics.trackFeaturedFlyerPopup(getActivity(), mFeatured.getList().get(0).getExt_id());
            GAnalytics.trackFeaturedImpression(getActivity(),mFeatured.getList().get(0).getExt_id());
            GAnalytics.trackFlyerImpression(getActivity(),mFeatured.getList().get(0).getFlyer().getExt_id());
        }
    }

    public static boolean hasAlreadyShow(Context context, String featuredExtId) {
        Type type = new TypeToken<List<String>>() {
        }.getType();

        // The stored value is a JSON array of campaign ext ids. A null value counts as nothing
        // shown yet.
        String json = SharedPrefManager.getString(context, "featured_campaigns");
        if (json != null) {
            List<String> featured = new Gson().fromJson(json, type);
            return featured.contains(featuredExtId);
        }
        return false;
    }

    public static void addShownCampaign(Context context, String featuredExtId) {
        Type type = new TypeToken<List<String>>() {
        }.getType();
        List<String> list;
        String json = SharedPrefManager.getString(context, "featured_campaigns");
        if (json != null) {
            list = new Gson().fromJson(json, type);

        } else {
            list = new ArrayList<>();
        }

        // Ids are appended without a duplicate check, and a repeat does not change what
        // hasAlreadyShow returns. The whole list is read, extended and written back on each call.
        list.add(featuredExtId);
        SharedPrefManager.putString(context, "featured_campaigns", new Gson().toJson(list));
    }
}
