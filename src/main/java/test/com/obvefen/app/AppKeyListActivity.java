/*
 * Builds a list of app names from AppConfig's JSON at creation; a tap stores the row's position as
 * the selected index, which works because the rows follow the JSON array's order.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import test.com.obvefen.R;

/**
 * Lists AppConfig's apps by name; a tap chooses that app and closes the list.
 */
public class AppKeyListActivity extends Activity {

  private static final String TAG = "AppKeyListActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_key_list_activity);

    List<String> names = new ArrayList<String>();
    try {
      JSONArray apps = new JSONArray(AppConfig.getInstance(this).getAppKeys());
      for (int i = 0; i < apps.length(); i++) {
        // optString gives an empty name for an entry without one, which keeps row positions
        // aligned with array indexes.
        names.add(apps.getJSONObject(i).optString("name"));
      }
    } catch (JSONException e) {
      // A list that fails to parse part way shows the names read before the error.
      Log.e(TAG, "Unable to read app keys", e);
    }

    ListView listView = (ListView) findViewById(R.id.appKeyListView);
    listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppConfig.getInstance(AppKeyListActivity.this).setSelectedApp(position);
        // Finishing returns to the screen that opened the list, which reads the new choice from
        // AppConfig.
        finish();
      }
    });
  }
}
