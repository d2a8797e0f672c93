/*
 * Downloads the server's session assets on the shared executor and records each URL's status and
 * size in an insertion-ordered map guarded by the instance lock. fetch marks a URL as loading
 * before queuing its download, so a URL that is loading or cached is not fetched twice. The
 * download callback writes the body to a file named from the URL's hash and records the result.
 * isCached also checks that the file still exists, and resetFileCache deletes the files and
 * forgets every URL.
 */
package com.obvefen.core;

import android.content.Context;
import android.util.Log;

import com.obvefen.json.JSONObject;
import com.obvefen.net.HttpResponseHandler;
import com.obvefen.net.http.Client;
import com.obvefen.net.http.RequestResponse;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Downloads the files the server names for the session (images, videos) into the web cache
 * folder, where presentations and videos take them from. An item's status is 0 while it loads, 1
 * when it is cached, anything else when it is not usable (2: its download failed).
 */
public class FileCache {

    private static final String TAG = "ObveFen.FileCache";
    private static final int STATUS_LOADING = 0;
    private static final int STATUS_OK = 1;
    private static final int STATUS_FAILED = 2;

    private final File directory;
    private final ExecutorService executorService;
    private final Client client;
    /**
     * URL to {status, size in bytes}; insertion order is the order cacheItems lists them in.
     */
    private final Map<String, int[]> items = new LinkedHashMap<String, int[]>();

    public FileCache(Context context, ExecutorService executorService) {
        this.directory = new File(Config.getInstance().getWebCachePath(context));
        this.executorService = executorService;
        this.client = new Client(context);
    }

    /**
     * Downloads each URL that is not cached yet.
     */
    public void fetch(JSONArray urls) {
        for (int i = 0; urls != null && i < urls.length(); i++) {
            final String url = urls.optString(i);
            synchronized (this) {
                // A failed URL, or one whose file vanished, is queued again; a URL that appears
                // twice in one array is queued once.
                if (isCached(url) || (items.containsKey(url) && items.get(url)[0] == STATUS_LOADING)) {
                    continue;
                }
                // Marked before the download is queued, so a fetch that arrives in the meantime
                // skips it.
                items.put(url, new int[]{STATUS_LOADING, 0});
            }
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    download(url);
                }
            });
        }
    }

    private void download(final String url) {
        client.execute(url, "GET", null, new HttpResponseHandler() {
            @Override
            public void onRequestSent() {
            }

            @Override
            public void onRequestFinished(RequestResponse response, Throwable error, int statusCode,
                                          Map<String, List<String>> headers) {
                byte[] body = response == null ? null : response.getByteArray();
                // An error, a non-200 status, a missing body or a failed write all record status 2
                // and size 0.
                boolean ok = error == null && statusCode == 200 && body != null && write(fileFor(url), body);
                synchronized (FileCache.this) {
                    // A reset during the download has removed the URL, so its result is not
                    // recorded.
                    if (items.containsKey(url)) {
                        items.put(url, new int[]{ok ? STATUS_OK : STATUS_FAILED, ok ? body.length : 0});
                    }
                }
            }
        });
    }

    private boolean write(File file, byte[] body) {
        try {
            // The folder is created on demand before each write.
            directory.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(body);
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Unable to cache " + file, e);
            return false;
        }
    }

    private File fileFor(String url) {
        // Files are named by the URL's hash code in hex, so the same URL always maps to the same
        // file.
        return new File(directory, Integer.toHexString(url.hashCode()));
    }

    public synchronized boolean isCached(String url) {
        int[] item = items.get(url);
        // The file must also be on disk, so a file deleted from the folder makes its URL count as
        // not cached.
        return item != null && item[0] == STATUS_OK && fileFor(url).exists();
    }

    /**
     * The cached copy of the URL, or null.
     */
    public File getCachedFile(String url) {
        return isCached(url) ? fileFor(url) : null;
    }

    /**
     * One object per item: url, status and size in bytes. A cached item whose file is gone shows
     * as failed.
     */
    public synchronized JSONObject[] cacheItems() {
        JSONObject[] list = new JSONObject[items.size()];
        int i = 0;
        for (Map.Entry<String, int[]> item : items.entrySet()) {
            int status = item.getValue()[0];
            if (status == STATUS_OK && !fileFor(item.getKey()).exists()) {
                status = STATUS_FAILED;
            }
            list[i++] = JSONObject.create().put("url", item.getKey()).put("status", status).put("size", item.getValue()[1]);
        }
        return list;
    }

    public synchronized void setCacheItemStatus(String url, int status) {
        if (items.containsKey(url)) {
            // Changes only the status of a known URL; the size stays.
            items.get(url)[0] = status;
        }
    }

    /**
     * Forgets every item and deletes its file.
     */
    public synchronized void resetFileCache() {
        for (String url : items.keySet()) {
            fileFor(url).delete();
        }
        items.clear();
    }
}
