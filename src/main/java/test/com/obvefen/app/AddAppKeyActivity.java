/*
 * Reads an app name and key typed into two text fields and appends them as a name/key object to
 * the JSON array string that AppConfig stores, then closes the screen; cancel closes it without
 * saving.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obvefen.json.JSONObject;

import org.json.JSONArray;
import org.json.JSONException;

import test.com.obvefen.R;

public class AddAppKeyActivity extends Activity {

  private static final String TAG = "AddAppKeyActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_app);
  }

  public void onAddApp(View view) {
    EditText appNameTextField = (EditText) findViewById(R.id.appNameTextField);
    String name = appNameTextField.getText().toString();
    EditText appKeyTextField = (EditText) findViewById(R.id.appKeyTextField);
    String key = appKeyTextField.getText().toString();
    addApp(name, key);
    finish();
  }

  public void onAddAppCancel(View view) {
    finish();
  }

  private void addApp(String name, String key) {
    String appKeysJson = AppConfig.getInstance(this).getAppKeys();
    // A null result is read once more; if it is still null, or the text does not parse as an
    // array, nothing is saved and the activity finishes.
    if (appKeysJson == null) {
      appKeysJson = AppConfig.getInstance(this).getAppKeys();
      if (appKeysJson == null) {
        Log.e(TAG, "Unable to initialize app keys");
        finish();
        return;
      }
    }
    JSONArray apps = null;
    try {
      apps = new JSONArray(appKeysJson);
    } catch (JSONException e) {
      Log.e(TAG, "Unable to initialize app keys", e);
      finish();
      return;
    }
    JSONObject newApp = JSONObject.create();
    newApp.put("name", name);
    newApp.put("key", key);
    // The library's object is converted to an org.json object so the org.json array can hold it,
    // and the whole array is then written back as one string.
    apps.put(newApp.toJSONObject());
    AppConfig.getInstance(this).setAppKeys(apps.toString());
  }
}
