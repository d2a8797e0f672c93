/*
 * Shows the SDK file cache through FileCacheSectionAdapter, which serves as both the list's
 * adapter and its tap listener.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.obvefen.core.Session;

import test.com.obvefen.R;

/**
 * Lists the SDK's file cache; a tap on an item offers to play or invalidate it.
 */
public class CacheViewerActivity extends Activity {

  private FileCacheSectionAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cache_viewer_activity);
    adapter = new FileCacheSectionAdapter(this);
    ListView listView = (ListView) findViewById(R.id.cacheListView);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(adapter);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The adapter's refresh reads the file cache without a null check.
    if (Session.getSession().getFileCache() != null) {
      // Refreshed on each resume, so entries that changed while another screen was shown appear.
      adapter.notifyDataSetChanged();
    }
  }
}
