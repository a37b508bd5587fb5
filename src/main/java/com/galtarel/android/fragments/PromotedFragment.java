/*
 * Shows promoted flyers in a staggered grid. From one fetch, it decides whether the host
 * activity's pager offers a second, products page, then may show a featured product or featured
 * flyer dialog once per campaign. onStart launches GetPromotedFlyersTask when data is empty. Its
 * background step fills the task's fields and mFeaturedProduct and mFeaturedFlyer, and
 * onPostExecute applies them on the UI thread to the pager, the tabs and the shared data list.
 * setGoToProducts must be called before the task finishes for the jump to the products page to
 * happen.
 */
package com.galtarel.android.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.astuetz.PagerSlidingTabStrip;
import com.etsy.android.grid.StaggeredGridView;
import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.galtarel.android.adapters.PromotedAdapter;
import com.galtarel.android.adapters.VetrinaFragmentPagerAdapter;
import com.galtarel.android.api.ApiManager;
import com.galtarel.android.dialogs.FeaturedFlyerDialog;
import com.galtarel.android.dialogs.FeaturedProductDialog;
import com.galtarel.android.utils.DeactivatableViewPager;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.Hockeyapp;
import com.galtarel.android.wrappers.FeaturedListWrapper;
import com.galtarel.android.wrappers.FeaturedProductWrapper;
import com.galtarel.android.wrappers.FlyerWrapper;
import com.galtarel.android.wrappers.PromotedAndFeaturedWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

public class PromotedFragment extends Fragment {

	private StaggeredGridView mListView;
	private View mView;
	private ProgressBar mProgressBar;
	/**
	 * Captured in onCreate. onCreateView hands it to the adapter and the dialog helpers use it
	 * later, so it doesn't depend on getActivity at those times.
	 */
	private Activity mActivity;

	/**
	 * Read only when the products page is added, so that the pager moves straight to it.
	 */
	private boolean mGoToProducts;

	private FeaturedProductWrapper mFeaturedProduct;
	private FeaturedListWrapper mFeaturedFlyer;

