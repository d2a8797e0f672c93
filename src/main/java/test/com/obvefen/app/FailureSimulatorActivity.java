/*
 * Lets a tester pick one simulated failure from a fixed list and installs the matching hook in the
 * SDK: a mock or slow request class for the HTTP client, a web view load failure mode, a database
 * failure flag, a cleared cookie store or a delayed crash. The chosen name is persisted through
 * AppConfig, and onResume rebuilds the shared failures list from it so the adapter shows which
 * entry is active. A click first clears every selection, then marks the clicked row and calls
 * configureFailure, which does the actual setup.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvefen.core.Session;
import com.obvefen.net.http.Client;
import com.obvefen.store.PersistentStore;
import com.obvefen.ui.ObveFenViewContainer;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import test.com.obvefen.R;
import test.com.obvefen.unit.MockRequest;
import test.com.obvefen.unit.SlowRequest;

public class FailureSimulatorActivity extends Activity
{
	private static final String NO_FAILURE = "None";
	private static final String NO_NETWORK = "No Network";
	private static final String WEB_VIEW_ERROR = "Web View Error";
	private static final String SLOW_NETWORK_5S_DELAY = "Slow Network (5s delay)";
	private static final String CRASH_IN_10_SECONDS = "Crash in 10 seconds!";
	private static final String LOST_HTTP_COOKIES = "Lost Http Cookies";
    private static final String DB_FAILURE = "Database Failure";
	
	private static final String TAG = "ObveFen.Failure";
	
	/**
	 * The order here is the order of the rows; onResume builds one Failure per entry.
	 */
	private final String[] failureNames = {NO_FAILURE, 
			NO_NETWORK, 
			WEB_VIEW_ERROR,
			LOST_HTTP_COOKIES,
			CRASH_IN_10_SECONDS,
			SLOW_NETWORK_5S_DELAY,
			DB_FAILURE
			};
	
	private FailureAdapter adapter;
	
	/**
	 * Row model shared with FailureAdapter; selected marks the active row, and since the names are
	 * distinct at most one row has it set after a click or onResume.
	 */
	public class Failure
	{
		public String failureName;
		public boolean selected;
	}
	
	/**
	 * The same list instance is handed to the adapter in onCreate, so onResume refills it in place
	 * rather than replacing it.
	 */
	private List<Failure> failures = new ArrayList<Failure>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TestAppBackgroundService.getService().logCheckPoint("FAILURE_SIMULATOR");
		setContentView(R.layout.failure_simulator_activity);
		adapter = new FailureAdapter(this, R.layout.failure_list_item, failures);
		ListView appList = (ListView)findViewById(R.id.failureListView);
		appList.setAdapter(adapter);
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Clearing every flag before marking the clicked row keeps at most one row
				// selected.
				for (Failure f : failures)
				{
					f.selected = false;
				}
				Failure f = failures.get(pos);
				String failureName = f.failureName;
				// cookie loss is a one-shot action, so it never stays selected
				if (!failureName.equalsIgnoreCase(LOST_HTTP_COOKIES))
				{
					f.selected = true;
				}
				configureFailure(failureName);
				adapter.notifyDataSetChanged();
			}
			
		});
	}
	
	/**
	 * Hooks stay in place when another failure is picked; only None clears the request class, the
	 * web view failure mode and the database failure.
	 */
	private void configureFailure(String failureName) 
	{
		// Cookie loss is not stored as the current failure, so the previously stored choice
		// survives it; for None the stored value is overwritten with null further down.
		if (!failureName.equalsIgnoreCase(LOST_HTTP_COOKIES))
		{
			AppConfig.getInstance(this).setCurrentFailure(failureName);
		}
		if (failureName.equalsIgnoreCase(NO_FAILURE)) 
		{
			Client.setTestRequestClass(null);
			ObveFenViewContainer.setFailureMode(ObveFenViewContainer.ActivityControllerTestFailureMode.NONE);
			PersistentStore.setDbShouldFail(false);
			// Stores null rather than None; onResume maps null back to the None row.
			AppConfig.getInstance(this).setCurrentFailure(null);
		} else if(failureName.equalsIgnoreCase(NO_NETWORK)) {
			// The static MockRequest fields are filled before the class is handed to the client,
			// so the mock is set up to report a FileNotFoundException with code 0 and a null
			// response.
			MockRequest.error = new FileNotFoundException();
			MockRequest.code = 0;
			MockRequest.response = null;
			MockRequest.roundtripTime = 1000;
			Client.setTestRequestClass(MockRequest.class);
			
		} else if(failureName.equalsIgnoreCase(WEB_VIEW_ERROR)) {
			ObveFenViewContainer.setFailureMode(ObveFenViewContainer.ActivityControllerTestFailureMode.WEB_VIEW_LOAD_FAILURE);
		} else if(failureName.equalsIgnoreCase(LOST_HTTP_COOKIES)) {

			// CookieSyncManager has to exist before CookieManager is used on older Android
			// versions; removeAllCookie then clears the web view cookie store.
			CookieSyncManager.createInstance(this);
			
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			
			Session.getSession().setApplicationContext(this);
		} else if(failureName.equalsIgnoreCase(CRASH_IN_10_SECONDS)) {
			// Posting to the main looper makes the exception fire on the UI thread after 10000 ms;
			// onResume only marks the stored selection and does not post it again.
			Handler mainHandler = new Handler(Looper.getMainLooper());
		
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
                    throw new RuntimeException("I'm crashing.....");
				}
				
			}, 10000);
		} else if (failureName.equalsIgnoreCase(SLOW_NETWORK_5S_DELAY)) {
			Client.setTestRequestClass(SlowRequest.class);
		} else if (failureName.equals(DB_FAILURE)) {
            PersistentStore.setDbShouldFail(true);
		}
		// The check skips building the message unless debug logging is enabled for the tag.
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "failure set: " + failureName);
		}
	}
	
	@Override
	protected void onResume()
	{
		// When AppConfig has no stored failure it counts as None, so the None row is shown
		// selected.
		String selectedFailure = AppConfig.getInstance(this).getCurrentFailure();
		if (selectedFailure == null)
		{
			selectedFailure = NO_FAILURE;
		}
		super.onResume();
		failures.clear();
		for (String name : failureNames)
		{
			Failure f = new Failure();
			f.failureName = name;
			// The match ignores case, so a stored name differing only in case still selects its
			// row.
			if (name.equalsIgnoreCase(selectedFailure))
			{
				f.selected = true;
			}
			failures.add(f);
		}
		adapter.notifyDataSetChanged();
	}
	
	
	public void onNewApp(View view) 
	{		
		Intent intent = new Intent(this, AddAppKeyActivity.class);
		startActivity(intent);
	}
	
	

}
