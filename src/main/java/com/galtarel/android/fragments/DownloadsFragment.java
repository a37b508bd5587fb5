/*
 * Merges pending and completed downloads into one list. onActivityCreated builds the adapter over
 * mFlyers before GetDownloadsTask runs. The task builds rows into its own list on a background
 * thread, and onPostExecute copies them into mFlyers and notifies the adapter. Every row comes
 * from getFlyerByFileName, which reads the JSON file named after the PDF and flags the row as
 * downloading or not. Taps open only completed rows. The long-press delete cancels the
 * DownloadManager job for a pending row and removes the JSON in every case. It deletes the PDF
 * only for a completed row.
 */
package com.galtarel.android.fragments;

import android.app.DownloadManager;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.ginocapasso.galtarel.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtarel.android.adapters.FlyersListAdapter;
import com.galtarel.android.utils.DebugUtility;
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

/**
 * Fragment che mostra i volantini in download e quelli gia' scaricati.
 */
public class DownloadsFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private View mView;
	/**
	 * The list the adapter wraps; rows are added and cleared on the UI thread only, by the task's
	 * pre/post hooks and the adapter's remove.
	 */
	private List<FlyerWrapper> mFlyers;
	private ListView mListView;
	
	private ActionMode mMode = null;
    /**
     * Adapter position of the long-pressed row; null after a delete so its highlight reset is
     * skipped.
     */
    private Integer mSelectedItem = null;
    
    /**
     * Created once in onActivityCreated and shared with GetDownloadsTask, which notifies it when
     * rows arrive.
     */
    FlyersListAdapter adapter;
    
    private boolean isPendingDownload;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The empty adapter is attached before the task starts, because onPostExecute only fills
		// mFlyers and notifies; it never sets an adapter.
		mFlyers = new ArrayList<FlyerWrapper>();
    	adapter = new FlyersListAdapter(getActivity(), R.layout.flyers_list_row, mFlyers);
		// mListView comes from onCreateView, which runs before onActivityCreated.
		mListView.setAdapter(adapter);

		new GetDownloadsTask().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.flyers_list, container, false);
		
		mListView = (ListView) mView.findViewById(R.id.listView);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
        
        // Hidden at once, since the list starts empty and is filled in place.
        mView.findViewById(R.id.progressBarContainer).setVisibility(View.GONE); 
        
        return mView; 
	}
	
	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		mMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ModeCallback());    
		mSelectedItem = position; 
        
		// Opaque grey highlight; returning true consumes the press so no click is delivered.
		view.setBackgroundColor(0xFFCCCCCC); 
		
		return true;
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		try {
			// Pending rows are ignored on tap; only completed files are handed to a PDF viewer.
			if (!mFlyers.get(position).isDownloading()){
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				File file = new File(Environment.getExternalStoragePublicDirectory("/galtarel/downloaded"),mFlyers.get(position).getView_url());
				myIntent.setDataAndType(Uri.fromFile(file) , "application/pdf");
				// Throws when no app handles application/pdf; the catch shows a toast and the
				// tracking call below is skipped.
				startActivity(myIntent);
				GAnalytics.trackDownloadedFlyerOpening(getActivity(), mFlyers.get(position).getExt_id());
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Sul device non è presente alcun lettore di pdf", Toast.LENGTH_LONG).show(); 
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	private void stopDownload(FlyerWrapper fw) {
		// getDownloadId was parsed from "download_id" in getFlyerByFileName. Failures are caught
		// so the file cleanup below still runs.
		if (fw.isDownloading()){
			try {
				DownloadManager downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				downloadManager.remove(fw.getDownloadId());
			}catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		try {
			// Each "pdf" in the name becomes "json", e.g. "a.pdf" pairs with "a.json". File.delete
			// returns false for a missing file, and that result is ignored.
			File jsonFile = new File(Environment.getExternalStoragePublicDirectory("/galtarel/downloaded"),fw.getView_url().replace("pdf", "json"));
			jsonFile.delete();
		}catch (Exception e) {
			e.printStackTrace();
		} 

		try {
			// A pending row's PDF is left to DownloadManager.remove above, which cancels the
			// download and removes its file.
			if (!fw.isDownloading()){
				File file = new File(Environment.getExternalStoragePublicDirectory("/galtarel/downloaded"),fw.getView_url());
				file.delete();
			}
		}catch (Exception e) {
			e.printStackTrace();
		} 
		
		((FlyersListAdapter)mListView.getAdapter()).remove(fw);
		((FlyersListAdapter)mListView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Throws when the JSON file is missing or unparsable, which gives a null map. It also throws
	 * when "download_id" is absent or non-numeric, since Long.parseLong(null) throws
	 * NumberFormatException. Both callers catch this and skip the file.
	 */
	private FlyerWrapper getFlyerByFileName(String fileName, boolean isDownloading){
		FlyerWrapper fw = new FlyerWrapper();
	    fw.setDownload_url(fileName);
		
		String jsonFile = Environment.getExternalStoragePublicDirectory("/galtarel/downloaded")+ "/" + fileName.replace("pdf", "json");
		String jsonData = FlyerDownloadManager.getFlyerJsonData(jsonFile);
		Map<String, String> data = new Gson().fromJson(jsonData, new TypeToken<Map<String, String>>() {}.getType());
		
		fw.setDownloadId(Long.parseLong(data.get("download_id")));
		fw.setName(data.get("flyer_name"));
		fw.setValid_from(data.get("valid_from"));
		fw.setExt_id(data.get("ext_id"));
		fw.setValid_to(data.get("valid_to"));
		fw.setPreview_image(data.get("preview_image"));
		// view_url is the bare file name that onItemClick and stopDownload resolve inside the
		// public download directory.
		fw.setView_url(fileName);
		// Decides whether a tap opens the file and whether stopDownload cancels a download or
		// deletes the PDF.
		fw.setDownloading(isDownloading);
		
		CompanyWrapper cw = new CompanyWrapper();
		cw.setName(data.get("company_name"));
		fw.setCompany(cw);
		
		return fw;
	}
	
	private class GetDownloadsTask extends AsyncTask<Void, Void, Void> {
		
		// Rows are built here off the UI thread and reach mFlyers only in onPostExecute.
		List<FlyerWrapper> flyers = new ArrayList<FlyerWrapper>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DebugUtility.showLog("START LOADING");
			// Empties the adapter's list on the UI thread before the background scan rebuilds it,
			// so rows are not duplicated.
			mFlyers.clear();
		}
		
		@Override
		protected Void doInBackground(Void... urls) {
			try {
		    	// Pending downloads are read first, so a file found here and again among the
		    	// downloaded files keeps its pending row.
		    	Map<String, File> files = FlyerDownloadManager.getPendingDownloads(getActivity());
		    	Iterator<Map.Entry<String, File>> it = files.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, File> pairs = it.next();
			    	String key = pairs.getKey();
			    	File file = pairs.getValue();
		    
			    	try{ 
					    FlyerWrapper fw = getFlyerByFileName(file.getName(),true);
					    flyers.add(fw);
	    			} catch (Exception e){
	    				e.printStackTrace(); 
	    			}
    			
			        // Removes each entry after it is read, even if its row failed, leaving the map
			        // empty.
			        it.remove();
				}
		    		
			    // A null array means no completed downloads; only pending rows are then shown.
			    File[] downloadedFiles = FlyerDownloadManager.getDownloadedFlyers();
		    	if (downloadedFiles != null){
		    		for( int i=0; i < downloadedFiles.length; i++){
		    			try { 
		    				FlyerWrapper fw = getFlyerByFileName(downloadedFiles[i].getName(),false);
		    				// Uses FlyerWrapper.equals to skip a completed file whose wrapper
		    				// matches one already listed as pending.
		    				if (!flyers.contains(fw)){
							    flyers.add(fw);
							}
		    			} catch (Exception e) {
		    				e.printStackTrace(); 
		    			}
					}
		    	}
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
				// The rows are added to the list the adapter wraps here, on the UI thread, and
				// notifying shows them.
				mFlyers.addAll(flyers);
				// Adapter and mFlyers are touched only here on the UI thread, never from
				// doInBackground.
				adapter.notifyDataSetChanged();
				// The empty text is set only when neither source produced a row.
				if (adapter.getCount() == 0) {
					TextView empty = (TextView) mView.findViewById(R.id.empty_list_item);
					empty.setText("Non sono presenti volantini scaricati");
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
            // The only action; onActionItemClicked matches on this title.
            menu.add("Elimina");
            return true;            
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: nothing in the menu changes when the mode is prepared.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getTitle() == "Elimina") { 
            	
            	// Resolves the row saved by onItemLongClick; the Integer is unboxed, so it must be
            	// non-null here.
            	FlyerWrapper fw = (FlyerWrapper) mListView.getAdapter().getItem(mSelectedItem);
				stopDownload(fw);
            	
            	// Cleared before finish() so onDestroyActionMode leaves the deleted row's
            	// background alone.
            	mSelectedItem = null;               
            }
            // Any item click ends the mode, which fires onDestroyActionMode.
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
        // Reports the same screen name as the pending-only list; onStop pairs it with
        // GAnalytics.onStop.
        GAnalytics.onStart(getActivity(), "DownloadingFlyers");    
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GAnalytics.onStop(getActivity());
	}
	
}