	PromotedAdapter adapter;
	/**
	 * The adapter is built on this list and it is never reassigned. Results are copied into it in
	 * place.
	 */
	private List<FlyerWrapper> data = new ArrayList<FlyerWrapper>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.promoted_fragment, container, false);
		mListView = (StaggeredGridView) mView.findViewById(R.id.grid_view);
		adapter = new PromotedAdapter(mActivity, R.layout.promoted_row, data, null);
		mListView.setAdapter(adapter);
		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@SuppressWarnings("deprecation")
	private void setupListView() {
		mProgressBar = new ProgressBar(getActivity());
		mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mProgressBar.setIndeterminate(true);
		mListView.setEmptyView(mProgressBar);
	}

	@Override
	public void onStart() {
		super.onStart();
		DebugUtility.showLog(getClass() + " onStart"); //$NON-NLS-1$
		GAnalytics.onStart(getActivity(), "PromotedList"); //$NON-NLS-1$
		// An empty list means the first start or a fetch that brought nothing, and both fetch
		// again. A filled list is kept across stop and start.
		if (data.size() == 0) {
			new GetPromotedFlyersTask().execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		DebugUtility.showLog(getClass() + " onStop"); //$NON-NLS-1$
		GAnalytics.onStop(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugUtility.showLog(getClass() + " onResume"); //$NON-NLS-1$
		Hockeyapp.checkForCrashes(getActivity());
		try {
			// Refreshes the grid on each resume. Any exception from this is only printed.
			if (mListView.getAdapter() != null) {
				((PromotedAdapter) mListView.getAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class GetPromotedFlyersTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set only when the products wrapper exists and reports more than zero products.
		 */
		boolean hasFeaturedProducts = false;
		// The promoted flyers, taken off the UI thread. onPostExecute puts them in data.
		List<FlyerWrapper> promoted = null;

		@Override
		protected Void doInBackground(Void... urls) {
			try {
				ApiManager am = new ApiManager();
				// Runs on a worker thread. Any exception leaves every field as it was, so
				// onPostExecute then hides the tabs and keeps the old data.
				PromotedAndFeaturedWrapper promotedAndFeatured = am.getPromotedFlyers(getActivity());

				// These fragment fields are written here and read in onPostExecute, which
				// AsyncTask runs after this method returns.
				if (promotedAndFeatured.getFeatured() != null)
					mFeaturedFlyer = promotedAndFeatured.getFeatured();
				if (promotedAndFeatured.getProducts() != null && promotedAndFeatured.getProducts().getProductsCount() > 0) {
					mFeaturedProduct = promotedAndFeatured.getProducts();
					hasFeaturedProducts = true;
				}
				if (promotedAndFeatured.getPromoted() != null) {
					promoted = promotedAndFeatured.getPromoted();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// The spinner is hidden first, so it disappears even when the steps below throw.
			mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
			try {
				if (hasFeaturedProducts) {
					DeactivatableViewPager vp = (DeactivatableViewPager) getActivity().findViewById(R.id.viewPager);
					vp.setSwipingEnabled(true);
					// Sets the pager adapter's static count to 2, then notifies the pager and the
					// tab strip so they refresh with it and the tabs become visible.
					VetrinaFragmentPagerAdapter.count = 2;
					vp.getAdapter().notifyDataSetChanged();
					PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
					tabs.notifyDataSetChanged();
					tabs.setVisibility(View.VISIBLE);
					if (mGoToProducts) {
						// Page index 1 is the second page, so it opens only when
						// setGoToProducts(true) was called.
						vp.setCurrentItem(1);
					}
				} else {
					// A failure here is only printed, so the flyer list below is still updated.
					try {
						DeactivatableViewPager vp = (DeactivatableViewPager) getActivity().findViewById(R.id.viewPager);
						vp.setSwipingEnabled(false);
						PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);
						tabs.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (promoted != null) {
					data.clear();
					data.addAll(promoted);
				}
				adapter.notifyDataSetChanged();

				// At most one dialog per fetch: the flyer dialog is tried only when no product
				// dialog was shown.
				boolean hasShownFeaturedProduct = checkFeaturedProductPresence();
				if (!hasShownFeaturedProduct) {
					checkFeaturedFlyerPresence();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Errors are saved and then sent through HockeyApp's crash manager.
				// shouldAutoUploadCrashes returning true sends them without asking the user.
				ExceptionHandler.saveException(e, null);
				CrashManager.submitStackTraces(new WeakReference<>(getActivity()), new CrashManagerListener() {
					@Override
					public boolean shouldAutoUploadCrashes() {
						return true;
					}
				});
			}
		}

	}

	/**
	 * The first flyer's ext_id is the campaign key. The dialog shows only if that key has not been
	 * recorded before, and the key is recorded right after, so each campaign shows once. The whole
	 * wrapper goes to the dialog as JSON under "featured".
	 */
	private void checkFeaturedFlyerPresence() {
		if (mFeaturedFlyer != null && mFeaturedFlyer.getList() != null && mFeaturedFlyer.getList().size() > 0) {
			if (!FeaturedFlyerDialog.hasAlreadyShow(mActivity, mFeaturedFlyer.getList().get(0).getExt_id())) {
				FeaturedFlyerDialog ffd = new FeaturedFlyerDialog();
				Bundle b = new Bundle();
				b.putString("featured", new Gson().toJson(mFeaturedFlyer));
				ffd.setArguments(b);
				ffd.show(((ActionBarActivity) mActivity).getSupportFragmentManager(), "featuredFlyer");
				FeaturedFlyerDialog.addShownCampaign(mActivity, mFeaturedFlyer.getList().get(0).getExt_id());
			}
		}
	}

	/**
	 * Works like the flyer check, keyed by the featured product's ext id. Returns true only when a
	 * dialog was shown on this call, so an already-seen product lets the flyer dialog have its
	 * turn.
	 */
	private boolean checkFeaturedProductPresence() {
		boolean show = false;
		if (mFeaturedProduct != null && mFeaturedProduct.getFeaturedProduct() != null) {
			if (!FeaturedProductDialog.hasAlreadyShow(mActivity, mFeaturedProduct.getFeaturedProductExtId())) {
				FeaturedProductDialog fpd = new FeaturedProductDialog();
				Bundle b = new Bundle();
				b.putString("featured", new Gson().toJson(mFeaturedProduct));
				fpd.setArguments(b);
				fpd.show(((ActionBarActivity) mActivity).getSupportFragmentManager(), "featuredProduct");
				FeaturedProductDialog.addShownCampaign(mActivity, mFeaturedProduct.getFeaturedProductExtId());
				show = true;
			}
		}
		return show;
	}

	public void setGoToProducts(boolean goToProducts) {
		mGoToProducts = goToProducts;
	}

}
