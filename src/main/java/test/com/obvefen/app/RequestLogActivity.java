/*
 * Shows the SDK's sent requests, refreshed on each resume: the request queue's sent list is copied
 * into the adapter's backing list and reversed, so the last request sent is shown first. Each row
 * shows the type and status over the URL.
 */
package test.com.obvefen.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvefen.core.Session;
import com.obvefen.net.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import test.com.obvefen.R;

/**
 * Lists the requests the SDK has sent, newest first: type and status code, then the URL.
 */
public class RequestLogActivity extends Activity {

  /**
   * The list the adapter reads; it is changed in place and the change is then announced through
   * notifyDataSetChanged.
   */
  private final List<Request> requests = new ArrayList<Request>();
  private ArrayAdapter<Request> adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.request_log_activity);
    adapter = new ArrayAdapter<Request>(this, android.R.layout.simple_list_item_2, requests) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
          convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Request request = getItem(position);
        int code = request.getStatusCode();
        // A code of 0 reads as no answer, and any other code as its number, e.g. 200.
        String status = code == 0 ? "no answer" : String.valueOf(code);
        ((TextView) convertView.findViewById(android.R.id.text1))
            .setText(String.format(Locale.US, "%s  %s", request.getType(), status));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(request.getURL());
        return convertView;
      }
    };
    ((ListView) findViewById(R.id.requestLogListView)).setAdapter(adapter);
  }

  @Override
  protected void onResume() {
    super.onResume();
    requests.clear();
    requests.addAll(Session.getSession().getRequestQueue().getSentRequests());
    // Only the copy is reversed; the queue's own list keeps its order.
    Collections.reverse(requests);
    adapter.notifyDataSetChanged();
  }
}
