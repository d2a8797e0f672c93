/*
 * Gives a test screen of switches and tools for the ObveFen library. Each checkbox is set from the
 * current library or AppConfig value when created and writes its new state straight back on click.
 * The advertising ID, and the device ID after a client reset, are fetched on
 * TestAppBackgroundService's executor and posted to the UI thread before any view is touched.
 * updateSessionInfo runs on each resume and each session state change, so the session and device
 * IDs and the enabled state of the cache and reset buttons follow the session.
 */
package test.com.obvefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvefen.api.ext.ObveFen;
import com.obvefen.core.Config;
import com.obvefen.core.Session;
import com.obvefen.core.Util;
import com.obvefen.cpi.CPIHelper;
import com.obvefen.ui.HTML5InlineVideoJSInterface;

import java.io.File;
import java.util.Locale;

import test.com.obvefen.R;

public class AdvancedActivity extends BaseActivity {
  
  private static final String TAG = "ObveFen.Advanced";
  
  /**
   * Captured once per activity; every listener below reads and writes this same instance.
   */
  private final ObveFen obveFen = ObveFen.getInstance();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.advanced_activity);
    
    CheckBox fragmentsEnabledCheckbox = (CheckBox) findViewById(R.id.fragmentsEnabledCheckbox);
    // A frame layout id of -1 means fragments are off, so any other id shows the box as checked.
    fragmentsEnabledCheckbox.setChecked(obveFen.getFragmentFrameLayoutId() != -1);
    fragmentsEnabledCheckbox.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (fragmentsEnabledCheckbox.isChecked()) {
          // Turning the box on always points fragments at this screen's rootFrameLayout, whatever
          // id was set before.
          obveFen.setFragmentFrameLayoutId(R.id.rootFrameLayout);
        } else {
          obveFen.setFragmentFrameLayoutId(-1);
        }
      }
    });
    
    // The box shows AppConfig's setting. A click writes the choice to AppConfig, which
    // AppActivity.viewGroupForActivity reads.
    boolean useCustomViewGroup = AppConfig.getInstance(this).isUsingCustomGroup();
    CheckBox customViewGroupEnabled = (CheckBox) findViewById(R.id.customViewGroupEnabled);
    customViewGroupEnabled.setChecked(useCustomViewGroup);
    customViewGroupEnabled.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppConfig.getInstance(AdvancedActivity.this) .setUseCustomGroup(customViewGroupEnabled.isChecked());
      }
    });
    
    CheckBox expandedPresentationMode = (CheckBox) findViewById(R.id.expandedPresentationEnabled);
    expandedPresentationMode.setChecked(obveFen.isExpandedPresentationMode());
    expandedPresentationMode.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        if (expandedPresentationMode.isChecked()) {
          obveFen.setExpandedPresentationMode(true);
        } else {
          obveFen.setExpandedPresentationMode(false);
        }
      }
    });
    
    CheckBox collectionLocationCB = (CheckBox) findViewById(R.id.collectLocation);
    collectionLocationCB.setChecked(obveFen.collectsLocation());
    collectionLocationCB.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        if(collectionLocationCB.isChecked()) {
          obveFen.setCollectionLocation(true);
        } else {
          obveFen.setCollectionLocation(false);
        }
      }
    });
    
    CheckBox hardwareAccelerationCB = (CheckBox) findViewById(R.id.hardwareAccelerationCheckbox);
    // The box shows acceleration as enabled, so its checked state is the negation of the library's
    // disabled flag in both directions.
    hardwareAccelerationCB.setChecked(!obveFen.isHardwareAccelerationDisabled());
    hardwareAccelerationCB.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(hardwareAccelerationCB.isChecked()) {
          obveFen.setHardwareAccelerationDisabled(false);
          
        } else {
          obveFen.setHardwareAccelerationDisabled(true);
        }
      }
    });
    
    TextView deviceLabel = (TextView) findViewById(R.id.deviceModel);
    // Locale.US keeps the formatting fixed; the label reads as brand, one space, then model.
    String device = String.format(Locale.US, "%s %s", Util.getBrand(), Util.getModel());
    
    deviceLabel.setText(device);
    
    EditText testVideoUrlEditText = (EditText) findViewById(R.id.testVideoUrlEditText);
    testVideoUrlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Stored only when the keyboard's editor action fires, not on every keystroke; returning
        // false leaves the action unconsumed so default handling still runs.
        HTML5InlineVideoJSInterface.setTestVideoUrl(v.getText().toString());
        return false;
      }
    });
    // Shows a URL set earlier, so the field reflects the current value when the screen is opened
    // again.
    if (HTML5InlineVideoJSInterface.getTestVideoUrl() != null) {
      testVideoUrlEditText.setText(HTML5InlineVideoJSInterface.getTestVideoUrl()); 
    }
    
    // The lookup runs on the background executor and only the final setText is posted back with
    // runOnUiThread, since views may be changed only on the UI thread.
    TestAppBackgroundService.getService().execute(new Runnable() {
      
      @Override
      public void run() {
        final String advertisingId = CPIHelper.retreiveDeviceId("gpadvertiserid", "none"); 
        AdvancedActivity.this.runOnUiThread(new Runnable(){

          @Override
          public void run() {
            TextView advertisingIDTextView = (TextView)findViewById(R.id.advertisingIDTextView);
            advertisingIDTextView.setText(advertisingId);
          }
          
        });
      }
    });
    
  }
  
  @Override
  protected void onResume() {
    super.onResume();

    updateSessionInfo();
    
    // Reapplied on each resume so the soft keyboard stays hidden when the screen comes back, even
    // though it has a text field.
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }
  
  /**
   * Deletes each entry directly inside the web cache directory; File.delete fails quietly for
   * non-empty subdirectories. When listFiles returns null, because the path is missing or not a
   * directory, the method returns before clearWebCache.
   */
  public void onClearWebCacheButtonClick(View v) {
    Config cfg = Config.getInstance();
    
    File httpCacheDir = new File(cfg.getWebCachePath(AdvancedActivity.this));
    File[] files = httpCacheDir.listFiles();
    if(files == null) {
      return;
    }
    for (File file : files) {
      file.delete();
    }
    clearWebCache();
  }
  
  @Override
  public void onSessionStateChanged(com.obvefen.api.ObveFen instance, com.obvefen.api.ObveFen.State state) {
    // The base handling runs first, then the on-screen session fields and button states are
    // refreshed for the new state.
    super.onSessionStateChanged(instance, state);
    updateSessionInfo();
  }
  
  public void onFailureSimulator(View v) {
    Intent intent = new Intent(this, FailureSimulatorActivity.class);
    startActivity(intent);
  }
  
  public void onBrowserButtonClick(View v) {
    Intent intent = new Intent(this, BrowserActivity.class);
    startActivity(intent);
  }
  
  public void onRequestLogButtonClick(View v) {
    Intent intent = new Intent(this, RequestLogActivity.class);
    startActivity(intent);
  }
  
  public void onClearCookies(View v) {
    // The sync manager instance is created before CookieManager is used, as older Android versions
    // require; removeAllCookie then clears every stored cookie.
    CookieSyncManager.createInstance(this);
    CookieManager cm = CookieManager.getInstance();
    cm.removeAllCookie();
    
  }
  
  public void onLogUserClick(View v){
    if (Log.isLoggable(TAG, Log.INFO)) {
      Log.i(TAG, "user: " + com.obvefen.api.ObveFen.getInstance().getUser());
    }
    // Concatenating with "" turns a null user into the text "null" rather than failing.
    Toast.makeText(this, "" + com.obvefen.api.ObveFen.getInstance().getUser() , Toast.LENGTH_SHORT).show();
  }
  
  public void onResetClientButtonClick(View v) {
    // After the reset callback the new device ID is read on the background executor and written to
    // its text view on the UI thread; the session ID field waits for the next updateSessionInfo.
    Session.resetClient(this, new Session.ClientResetListener() {
      
      @Override
      public void onClientReset() {
        TestAppBackgroundService.getService().execute(new Runnable() {

          @Override
          public void run() {
            final Session session = Session.getSession();
            final String deviceId = session.getDeviceID();
            AdvancedActivity.this.runOnUiThread(new Runnable(){

              @Override
              public void run() {
                TextView deviceIDTextView = (TextView)findViewById(R.id.deviceIDTextView);
                deviceIDTextView.setText(deviceId);
              }
              
            });
          }
          
        });
      }
    });
  }
  
  public void onClearVideoTestUrlClick(View v) {
    HTML5InlineVideoJSInterface.setTestVideoUrl(null);
  }
  
  /**
   * Both the clear-cache and reset buttons are enabled only while the session state is STOPPED;
   * the IDs are re-read from the current Session on each call.
   */
  private void updateSessionInfo() {
    View clearCacheButton = findViewById(R.id.clearWebCacheButton);
    clearCacheButton.setEnabled(obveFen.getSessionState() == com.obvefen.api.ObveFen.State.STOPPED);
    View resetClientButton = findViewById(R.id.resetClientButton);
    resetClientButton.setEnabled(obveFen.getSessionState() == com.obvefen.api.ObveFen.State.STOPPED);
    
    Session session = Session.getSession();
    TextView sessionIDTextView = (TextView)findViewById(R.id.sessionIDTextView);
    sessionIDTextView.setText(session.getSessionId());
    TextView deviceIDTextView = (TextView)findViewById(R.id.deviceIDTextView);
    deviceIDTextView.setText(session.getDeviceID());
  }
  
  public void onFileCacheViewerClick(View v) {
    Intent intent = new Intent(this, CacheViewerActivity.class);
    startActivity(intent);  
  }
}
