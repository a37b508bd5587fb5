/*
 * Deletes downloaded flyer PDFs whose validity has ended, along with their JSON sidecar files. For
 * each file it reads the sidecar from the public "/galtarel/downloaded" folder, parses it as a
 * string map and compares its "valid_to" timestamp with the current time. All of the work runs in
 * the background and the task returns nothing.
 */
package com.galtarel.android.asynctasks;

import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.FlyerDownloadManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class OldFlyersRemoverTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		File[] files = FlyerDownloadManager.getDownloadedFlyers();
		
		if (files != null) {
		
		for (int i=0; i < files.length; i++) {
			
			try {
			    
			    // The sidecar name is the file name with every "pdf" substring replaced by "json",
			    // so "offer.pdf" becomes "offer.json".
			    String jsonPath = Environment.getExternalStoragePublicDirectory("/galtarel/downloaded") + "/" + files[i].getName().replace("pdf", "json");
			    String jsonData = FlyerDownloadManager.getFlyerJsonData(jsonPath);
			    
			    Gson gson = new Gson();
			    
			    Map<String, String> data = gson.fromJson(jsonData, new TypeToken<Map<String, String>>(){}.getType());
				
				//is it expired?
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// The pattern carries no zone, so "valid_to" is read in the device's default time
				// zone.
				Date d = format.parse(data.get("valid_to"));
				
				long today = System.currentTimeMillis();
				long validTo = d.getTime();
				
				//delete the file
				if (today > validTo) {
					
					DebugUtility.showLog("deleting " + files[i]);
					
					files[i].delete();
					new File(jsonPath).delete();
					
				}
				
					
			} catch (Exception e) { e.printStackTrace();
				// A missing sidecar, bad JSON or an unparsable date deletes only the PDF and
				// leaves any sidecar file in place.
				files[i].delete();
			}

		}
		
		}
		
		return null;
	}
}
