/*
 * Shows a layout with a portal button whose image is set from a drawable, and its click handlers
 * open the portal or achievement screen through the ObveFen singleton.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obvefen.api.ObveFen;
import com.obvefen.api.PortalButton;

import test.com.obvefen.R;

/**
 * Extends Activity rather than BaseActivity, and presents ObveFen activities through the shared
 * instance.
 */
public class NonLifecycleActivity extends Activity 
{
        
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_activity);
		PortalButton pb = (PortalButton) findViewById(R.id.portalButton);
		// coin1 is the image drawn on the portal button.
		pb.setResourceId(R.drawable.coin1);
	}
        
	public void presentPortalClick(View v)
	{
		ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL);
	}
	
	public void presentAdClick(View v)
	{
	}
	
	public void onPresentButtonClick(View v) 
	{
		ObveFen.getInstance().presentActivity(ObveFen.ActivityType.ACHIEVEMENT);
	}
}
