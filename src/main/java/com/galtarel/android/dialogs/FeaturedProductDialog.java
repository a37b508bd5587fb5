/*
 * Displays a non-cancelable popup for a single featured product and remembers which featured
 * products were already shown. The product comes as JSON under the "featured" argument and is
 * parsed in onCreate. fillPopup writes it into the view that onCreateDialog inflates into mView.
 * The open action sends the user either to the product's flyer or to its external web page, then
 * logs analytics and dismisses. hasAlreadyShow and addShownCampaign keep a JSON id list in shared
 * preferences, under a key separate from the one the flyer campaign popup uses.
 */
package com.galtarel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtarel.android.activities.ExternalWebView;
import com.galtarel.android.activities.FlyerViewActivity;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.GAnalyticsInternal;
import com.galtarel.android.utils.SharedPrefManager;
import com.galtarel.android.wrappers.FeaturedProductWrapper;
import com.galtarel.android.wrappers.ProductWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FeaturedProductDialog extends DialogFragment {

    /**
     * This is null when the "featured" argument is missing, and fillPopup treats that as nothing
     * to show.
     */
    private FeaturedProductWrapper mFeatured;
    /**
     * Inflated popup content, shared between onCreateDialog, fillPopup and the click listeners.
     */
    private View mView;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeatured = new Gson().fromJson(getArguments().getString("featured"), FeaturedProductWrapper.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mView = getActivity().getLayoutInflater().inflate(R.layout.featured_product_popup, null, false);
        builder.setView(mView).setCancelable(false);
        // The fragment passes its own flag to the dialog, so it is cleared too; the close button dismisses.
        setCancelable(false);

        // Needs mView, so it runs only after the inflation above.
        fillPopup(mFeatured);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void fillPopup(FeaturedProductWrapper featured) {
        // Without a product, the layout is shown as inflated, with no listeners and no impressions
        // logged.
        if (featured != null && featured.getFeaturedProduct() != null) {
            ((TextView) mView.findViewById(R.id.featuredTitle)).setText(mFeatured.getFeaturedTitle());
             String url = mFeatured.getFeaturedProduct().getImageUrl();
            ImageLoader.getInstance().displayImage(url, ((ImageView) mView.findViewById(R.id.featuredFlyerImage)));
            ((TextView) mView.findViewById(R.id.featuredCompany)).setText(mFeatured.getFeaturedProduct().getCompany().getName());
            ((TextView) mView.findViewById(R.id.featuredFlyerName)).setText(mFeatured.getFeaturedProduct().getProductName());
            ((TextView) mView.findViewById(R.id.featuredProductPriceDiscount)).setText(mFeatured.getFeaturedProduct().getPriceNew() + "€");
            ((TextView) mView.findViewById(R.id.featured_product_old_price)).setText(mFeatured.getFeaturedProduct().getOldPrice() + "€");
            ((Button) mView.findViewById(R.id.close_popup)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mView.findViewById(R.id.feature_product_open).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        ProductWrapper product=mFeatured.getFeaturedProduct();
                        // A flyer takes precedence over an external URL. When neither is set no
                        // screen opens, yet both open events are still tracked and the popup is
                        // dismissed.
                        if(product.getFlyer()!=null) {
                            Intent intent = new Intent(getActivity(), FlyerViewActivity.class);
                            Uri uri = Uri.parse(product.getFlyer().getView_url());
                            uri.buildUpon();
                            intent.putExtra("flyer", new Gson().toJson(product.getFlyer()));
                            // Tagged as PROMOTED rather than FEATURED, and no campaign ext id is
                            // passed, unlike in the flyer campaign popup.
                            intent.putExtra("campaign_source", FlyerActionDialog.OpenedFrom.PROMOTED.getOpenedFromId());
                            // goto_page is added only when a page is set, so otherwise the flyer
                            // screen receives no such extra.
                            if (product.getFlyerPage() != null)
                                intent.putExtra("goto_page", product.getFlyerPage());
                            getActivity().startActivity(intent);
                            GAnalytics.trackOnlineFlyerOpening(getActivity(),product.getFlyer().getExt_id());
                        }else if(product.getExternalUrl()!=null){
                            Intent intent = new Intent(getActivity(), ExternalWebView.class);
                            intent.putExtra("url",product.getExternalUrl());
                            // This entry point always asks the web view to show its controls.
                            intent.putExtra("show_controls",true);
                            getActivity().startActivity(intent);
                        }
                        GAnalyticsInternal.trackFeaturedProductOpen(getActivity(),mFeatured.getFeaturedProductExtId());
                        GAnalyticsInternal.trackProductOpen(getActivity(),product.getExtId());
                        dismiss();
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }

                }
            });
            // Each fill logs two impressions, one for the product and one for the featured slot.
            GAnalyticsInternal.trackProductImpression(getActivity(),featured.getFeaturedProduct().getExtId());
            GAnalyticsInternal.trackFeaturedProductImpressions(getActivity(),featured.getFeaturedProductExtId());
        }
    }


    public static boolean hasAlreadyShow(Context context, String featuredExtId) {
        Type type = new TypeToken<List<String>>() {
        }.getType();

        // The value is a JSON array of featured product ext ids, kept under its own key so product
        // and campaign ids are tracked apart. A null value means nothing was shown.
        String json = SharedPrefManager.getString(context, "featured_products_popup");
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
        String json = SharedPrefManager.getString(context, "featured_products_popup");
        if (json != null) {
            list = new Gson().fromJson(json, type);

        } else {
            list = new ArrayList<>();
        }

        // Ids are appended without a duplicate check, so the stored list grows with every call,
        // while hasAlreadyShow only tests membership.
        list.add(featuredExtId);
        SharedPrefManager.putString(context, "featured_products_popup", new Gson().toJson(list));
    }


}
