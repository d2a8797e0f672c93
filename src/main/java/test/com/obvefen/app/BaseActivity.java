/*
 * Common base of the test app's SDK host screens: it restores the chosen server into the SDK
 * config, forwards onStart, onResume, onPause and onStop to the SDK, and opens the other test
 * activities from the options menu. The listener callbacks are empty here so subclasses override
 * only what they need; achievements are always allowed, and no custom view group is supplied.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obvefen.api.AchievementData;
import com.obvefen.api.ActivityListener;
import com.obvefen.api.ObveFen;
import com.obvefen.api.SessionListener;
import com.obvefen.api.User;
import com.obvefen.core.Config;

import test.com.obvefen.R;

/**
 * Base of the test app's SDK hosts: forwards the lifecycle to ObveFen, registers itself as the
 * session and activity listener when resumed, and handles the options menu.
 */
public class BaseActivity extends Activity implements SessionListener, ActivityListener {

  private final com.obvefen.api.ext.ObveFen obveFen = com.obvefen.api.ext.ObveFen.getInstance();

  /**
   * A new process starts on the SDK's default server, so the stored server type and Custom URL are
   * put back into the SDK's config before the screen is built.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppConfig appConfig = AppConfig.getInstance(this);
    if (appConfig.getServerType() != -1) {
      // The stored int is an ordinal of Config.ServerType, e.g. 1 picks values()[1]; the stored
      // URL is passed with every type.
      obveFen.getConfig().setServerType(Config.ServerType.values()[appConfig.getServerType()], appConfig.getServerUrl());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    obveFen.onActivityStart(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Listeners are set on every resume, so the activity now in front becomes the one the SDK
    // calls back, even after another set itself.
    obveFen.setSessionListener(this);
    obveFen.setActivityListener(this);
    obveFen.onActivityResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    obveFen.onActivityPause(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    obveFen.onActivityStop(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Class<?> target;
    int id = item.getItemId();
    if (id == R.id.appActivityMenuItem) {
      target = AppActivity.class;
    } else if (id == R.id.appActivity2MenuItem) {
      target = AppActivity2.class;
    } else if (id == R.id.nonLifecycleActivityMenuItem) {
      target = NonLifecycleActivity.class;
    } else {
      // Items not handled here go to the default handling.
      return super.onOptionsItemSelected(item);
    }
    startActivity(new Intent(this, target));
    return true;
  }

  protected void clearWebCache() {
    // A throwaway WebView clears the app's shared WebView cache, disk files included.
    new WebView(this).clearCache(true);
  }

  // SessionListener

  @Override
  public void onSessionStateChanged(ObveFen instance, ObveFen.State state) {
  }

  @Override
  public void onSessionFailed(ObveFen instance, int errorCode) {
  }

  @Override
  public void onUserUpdated(ObveFen instance, User user) {
  }

  // ActivityListener

  @Override
  public void onPresented(ObveFen instance) {
  }

  @Override
  public void onDismissed(ObveFen instance) {
  }

  @Override
  public void onUnavailable(ObveFen instance) {
  }

  @Override
  public boolean shouldPresentAchievement(ObveFen instance, AchievementData achievement) {
    return true;
  }

  @Override
  public FrameLayout viewGroupForActivity(ObveFen instance) {
    return null;
  }
}
