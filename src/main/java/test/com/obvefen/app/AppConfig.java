/*
 * Singleton settings of the test app, bound to the application context and rebuilt when that
 * context changes. Most values live in the app's own preferences file, but the server URL lives in
 * MainActivity's activity preferences, so the text typed in that screen's field and setServerUrl
 * share one value. The app list is JSON text seeded on first read, and the chosen app is an index
 * into it that is resolved on each read of the key or name.
 */
package test.com.obvefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The test app's settings, kept in its own preferences: the known apps and the chosen one, the
 * server, the custom view group switch and the simulated failure.
 */
public class AppConfig {

  private static final String PREFS_NAME = "AppConfig";
  private static final String APP_KEYS = "appKeys";
  private static final String SELECTED_APP = "selectedApp";
  private static final String SERVER_TYPE = "serverType";
  /**
   * MainActivity keeps its URL field's text in its own preferences (getPreferences), which are
   * named after its class name less the package test.com.obvefen.
   */
  private static final String MAIN_PREFS_NAME = "app.MainActivity";
  private static final String SERVER_URL = "serverURLTextField";
  private static final String USE_CUSTOM_GROUP = "useCustomGroup";
  private static final String CURRENT_FAILURE = "currentFailure";

  /** The stand-in server accepts any key. */
  private static final String DEFAULT_APP_KEYS = "[{\"name\":\"Demo App\",\"key\":\"0d4c5e6f7a8b9c1d\"}]";

  private static AppConfig instance;

  private final Context appContext;
  private final SharedPreferences prefs;
  private final SharedPreferences mainPrefs;

  private AppConfig(Context appContext) {
    this.appContext = appContext;
    prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    mainPrefs = appContext.getSharedPreferences(MAIN_PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** One instance per application (a new application, as in each Robolectric test, gets its own). */
  public static synchronized AppConfig getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    // Contexts are compared by identity, which replaces an instance still holding an older
    // application's preferences.
    if (instance == null || instance.appContext != appContext) {
      instance = new AppConfig(appContext);
    }
    return instance;
  }

  /** A JSON array of {"name", "key"}; seeded with the demo app when none is stored. */
  public synchronized String getAppKeys() {
    // Only a missing value counts as absent; a stored empty array is kept as it is.
    String appKeys = prefs.getString(APP_KEYS, null);
    if (appKeys == null) {
      appKeys = DEFAULT_APP_KEYS;
      // Writes the default back, so the file holds it for later reads.
      setAppKeys(appKeys);
    }
    return appKeys;
  }

  public synchronized void setAppKeys(String appKeys) {
    // apply writes to disk in the background, while the next read sees the new value at once.
    prefs.edit().putString(APP_KEYS, appKeys).apply();
  }

  /** Chooses the app at this index of getAppKeys(). */
  public void setSelectedApp(int index) {
    // Only the index is kept, so editing the list can point it at another app; selectedApp falls
    // back to the first app when the index is out of range.
    prefs.edit().putInt(SELECTED_APP, index).apply();
  }

  public String getApiKey() {
    JSONObject app = selectedApp();
    // The null fallback makes a missing key read as null.
    return app == null ? null : app.optString("key", null);
  }

  public String getAppName() {
    JSONObject app = selectedApp();
    return app == null ? null : app.optString("name", null);
  }

  /** The chosen app, or the first one when none (or one no longer listed) is chosen. */
  private JSONObject selectedApp() {
    try {
      JSONArray apps = new JSONArray(getAppKeys());
      int index = prefs.getInt(SELECTED_APP, 0);
      // Example: a stored index of 3 with two apps listed reads app 0.
      if (index < 0 || index >= apps.length()) {
        index = 0;
      }
      return apps.optJSONObject(index);
    } catch (JSONException e) {
      // List text that cannot be parsed gives null, so the key and the name both read as null.
      return null;
    }
  }

  /** A Config.ServerType ordinal, -1 when none is stored. */
  public int getServerType() {
    // The -1 default keeps "nothing stored" apart from ordinal 0.
    return prefs.getInt(SERVER_TYPE, -1);
  }

  public void setServerType(int serverType) {
    prefs.edit().putInt(SERVER_TYPE, serverType).apply();
  }

  public String getServerUrl() {
    return mainPrefs.getString(SERVER_URL, null);
  }

  public void setServerUrl(String url) {
    mainPrefs.edit().putString(SERVER_URL, url).apply();
  }

  public boolean isUsingCustomGroup() {
    return prefs.getBoolean(USE_CUSTOM_GROUP, false);
  }

  public void setUseCustomGroup(boolean useCustomGroup) {
    prefs.edit().putBoolean(USE_CUSTOM_GROUP, useCustomGroup).apply();
  }

  /** The simulated failure's name, null when none. */
  public String getCurrentFailure() {
    return prefs.getString(CURRENT_FAILURE, null);
  }

  public void setCurrentFailure(String failureName) {
    if (failureName == null) {
      // Removing the key, rather than storing null, makes getCurrentFailure return its null
      // default.
      prefs.edit().remove(CURRENT_FAILURE).apply();
    } else {
      prefs.edit().putString(CURRENT_FAILURE, failureName).apply();
    }
  }
}
