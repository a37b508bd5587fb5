package com.galtarel.android.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.galtarel.android.wrappers.FlyerWrapper;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/*
 * Downloads flyer PDFs with the system DownloadManager into the public directory
 * /galtarel/downloaded as "<ext_id>.pdf". Beside each PDF, "<ext_id>.json" keeps the flyer's
 * data as a flat string map: download_id, ext_id, flyer_name, company_name, valid_from, valid_to,
 * preview_image.
 */
public class FlyerDownloadManager {

    private static File getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory("/galtarel/downloaded");
    }

    public boolean isDownloadManagerAvailable(Context context) {
        return context.getSystemService(Context.DOWNLOAD_SERVICE) != null;
    }

    /** Queues the flyer's PDF and writes its json file; returns the DownloadManager id. */
    public long startDownload(Context context, FlyerWrapper flyer) throws IOException {
        File dir = getDownloadDir();
        dir.mkdirs();
        String name = flyer.getExt_id();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(flyer.getDownload_url()));
        request.setTitle(flyer.getName());
        request.setDescription(flyer.getCompany().getName());
        request.setMimeType("application/pdf");
        request.setDestinationUri(Uri.fromFile(new File(dir, name + ".pdf")));
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);

        Map<String, String> data = new HashMap<String, String>();
        data.put("download_id", String.valueOf(downloadId));
        data.put("ext_id", flyer.getExt_id());
        data.put("flyer_name", flyer.getName());
        data.put("company_name", flyer.getCompany().getName());
        data.put("valid_from", flyer.getValid_from());
        data.put("valid_to", flyer.getValid_to());
        data.put("preview_image", flyer.getPreview_image());
        OutputStream out = new FileOutputStream(new File(dir, name + ".json"));
        try {
            out.write(new Gson().toJson(data).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return downloadId;
    }

    /** The PDF files in the download directory, or null when the directory does not exist. */
    public static File[] getDownloadedFlyers() {
        return getDownloadDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".pdf");
            }
        });
    }

    /** Downloads not finished yet (pending, running or paused): download id to destination file. */
    public static Map<String, File> getPendingDownloads(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Map<String, File> pending = new HashMap<String, File>();
        Cursor c = dm.query(query);
        try {
            while (c.moveToNext()) {
                String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                pending.put(String.valueOf(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))),
                        new File(Uri.parse(localUri).getPath()));
            }
        } finally {
            c.close();
        }
        return pending;
    }

    /** The content of the given json file, or null when it cannot be read. */
    public static String getFlyerJsonData(String path) {
        try {
            Scanner scanner = new Scanner(new File(path), "UTF-8");
            try {
                return scanner.useDelimiter("\\A").next();
            } finally {
                scanner.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
