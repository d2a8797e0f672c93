/*
 * Shows the fragment_activity layout and otherwise relies on BaseActivity.
 */
package test.com.obvefen.app;

import android.os.Bundle;

import test.com.obvefen.R;

public class FragmentActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
	}
	
}
