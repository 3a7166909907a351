/*
 * Shows a web page passed in by intent inside a WebView, with a progress bar and a provider title.
 * onCreate reads the EXTRA_URL and EXTRA_PROVIDER extras and loads the URL only when isUrlAllowed
 * accepts it. ProgressChromeClient feeds load progress into the bar, and the WebViewClient hides
 * the bar once a page finishes.
 */
package co.tortevo.gooutz;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebViewActivity extends Activity {
    public static String EXTRA_URL = "INTENT_PARA_URL";
    public static String EXTRA_PROVIDER = "INTENT_PARA_PROVIDER";
    private WebView webView;
    private ImageView closeButton;
    private TextView channelUrlText;

    private ProgressBar progressBar;

    String url;

    private Handler handler = new Handler();

    /**
     * Accepts only http and https. A URL starting "https:" passes, while a "file:" or
     * "javascript:" URL, or one with no scheme, yields false, so nothing loads.
     */
    private boolean isUrlAllowed(String strUrl) {
        if (strUrl == null) {
            return false;
        }
        String scheme = Uri.parse(strUrl).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Passes each progress change, 0 to 100, to the bar before the default handling.
     */
    private class ProgressChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public void updateProgress(int newProgress){
        progressBar.setProgress(newProgress);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Bundle extras = this.getIntent().getExtras();

        closeButton = (ImageView) findViewById(R.id.btn_close);
        channelUrlText = (TextView) findViewById(R.id.txt_channel_url);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


        progressBar = (ProgressBar) findViewById(R.id.progressBar); //initializing the bar


        progressBar.setVisibility(View.VISIBLE);
        // With the maximum at 100, the WebView's percentage maps straight onto the bar.
        progressBar.setMax(100);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        if (extras != null) {

            url = extras.getString(EXTRA_URL);
            String providerName = "";
            // A missing provider leaves the title empty. A missing URL makes isUrlAllowed return
            // false, leaving a blank page where only the close button works.
            if (extras.containsKey(EXTRA_PROVIDER)) {
                providerName = extras.getString(EXTRA_PROVIDER);
            }

            channelUrlText.setText(providerName);


            if (isUrlAllowed(url)){
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);

                progressBar.setProgress(0);


            }

        }

        // Once a page finishes, the bar is hidden and nothing shows it again, so later navigations
        // inside the WebView show no progress.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String finishedUrl) {
                progressBar.setVisibility(View.GONE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 300);
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
