/*
 * Test-app screen holding a WebView and an address field; an editor action on the field loads its
 * text exactly as typed, with no scheme added, and the SDK lifecycle comes from BaseActivity.
 */
package test.com.obvefen.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import test.com.obvefen.R;

/**
 * A plain browser: the address field's editor action loads the typed URL in the WebView.
 */
public class BrowserActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.browser_activity);

    final WebView webView = (WebView) findViewById(R.id.browserWebView);
    // Links open in this WebView, not in another app.
    webView.setWebViewClient(new WebViewClient());

    EditText addressEditText = (EditText) findViewById(R.id.addressEditText);
    addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        webView.loadUrl(v.getText().toString());
        // Returning true marks the action as handled, so the keyboard's default action does not
        // also run.
        return true;
      }
    });
  }
}
