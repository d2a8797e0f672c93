/*
 * Lists the entries of the session's file cache as two-line rows showing each item's URL, status
 * and size, under a single header. numberOfRows and notifyDataSetChanged both reload cacheItems
 * from the cache, and getRowView and the click dialog index that array by row. Tapping a row
 * offers to play the URL in ObveFenVideoActivity or to mark the entry invalid, after which the
 * list is reloaded.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obvefen.core.FileCache;
import com.obvefen.core.Session;
import com.obvefen.json.JSONObject;
import com.obvefen.ui.ObveFenVideoActivity;

import java.util.Locale;

public class FileCacheSectionAdapter extends SectionAdapter
{
	/**
	 * Activity used to inflate rows, read resources and own the dialog.
	 */
	private Activity ctxt;
	
	public FileCacheSectionAdapter(Activity ctxt) 
	{
		this.ctxt = ctxt;
	}

	/**
	 * Starts empty so row lookups have an array before the first reload.
	 */
	private JSONObject[] cacheItems = new JSONObject[]{};

	@Override
	public void notifyDataSetChanged()
	{
		// Reloads the snapshot before observers ask for rows again.
		cacheItems = Session.getSession().getFileCache().cacheItems();
		super.notifyDataSetChanged();
	}
	
	
	@Override
	public int numberOfSections() 
	{
		return 1;
	}

	@Override
	public int numberOfRows(int section) 
	{
		// A missing file cache gives zero rows; otherwise the array is replaced here, so
		// getRowView indexes the same snapshot the count came from.
		FileCache fc = Session.getSession().getFileCache();
		if (fc == null)
			return 0;
		cacheItems = fc.cacheItems();
		return cacheItems.length;
	}

	@Override
	public Object getRowItem(int section, int row) 
	{
		return null;
	}

	@Override
	public boolean hasSectionHeaderView(int section) 
	{
		return true;
	}

	@Override
	public View getRowView(int section, int row, View convertView,
			ViewGroup parent) {
		if (convertView == null)
		{
			// simple_list_item_2 supplies text1 for the URL and text2 for the status line.
			convertView = ctxt.getLayoutInflater().inflate(ctxt.getResources().getLayout(android.R.layout.simple_list_item_2), null);
		}
		
		JSONObject item = cacheItems[row];
		String url = item.getString("url");
		TextView t1 = (TextView)convertView.findViewById(android.R.id.text1);
		t1.setText(url);
		
		// status 1 is a valid item, 0 one that is still loading
		int statusCode = item.getInt("status");
		boolean isValid = statusCode == 1;
		// Example: status 1 gives ok, 0 gives loading, and 3, the value set by Invalidate File,
		// gives invalid(3).
		String status = isValid ? "ok" : String.format(Locale.US, "invalid(%d)", statusCode);
		
		if (statusCode == 0)
		{
			status = "loading";
		}
		
		// Gives text such as Status: ok Size: 2048 bytes; Locale.US keeps the digits ASCII.
		String itemInfo = String.format(Locale.US, "Status: %s Size: %d bytes", status, item.getInt("size"));
		
		TextView t2 = (TextView)convertView.findViewById(android.R.id.text2);
		
		t2.setText(itemInfo);
		return convertView;
	}

	@Override
	public int getSectionHeaderViewTypeCount() 
	{
		return 1;
	}

	@Override
	public int getSectionHeaderItemViewType(int section) 
	{
		return section % 2;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) 
	{
		if (convertView == null)
		{
			convertView = ctxt.getLayoutInflater().inflate(ctxt.getResources().getLayout(android.R.layout.simple_list_item_1), null);
		}
		
		// numberOfSections returns 1, so only section 0 is requested and the header reads Cache
		// Status.
		if (section == 0)
		{
			((TextView)convertView).setText("Cache Status");
		} else {
			((TextView)convertView).setText("Cache Items");
		}
		
		convertView.setBackgroundColor(ctxt.getResources().getColor(android.R.color.background_dark));
		return convertView;
	}
	
	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section, final int row, long id)
	{
		// row is final so the dialog listeners, which run later, can read it; they look the item
		// up in cacheItems when clicked.
		super.onRowItemClick(parent, view, section, row, id);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
		builder.setTitle("File Cache Options")
		       .setMessage("Invalidate or play?")
		       .setCancelable(false)
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       })
		       .setPositiveButton("Play Video", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        		JSONObject item = cacheItems[row];
		        		ObveFenVideoActivity.start(ctxt, item.getString("url"));
		           }
		       })
		       .setNeutralButton("Invalidate File", new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						JSONObject item = cacheItems[row];
						// status 3 marks the cached file as invalid
						Session.getSession().getFileCache().setCacheItemStatus(item.getString("url"), 3);
						dialog.dismiss();
						// Reloading cacheItems makes the row show its new status.
						notifyDataSetChanged();
					}
		       });

		builder.show();
	}
}
