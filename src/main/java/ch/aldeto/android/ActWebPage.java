/*
 * Shows a server page in a WebView. The URL is the base from getURL plus the "action" extra and an
 * optional "article_id" extra, and an optional "title" extra sets the title. A custom
 * WebViewClient keeps link navigation inside the view and shows and dismisses the loading
 * indicator. The close button ends the activity.
 */
package ch.aldeto.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class ActWebPage extends ActBase {
  private WebView  web_page = null;
  private TextView btn_close = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_web_page);
    initButtons();
    showBackButton();
    disableActionButton();

    btn_close = (TextView)findViewById(R.id.btn_close);
    btn_close.setOnClickListener(this);

    web_page = (WebView)findViewById(R.id.web_page);

    String title = getIntent().getStringExtra("title");
    if (title != null) {
      setTitle(title);
    }

    try {
      Class.forName("android.os.AsyncTask");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Set in onStart, so each start installs a fresh client, resets its state and reloads the page
    // below.
    web_page.setWebViewClient(new WebViewClient() {
      private final int PAGE_STARTED = 1;
      private final int PAGE_REDIRECTED = 2;
      private int web_previous_state;

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
        // Links load in this same WebView instead of leaving the app, and the redirect is recorded
        // for onPageFinished.
        web_previous_state = PAGE_REDIRECTED;
        web_page.loadUrl(urlNewString);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        web_previous_state = PAGE_STARTED;
        loadingShow();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Dismisses only when the last recorded event was a page start; a finish that arrives
        // after a redirect is recorded but before the new page starts leaves the indicator up.
        if (web_previous_state == PAGE_STARTED) {
          loadingDismiss();
        }
      }
    });

    try {
      Intent intent = getIntent();
      String action = intent.getStringExtra("action");
      String article_id = intent.getStringExtra("article_id");
      // Values are appended as given, so action "info" with article "7" adds
      // "&action=info&id_article=7", and a null article_id adds nothing.
      String url = getURL() + "&action=" + action + (article_id == null ? "" : "&id_article=" + article_id);
      Log.d("TestsApp", "Web " + action + " url " + url);

      web_page.loadUrl(url);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_close:
        finish();
        break;
      default:
        super.onClick(v);
        break;
    }
  }
}
