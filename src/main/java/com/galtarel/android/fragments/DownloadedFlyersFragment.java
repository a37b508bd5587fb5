/*
 * Builds the downloaded-flyer list by scanning the files returned by
 * FlyerDownloadManager.getDownloadedFlyers() on a background thread. For each file it reads a JSON
 * file of the same name with "pdf" replaced by "json", and turns it into a FlyerWrapper.
 * onPostExecute then hides the progress container and attaches the adapter, which mView and
 * mListView from onCreateView must already back. A long press stores the row position in
 * mSelectedItem and opens an action mode whose single item hands that row to deleteFlyer.
 * deleteFlyer drops the row from the adapter and deletes both the PDF and its JSON.
 */
package com.galtarel.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtarel.android.adapters.FlyersListAdapter;
import com.galtarel.android.utils.FlyerDownloadManager;
import com.galtarel.android.utils.GAnalytics;
import com.galtarel.android.utils.Hockeyapp;
import com.galtarel.android.wrappers.CompanyWrapper;
import com.galtarel.android.wrappers.FlyerWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the PDFs saved under the public "/galtarel/downloaded" folder. A tap opens one in an
 * external viewer, and a long press offers deleting it through an action mode.
 */
public class DownloadedFlyersFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private ProgressBar mProgressBar;
	private View mView;
	/**
	 * Filled by GetFlyersTask off the UI thread; onItemClick indexes it with the list position, so
	 * it is expected to line up with the adapter's rows.
	 */
	private List<FlyerWrapper> mFlyers;
	private ListView mListView;
	
	private ActionMode mMode = null;
    /**
     * Adapter position of the long-pressed row, or null when no row is waiting to be
     * un-highlighted.
     */
    private Integer mSelectedItem = null;
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so mView and mListView are set when the task's onPostExecute
		// touches them.
		new GetFlyersTask().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.flyers_list, container, false);
		
		mListView = (ListView) mView.findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
        
        return mView; 
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			// view_url holds the bare file name set by GetFlyersTask, so the PDF is resolved
			// inside the public "/galtarel/downloaded" directory.
			File file = new File(Environment.getExternalStoragePublicDirectory("/galtarel/downloaded"),mFlyers.get(position).getView_url());
		    myIntent.setDataAndType(Uri.fromFile(file) , "application/pdf");
		    // With no app registered for application/pdf, startActivity throws, and the catch
		    // below shows the toast instead of crashing.
		    startActivity(myIntent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Sul device non è presente alcun lettore di pdf", Toast.LENGTH_LONG).show(); 
			e.printStackTrace();
		}
	    // Sits outside the try, so the opening is tracked even when no viewer was found.
	    GAnalytics.trackDownloadedFlyerOpening(getActivity(), mFlyers.get(position).getExt_id());
	}
	
	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		// A new ModeCallback is created on each long press; the position stored next is what its
		// delete item reads.
		mMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ModeCallback());    
		mSelectedItem = position; 
		
		boolean consumed = false;
		try {
	        // The opaque grey highlight is cleared in onDestroyActionMode; returning true consumes
	        // the press, so no click follows it.
	        view.setBackgroundColor(0xFFCCCCCC); 
			consumed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return consumed;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports every menu item as handled without acting on it.
		return true;
	}

	/**
	 * The row leaves the adapter before the files are touched. File.delete reports a missing file
	 * by returning false, which is ignored here. replace swaps every "pdf", so "pdfshop.pdf" pairs
	 * with "jsonshop.json".
	 */
	private void deleteFlyer(FlyerWrapper fw) {
		((FlyersListAdapter)mListView.getAdapter()).remove(fw);
		((FlyersListAdapter)mListView.getAdapter()).notifyDataSetChanged();
		
		File file = new File(Environment.getExternalStoragePublicDirectory("/galtarel/downloaded"),fw.getView_url());
		File jsonFile = new File(Environment.getExternalStoragePublicDirectory("/galtarel/downloaded"),fw.getView_url().replace("pdf", "json"));
		
		file.delete();
		jsonFile.delete();
		
		Toast.makeText(getActivity(), "Volantino eliminato", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads every downloaded PDF plus its JSON metadata in doInBackground and hands the finished
	 * adapter to onPostExecute.
	 */
	private class GetFlyersTask extends AsyncTask<Void, Void, Void> {
		
		FlyersListAdapter adapter;
		
		@Override
		protected Void doInBackground(Void... urls) {
			try {
				mFlyers = new ArrayList<FlyerWrapper>();
		    	File[] files = FlyerDownloadManager.getDownloadedFlyers();
		    	// A null array leaves mFlyers empty, and the adapter is still built so the empty
		    	// text appears.
		    	if (files != null){
		    		for( int i=0; i < files.length; i++){
		    			// Each file has its own try, so a missing or malformed JSON file, which
		    			// gives a null map and fails on data.get, drops only that row.
		    			try { 
						    FlyerWrapper fw = new FlyerWrapper();
						    fw.setDownload_url(files[i].getName());
							
							String jsonFile = Environment.getExternalStoragePublicDirectory("/galtarel/downloaded")+ "/" + files[i].getName().replace("pdf", "json");
							String jsonData = FlyerDownloadManager.getFlyerJsonData(jsonFile);
							// The JSON is expected to be a flat object; Gson reads it into a
							// String-to-String map using the generic type captured by the
							// TypeToken.
							Map<String, String> data = new Gson().fromJson(jsonData, new TypeToken<Map<String, String>>() {}.getType());
							
							fw.setName(data.get("flyer_name"));
							fw.setValid_from(data.get("valid_from"));
							// ext_id is what onItemClick sends to analytics.
							fw.setExt_id(data.get("ext_id"));
							fw.setValid_to(data.get("valid_to"));
							fw.setPreview_image(data.get("preview_image"));
							fw.setView_url(files[i].getName());
							
							CompanyWrapper cw = new CompanyWrapper();
							cw.setName(data.get("company_name"));
							fw.setCompany(cw);
							
						    mFlyers.add(fw);
		    			} catch (Exception e) {
		    				e.printStackTrace(); 
		    			}
					}
		    	}
		    	// If anything above throws, adapter stays null and onPostExecute leaves the list
		    	// without an adapter.
		    	adapter = new FlyersListAdapter(getActivity(), R.layout.flyers_list_row, mFlyers);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
        }

		@Override
		protected void onPostExecute(Void result) {
			// The progress container is hidden whether or not loading succeeded.
			mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
			
			if (adapter != null){
				mListView.setAdapter(adapter);
				// The empty text is set only when the adapter exists and holds no rows.
				if (adapter.getCount() == 0 ){
					TextView empty = (TextView) mView.findViewById(R.id.empty_list_item);
					empty.setText("Non ci sono volantini scaricati");
					mListView.setEmptyView(empty);
				}
			}
		}
	}
	


    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // onActionItemClicked matches this title to recognise the delete action.
            menu.add("Elimina");
            return true;            
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getTitle() == "Elimina") { 
            	
            	// mSelectedItem is unboxed here; it is set by the long press that started this
            	// mode.
            	FlyerWrapper fw = (FlyerWrapper) mListView.getAdapter().getItem(mSelectedItem);
				deleteFlyer(fw);
            	
            	// Cleared before mode.finish(), so onDestroyActionMode skips the background reset
            	// after a delete.
            	mSelectedItem = null;               
            }
            // Ends the mode for any item, which triggers onDestroyActionMode.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
			if (mSelectedItem != null){
				// the list only holds views for the visible rows
				View row = mListView.getChildAt(mSelectedItem - mListView.getFirstVisiblePosition());
				if (row != null){
		            row.setBackgroundColor(0x00000000); //reset the background
				}
			}
        }
    };
   
    @Override
	public void onResume() {
		super.onResume();
		Hockeyapp.checkForCrashes(getActivity());
	}
    
    @Override
	public void onStart() {
        super.onStart();
        // Paired with GAnalytics.onStop in onStop, reporting this screen while it is visible.
        GAnalytics.onStart(getActivity(), "DonwloadedFlyers");    
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GAnalytics.onStop(getActivity());
	}
	
}
