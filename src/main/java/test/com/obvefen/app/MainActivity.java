/*
 * Main screen of the test app: it picks a server type and an optional custom URL, starts and stops
 * the ObveFen session, and opens other test screens. Server type and URL are persisted through
 * AppConfig on TestAppBackgroundService, while the spinner position is used directly as a
 * Config.ServerType ordinal. Session callbacks inherited from BaseActivity toggle which controls
 * are enabled, so the server can only be changed while the session is stopped.
 */
package test.com.obvefen.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obvefen.api.ext.ObveFen;
import com.obvefen.core.Config;
import com.obvefen.core.Session;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import test.com.obvefen.R;

public class MainActivity extends BaseActivity 
{
	private final String TAG = "MainActivity";
	
	/**
	 * Extension-level singleton used for config, metadata and session start and stop.
	 */
	private ObveFen obveFen;
	private ExecutorService executorService;
	
	/** Called when the activity is first created. */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);

		// WebView debugging needs API 19 and is turned on only for debuggable builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		Crashlytics.start(this);
		// One worker thread named Test App Thread with at most 20 queued tasks; the default
		// rejection policy throws once the queue is full.
		executorService = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(20));
		
       ((ThreadPoolExecutor)executorService).setThreadFactory(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName("Test App Thread");
			return thread;
		}
    	   
       });
	   

		Log.i(TAG, Locale.getDefault().toString());

		obveFen = ObveFen.getInstance();

		setContentView(R.layout.main_activity);
		
		final Spinner spinner = (Spinner) findViewById(R.id.serverSpinner);
		final Config config = obveFen.getConfig();
		// A value of -1 from AppConfig means no type was stored, so the config's current type is
		// used. Example: a stored 2 selects spinner position 2, the ServerType with ordinal 2.
		int serverType = AppConfig.getInstance(this).getServerType();
		if (serverType != -1)
		{
			Log.d(TAG, String.format("Server type: %d", serverType));
			spinner.setSelection(serverType);
		} else {
			serverType = config.getServerType().ordinal();
			spinner.setSelection(serverType);
		}

		final TextView serverURLTextView = (TextView) findViewById(R.id.serverURLTextField);
		// The field is filled from AppConfig whatever the type; only its visibility depends on the
		// type.
		serverURLTextView.setText(AppConfig.getInstance(this).getServerUrl(), null);
		
		// the URL field is only shown for the custom server
		if(serverType != Config.ServerType.CUSTOM.ordinal()) 
		{
			serverURLTextView.setVisibility(View.GONE);
		} else {
			serverURLTextView.setVisibility(View.VISIBLE);
		}
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) 
			{
				// Comparing with the config skips selections that already match, such as the
				// initial one from onCreate when stored and config types agree.
				if(config.getServerType().ordinal() != position) 
				{
					config.setServerType(Config.ServerType.values()[position]);
					TextView serverURLTextView = (TextView) findViewById(R.id.serverURLTextField);
					if(position != Config.ServerType.CUSTOM.ordinal()) 
					{
						serverURLTextView.setVisibility(View.GONE);
					} else {
						serverURLTextView.setVisibility(View.VISIBLE);
					}
					// Persisting and resetting the client run off the UI thread; the ordinal is
					// read from config when the task runs.
					TestAppBackgroundService.getService().execute(new Runnable() {
						
						@Override
						public void run() 
						{
							AppConfig.getInstance(MainActivity.this)
								.setServerType(config.getServerType().ordinal());

							Session.resetClient(MainActivity.this, null);
						}
					});
					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				// NO OP
			}
		});

		Log.d(TAG, String.format("using api key: %s", AppConfig.getInstance(this).getApiKey()));

		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		Log.d(TAG, String.format("android: %s", androidId));
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
        // Saves the URL field text to this activity's private preferences under
        // serverURLTextField, on the background service.
        TestAppBackgroundService.getService().execute(new Runnable() {
			
			@Override
			public void run() {

				SharedPreferences prefs = MainActivity.this.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				
				TextView serverURLTextView = (TextView) findViewById(R.id.serverURLTextField);
				editor.putString("serverURLTextField", serverURLTextView.getText().toString());
				
				editor.commit();
			}
		});
	}
		
	@Override
	protected void onResume() 
	{
		super.onResume();
        TestAppBackgroundService.getService().execute(new Runnable() {
			
			@Override
			public void run() 
			{
				
				// AppConfig is read off the UI thread, and the button text is then set through
				// runOnUiThread because views may only change on the UI thread.
				final String appName = AppConfig.getInstance(MainActivity.this).getAppName();
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Button appButton = (Button)findViewById(R.id.appNameButton);
						appButton.setText(appName);
					}
					
				});
				
			}
		});

		// Server controls are usable only while the session is STOPPED; the label shows the
		// current state name.
		enableServerSelection(obveFen.getSessionState() == com.obvefen.api.ObveFen.State.STOPPED);
		TextView tv =  (TextView) findViewById(R.id.sessionStateTextView);
		tv.setText(obveFen.getSessionState().toString());

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
		
	@Override
	public void onSessionStateChanged(com.obvefen.api.ObveFen instance, com.obvefen.api.ObveFen.State sessionState)
	{
		super.onSessionStateChanged(instance, sessionState);
		// Only STOPPED and STARTING change the controls; other states leave them as they are, and
		// STARTED_ONLINE also logs a checkpoint.
		if(sessionState == com.obvefen.api.ObveFen.State.STOPPED) {
			enableServerSelection(true);
		}
		else if(sessionState == com.obvefen.api.ObveFen.State.STARTING) {
			enableServerSelection(false);
		}
		if(sessionState == com.obvefen.api.ObveFen.State.STARTED_ONLINE) {
			TestAppBackgroundService.getService().logCheckPoint("START_SESSION_ONLINE");
		}
		TextView tv = (TextView) findViewById(R.id.sessionStateTextView);
		tv.setText(sessionState.toString());
	}

	@Override
	public void onSessionFailed(com.obvefen.api.ObveFen instance, int errorCode) 
	{
		// A failed start re-enables selection so another server or key can be tried.
		findViewById(R.id.progressindicator).setVisibility(View.INVISIBLE);
		
		Toast.makeText(this, "Session failed, code: " + errorCode, Toast.LENGTH_SHORT).show();
		enableServerSelection(true);
	}
	
	private void enableServerSelection(boolean enable) 
	{
		findViewById(R.id.appNameButton).setEnabled(enable);
		findViewById(R.id.serverSpinner).setEnabled(enable);
		findViewById(R.id.startSessionButton).setEnabled(enable);
		// Stop is enabled exactly when the other controls are disabled.
		findViewById(R.id.stopSessionButton).setEnabled(!enable);
		findViewById(R.id.serverURLTextField).setEnabled(enable);
	}


    public void onAdvancedButtonClick(View v)
    {
        Intent intent = new Intent(this, AdvancedActivity.class);
        startActivity(intent);
    }
	
	public void onStartSessionButtonClick(View v) 
	{		
        
		final Spinner spinner = (Spinner) findViewById(R.id.serverSpinner);
		Config config = obveFen.getConfig();
		
		// The spinner position maps straight to a ServerType ordinal, so the spinner entries must
		// follow the enum order.
		Config.ServerType type = Config.ServerType.values()[spinner.getSelectedItemPosition()];
		
		config.setServerType(type);

		final Config.ServerType serverType = config.getServerType();
		
		if (Config.ServerType.CUSTOM == serverType)
		{
            final String url = ((TextView)findViewById(R.id.serverURLTextField)).getText().toString();
            // The URL is given to the config and persisted before it is checked, so a malformed
            // URL stays stored when the method returns early.
            config.setServerType(serverType, url);
            TestAppBackgroundService.getService().execute(new Runnable() {

                @Override
                public void run() {
                    AppConfig.getInstance(MainActivity.this).setServerUrl(url);
                }

            });
            try {
                // Constructing a URL only checks syntax; text without a scheme, for example,
                // throws MalformedURLException and the session is not started.
                new URL(url);
            } catch (MalformedURLException ex) {
                Toast.makeText(this, "Session cannot start. URL is incorrect.", Toast.LENGTH_SHORT).show();
                return;
            }
		}
        
        // set some demographic data of the test user
        
        obveFen.setMetaData("gender", "f");
        obveFen.setMetaData("dma", "025");
        obveFen.setMetaData("zip", "02458");
        
        // The stored API key is what identifies the app to startSession.
        String apiKey = AppConfig.getInstance(this).getApiKey();
        obveFen.startSession(this, apiKey);
	}
	
	public void onLogActionClick(View v) {
		// Uses the api-level singleton rather than the obveFen field.
		com.obvefen.api.ObveFen.getInstance().logAction("text sent");
	}
	
	public void onStatsClick(View v) {
		Intent intent = new Intent(this, StatsActivity.class);
		startActivity(intent);
	}
	
	public void onFailureSimulatorClick(View v) {
	}
	
	public void onAppNameButtonClick(View v)
	{
		Intent intent = new Intent(this, AppKeyListActivity.class);
		startActivity(intent);
	}

	public void onStopSessionButtonClick(View v) 
	{
		Toast.makeText(this, "Session stopping", Toast.LENGTH_SHORT).show();
		obveFen.stopSession();
		// Auto-start is disabled after the stop is requested.
		obveFen.setSessionAutoStartEnabled(false);
	}
}
