/*
 * Lists the flyers still being downloaded, taking each file from
 * FlyerDownloadManager.getPendingDownloads. For every file it reads a JSON file of the same name
 * with "pdf" changed to "json" into a FlyerWrapper, and stores its "download_id" in ext_id. A long
 * press records the row in mSelectedItem and opens an action mode. Its one item passes the row to
 * stopDownload, which parses ext_id back into a DownloadManager id to cancel the download. It then
 * deletes the JSON and removes the row from the adapter. Rows have no tap handler.
 */
package com.galtarel.android.fragments;

import android.app.DownloadManager;
import android.content.Context;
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
import android.widget.TextView;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadingFragment extends Fragment implements AdapterView.OnItemLongClickListener {

	private View mView;
	/**
	 * Filled by GetFlyersTask on a background thread and wrapped by the adapter it builds.
	 */
	private List<FlyerWrapper> mFlyers;
	private ListView mListView;
	
	private ActionMode mMode = null;
    /**
     * Adapter position of the long-pressed row; null once the row has been deleted.
     */
    private Integer mSelectedItem = null;
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the task's onPostExecute finds mView and mListView set.
		new GetFlyersTask().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.flyers_list, container, false);
		
		mListView = (ListView) mView.findViewById(R.id.listView);
		// Only long presses are handled; tapping a pending download does nothing.
		mListView.setOnItemLongClickListener(this);
        
        return mView; 
	}
	
	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		mMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ModeCallback());    
		mSelectedItem = position; 
        
		// Grey highlight cleared by onDestroyActionMode unless the row was deleted.
		view.setBackgroundColor(0xFFCCCCCC); 
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled without any action.
		return true;
	}

	private void stopDownload(FlyerWrapper fw) {

		DownloadManager downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		// ext_id carries the "download_id" value here, so it must parse as a long. A null or
		// non-numeric value throws NumberFormatException before the JSON file or the row is
		// touched. DownloadManager.remove cancels the download and removes its file.
		downloadManager.remove(Long.parseLong(fw.getExt_id()));
		
		// Only the metadata file is deleted here; the PDF name maps to the JSON by replacing each
		// "pdf", e.g. "a.pdf" becomes "a.json".
		File jsonFile = new File(Environment.getExternalStoragePublicDirectory("/galtarel/downloaded"),fw.getView_url().replace("pdf", "json"));
		jsonFile.delete();
		
		((FlyersListAdapter)mListView.getAdapter()).remove(fw);
		((FlyersListAdapter)mListView.getAdapter()).notifyDataSetChanged();

	}
	
	private class GetFlyersTask extends AsyncTask<Void, Void, Void> {
		
		FlyersListAdapter adapter;
		
		@Override
		protected Void doInBackground(Void... urls) {
			try {
				mFlyers = new ArrayList<FlyerWrapper>();
		    	// Maps a key to each pending download's target file; only the File is used.
		    	Map<String, File> files = FlyerDownloadManager.getPendingDownloads(getActivity());
			
				// An explicit iterator is used so each entry can be removed from the map once it
				// has been read.
				Iterator<Map.Entry<String, File>> it = files.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, File> pairs = it.next();
			    	String key = pairs.getKey();
			    	File file = pairs.getValue();
		    
		    			// A failure on one file, such as missing JSON or a null map, only drops
		    			// that row.
		    			try{ 
						    FlyerWrapper fw = new FlyerWrapper();
						    fw.setDownload_url(file.getName());
							
							// Builds the JSON path by concatenating the public directory, "/" and
							// the renamed file name.
							String jsonFile = Environment.getExternalStoragePublicDirectory("/galtarel/downloaded")+ "/" + file.getName().replace("pdf", "json");
							String jsonData = FlyerDownloadManager.getFlyerJsonData(jsonFile);
							Map<String, String> data = new Gson().fromJson(jsonData, new TypeToken<Map<String, String>>() {}.getType());
							
							// ext_id stores the DownloadManager id rather than the "ext_id" key,
							// because stopDownload parses it back into that id.
							fw.setExt_id(data.get("download_id"));
							fw.setName(data.get("flyer_name"));
							fw.setValid_from(data.get("valid_from"));
							fw.setValid_to(data.get("valid_to"));
							fw.setPreview_image(data.get("preview_image"));
							fw.setView_url(file.getName());
							
							CompanyWrapper cw = new CompanyWrapper();
							cw.setName(data.get("company_name"));
							fw.setCompany(cw);
							
						    mFlyers.add(fw);
		    			} catch (Exception e){
		    				e.printStackTrace(); 
		    			}
		    			
				        // Runs after the try, so the entry leaves the map even when its row
				        // failed; the map ends empty.
				        it.remove();

					}
		    		
		    	// Not reached if getPendingDownloads or the iteration throws; adapter then stays
		    	// null.
		    	adapter = new FlyersListAdapter(getActivity(), R.layout.flyers_list_row, mFlyers);
			} catch(Exception e){
				e.printStackTrace(); 
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
        }

		@Override
		protected void onPostExecute(Void result) {
			try {
				mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
			
				if (adapter != null)
					mListView.setAdapter(adapter);
				// Covers both a null adapter and an empty one, so the empty text shows whenever
				// there is nothing to list.
				if (adapter == null || adapter.getCount() == 0) {
					TextView empty = (TextView) mView.findViewById(R.id.empty_list_item);
					empty.setText("Non ci sono download in corso");
					mListView.setEmptyView(empty);
				}
			}catch(Exception e){
				e.printStackTrace(); 
			}
		}
	}
	

    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // onActionItemClicked compares against this title to trigger stopDownload.
            menu.add("Elimina");
            return true;            
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: the menu is not changed before display.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getTitle() == "Elimina") { 
            	
            	// Looks up the row saved by the long press; mSelectedItem is unboxed, so it must
            	// be set.
            	FlyerWrapper fw = (FlyerWrapper) mListView.getAdapter().getItem(mSelectedItem);
				stopDownload(fw);
            	
            	// Cleared before finish(), so onDestroyActionMode skips the reset for a removed
            	// row.
            	mSelectedItem = null;               
            }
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
        // Uses the screen name "DownloadingFlyers", and onStop closes it with GAnalytics.onStop.
        GAnalytics.onStart(getActivity(), "DownloadingFlyers");    
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GAnalytics.onStop(getActivity());
	}
	
}
