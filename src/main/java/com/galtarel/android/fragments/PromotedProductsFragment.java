/*
 * Shows promoted products in a staggered grid, fetching them once in the background and reusing
 * them on later starts. onCreate captures the activity, onCreateView builds the adapter over the
 * data list, and each onStart calls loadProductsIfNeeded, which starts GetPromotedProductsTask
 * only while data is empty. The task gathers products off the UI thread in its own list, then
 * hides the progress container and fills data on the UI thread. onResume asks the adapter to
 * redraw from whatever data holds.
 */
package com.galtarel.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.etsy.android.grid.StaggeredGridView;
import com.ginocapasso.galtarel.R;
import com.galtarel.android.adapters.PromotedProductsAdapter;
import com.galtarel.android.api.ProductsApi;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.Hockeyapp;
import com.galtarel.android.wrappers.FeaturedListWrapper;
import com.galtarel.android.wrappers.ProductWrapper;
import com.galtarel.android.wrappers.ProductsContainerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

public class PromotedProductsFragment extends Fragment {

	/**
	 * Built in onCreateView over data, so every change to data must be followed by
	 * notifyDataSetChanged on this adapter.
	 */
	PromotedProductsAdapter adapter;
	
	private FeaturedListWrapper mFeatured;
	/**
	 * Products the grid shows; written only on the UI thread, and its emptiness decides whether a
	 * fetch is started.
	 */
	private List<ProductWrapper> data = new ArrayList<ProductWrapper>();

	private Context mContext;
	private StaggeredGridView mListView;
	private ProgressBar mProgressBar;
	private View mView;
	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.promoted_fragment, container, false);
		
		mListView = (StaggeredGridView) mView.findViewById(R.id.grid_view);
		
		// Kept for the background task, which cannot call fragment methods safely off the UI
		// thread.
		mContext = getActivity();

		// Show products in ListView
		adapter = new PromotedProductsAdapter(mActivity, R.layout.promoted_product_row, data, null);
		
		mListView.setAdapter(adapter);
		
		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the adapter built there receives this activity
		// rather than null.
		mActivity = getActivity();
	}

	private void setupListView() {
		mProgressBar = new ProgressBar(getActivity());
		mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mProgressBar.setIndeterminate(true);
		mListView.setEmptyView(mProgressBar);
	}


	public void loadProductsIfNeeded(){
		// Runs on every onStart; a fetch that returned nothing leaves data empty, so the next
		// start tries again.
		if(data.size() == 0){
			DebugUtility.showLog("PromotedProductsFragment need to show products");
			new GetPromotedProductsTask().execute();
		}
	}
	
	
	// API CALLS
	private class GetPromotedProductsTask extends
			AsyncTask<Void, Void, Void> {

		// Filled off the UI thread. onPostExecute moves it into data.
		List<ProductWrapper> loaded = new ArrayList<ProductWrapper>();

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected Void doInBackground(Void... urls) {
			try {
				
				ProductsApi api = new ProductsApi();
				

				// A null container, a null list or an empty list all leave loaded empty.
				ProductsContainerWrapper products = api.getProducts(mContext);

				if (products != null && products.getProducts() != null
						&& products.getProducts().size() > 0) {
					// Kept aside. onPostExecute appends them to data and notifies the adapter,
					// both on the UI thread.
					loaded.addAll(products.getProducts());
					
				}

			} catch (Exception e) {
				// On failure loaded stays empty; onPostExecute still hides the progress container
				// and redraws the empty grid.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Hidden before the data check, so the spinner goes away whether or not products
			// arrived.
			mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);

			try {
				// A task started by an earlier onStart may have filled data already.
				if (data.size() == 0)
					data.addAll(loaded);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandler.saveException(e,
						null);
				CrashManager.submitStackTraces(
						new WeakReference<Context>(getActivity()),
						new CrashManagerListener() {

							@Override
							public boolean shouldAutoUploadCrashes() {
								return true;
							}
						});
			}

		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		DebugUtility.showLog(getClass() + " onStart");
		GAnalytics.onStart(getActivity(), "PromotedProductsList");
		
		loadProductsIfNeeded();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		DebugUtility.showLog(getClass() + " onStop");
		GAnalytics.onStop(getActivity());
	}

   
    @Override
	public void onResume() {
		super.onResume();
		Hockeyapp.checkForCrashes(getActivity());
		 try {
	            // Guarded because the grid may have no adapter; any failure here is only printed.
	            if (mListView.getAdapter() != null ) {
	                ((PromotedProductsAdapter) mListView.getAdapter()).notifyDataSetChanged();
	            }
	        } catch (Exception e) {e.printStackTrace();}
	}


}
