/*
 * Shows a web front end inside a WebView, exposes a JavaScriptInterface to its scripts under the
 * name AndroidFunction, and drives a camera preview used for barcode scanning. getInstance reuses
 * one static fragment and gives it a page URL, which is resolved and saved through the "kkm"
 * shared preferences of MainActivity.self, so that activity must exist before the first call.
 * onCreateView wires up the WebView, forwards page console output to the logger and calls
 * loadWebView. loadWebView either loads the URL in the WebView or, in save mode, opens it in a
 * Custom Tab. MyWebViewClient keeps same-host navigation inside the WebView and settles SSL errors
 * with HttpsWebServer.isOwnCertificate.
 */
package ru.raldenor.client.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.R;
import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.main.HttpsWebServer;
import ru.raldenor.client.android.main.JavaScriptInterface;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStartRecord;

public class MainFragment extends Fragment {
	protected Logger logger = LoggerFactory.getLogger(MainFragment.class);
	public static final String FRONT_HOME_URL = "https://front.raldenor.ru/";
	/**
	 * Shared instance handed out by getInstance. onCreate also fills it when the system creates
	 * the fragment before any getInstance call.
	 */
	public static MainFragment mainFragment;
	private Activity mActivity;
	private JavaScriptInterface javaScriptInterface;
	private PreviewView pvScan;
	private ProgressBar progressBar;
	private LinearLayout errorLayout;
	private Button retryBtn;
	/**
	 * Resolved page URL. Its host is also what MyWebViewClient.load compares each link against.
	 */
	private String URL;
	public WebView webView;
	private BarcodeScannerProcessor barcodeScannerProcessor;

	/**
	 * Each call re-points the same instance. A later call therefore changes both the URL used by
	 * the next loadWebView and the host used for routing links.
	 */
	public static MainFragment getInstance(String URL) {
		if (mainFragment == null) {
			mainFragment = new MainFragment();
		}
		mainFragment.setUrl(URL);
		return mainFragment;
	}

	/**
	 * Falls back from the argument to the saved homeUrl, then to FRONT_HOME_URL, and saves
	 * whichever wins. For example, getInstance(A) followed later by getInstance(null) resolves to
	 * A again, because A was stored the first time.
	 */
	private void setUrl(String URL) {
		this.URL = URL;

		if (this.URL == null) {
			this.URL = getHomeUrl();
		}

		if (this.URL == null) {
			this.URL = FRONT_HOME_URL;
		}

		saveHomeUrl(this.URL);
	}

	private void saveHomeUrl(String url) {
		SharedPreferences pref = MainActivity.self.getSharedPreferences("kkm", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("homeUrl", url);
		// commit writes synchronously, so the new value is stored by the time setUrl returns.
		// HttpWebServer.isHomeOrigin reads the same "kkm" key and so sees it at once.
		edit.commit();
	}

	private String getHomeUrl() {
		SharedPreferences pref = MainActivity.self.getSharedPreferences("kkm", Context.MODE_PRIVATE);
		return pref.getString("homeUrl", null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mainFragment == null) {
			mainFragment = this;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		pvScan = rootView.findViewById(R.id.cameraView);
		// Needs pvScan, found on the line above. The processor exists only once a view has been
		// created, which is why the permission and stop methods check it for null.
		barcodeScannerProcessor = new BarcodeScannerProcessor(MainActivity.self, pvScan);
		progressBar = rootView.findViewById(R.id.progress_bar);
		errorLayout = rootView.findViewById(R.id.error_layout);
		retryBtn = rootView.findViewById(R.id.retry_button);
		webView = rootView.findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		// Scripting and DOM storage are enabled because the page's scripts are what call the
		// AndroidFunction bridge registered below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                // Maps page console levels to logger levels and appends the source and line.
                // Returning the super result leaves WebView's default handling in place.
                if( ConsoleMessage.MessageLevel.ERROR.equals(messageLevel)) {
                    logger.error(consoleMessage.message() + ", " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                } else if( ConsoleMessage.MessageLevel.WARNING.equals(messageLevel)) {
                    logger.warn(consoleMessage.message() + ", " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                } else {
                    logger.info(consoleMessage.message() + ", " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                }
                return super.onConsoleMessage(consoleMessage);
			}

		    public void onProgressChanged(WebView webView, int newProgress) {
				super.onProgressChanged(webView, newProgress);
		        // Progress runs from 0 to 100 and the bar hides from 90 on. At 85 the bar shows;
		        // at 90 it is gone, before the load has fully ended.
		        if (newProgress >= 90) {
		            progressBar.setVisibility(View.GONE);
		        } else {
	            	progressBar.setVisibility(View.VISIBLE);
		        }
		    }
		});
		// Passing true also drops cached disk files, so each new view fetches the page again.
		webView.clearCache(true);
		
		// mActivity is set in onAttach, which runs before onCreateView.
		javaScriptInterface = new JavaScriptInterface(mActivity, webView);
		webView.addJavascriptInterface(javaScriptInterface, "AndroidFunction");
		loadWebView();
		return rootView;
	}

	/**
	 * Retry re-enters this method and re-checks save mode each time. Setting the listener again
	 * replaces the previous one rather than adding a second.
	 */
	public void loadWebView() {
        if (MainActivity.self.isSaveMode()) {
            errorLayout.setVisibility(View.VISIBLE);
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadWebView();
                }
            });
			openChromeTab(URL);
        } else {
			webView.loadUrl(URL);
        }
	}

	/**
	 * The page address is URL-encoded and sent as the site query parameter of a loopback
	 * /redirect/ address, like the one HttpWebServer answers with a redirect. Encoding keeps
	 * characters such as ? and & inside that one parameter. If encoding fails, the raw url is
	 * opened instead, although UTF-8 is a charset every Java platform must support.
	 */
	public void openChromeTab(String url) {
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		CustomTabsIntent customTabsIntent = builder.build();
		String encodingURL = url;
		try {
			encodingURL = "https://127.0.0.1:4900/redirect/?site=" + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}
		customTabsIntent.launchUrl(getContext(), Uri.parse(encodingURL));
	}

	@Override
	public void onDestroyView() {
		// javaScriptInterface is created in onCreateView, so it is set whenever there was a view
		// to destroy.
		javaScriptInterface.onStopWebView();
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// For a context that is not an Activity, mActivity keeps its earlier value.
		if (context instanceof Activity) {
			mActivity = (Activity) context;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// добавляем слушатель на изменение состояние системных кнопок

		final View decorView = getActivity().getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
                final int heightDiff = decorView.getHeight();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		// The scanner processor is still null if no view has been created yet, so results are
		// forwarded only when it exists.
		if (barcodeScannerProcessor != null) {
			barcodeScannerProcessor.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Both shouldOverrideUrlLoading overloads pass the URL to load and return true, so WebView
	 * never follows a link on its own. The request overload is called from API 24 on, the String
	 * one on older systems.
	 */
	private class MyWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading (WebView webView, WebResourceRequest request) {
			load(webView, request.getUrl().toString());
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading (WebView webView, String url) {
			load(webView, url);
			return true;
		}

		/** Pages of the home URL's site open here, beside the bridge; any other site opens in the browser. */
		private void load(WebView webView, String url) {
			String host = Uri.parse(url).getHost();
			// Hosts are compared exactly. A subdomain of the home host, or a URL with no host,
			// counts as another site and goes to an ACTION_VIEW intent, which throws if no app can
			// handle it.
			if (host != null && host.equals(Uri.parse(URL).getHost())) {
				webView.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}

		@Override
		public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
			// The WebView is made visible at every page start.
			MainFragment.this.webView.setVisibility(View.VISIBLE);
			String javascriptDebug = "javascript:";
			// Wraps console.info, warn, error and log so that all their arguments are joined with
			// spaces into one string before the original call. onConsoleMessage then logs them as
			// a single message. The trailing void(0) keeps the javascript: URL from replacing the
			// page with a result.
			javascriptDebug += "(function() { var oldLog = console.info; console.info = function() { oldLog.call(console, Array.prototype.slice.call(arguments).join(\" \")); };  var oldWarnLog = console.warn; console.warn = function() { oldWarnLog.call(console, Array.prototype.slice.call(arguments).join(\" \")); }; var oldErrorLog = console.error; console.error = function() { oldErrorLog.call(console, Array.prototype.slice.call(arguments).join(\" \")); }; var oldLogLog = console.log; console.log = function() { oldLogLog.call(console, Array.prototype.slice.call(arguments).join(\" \")); }})()";
			javascriptDebug += ";void(0);";
			MainFragment.this.webView.loadUrl(javascriptDebug);
			super.onPageStarted(webView, url, favicon);
		}

		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			// Only the app's own server (HttpsWebServer) may present a certificate that no authority signed.
			boolean own = false;
			try {
				// own stays false below Android Q, where getX509Certificate is not available, and
				// also when the check throws. Either way the handler cancels, so on older systems
				// every SSL error stops the load.
				own = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && HttpsWebServer.isOwnCertificate(mActivity, error.getCertificate().getX509Certificate());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			if (own) {
				handler.proceed();
			} else {
				handler.cancel();
			}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
		}

	}

	/**
	 * Works as a toggle: a visible preview means a scan is running, so a second call stops it
	 * instead of starting another.
	 */
	public void startBarcodeScanner(BarcodeScannerStartRecord barcodeScannerStartRecord, final boolean turnLightOn) {
		if (pvScan.getVisibility() == View.VISIBLE) {
			stopBarcodeScanner();
		} else {
			pvScan.setVisibility(View.VISIBLE);
			barcodeScannerProcessor.setupCamera(barcodeScannerStartRecord, turnLightOn);
		}
	}
	
	public void stopBarcodeScanner() {
		// The null checks allow calls before any view exists. finishCamera runs even if the
		// preview was already hidden.
		if (pvScan != null && pvScan.getVisibility() == View.VISIBLE) {
			pvScan.setVisibility(View.GONE);
		}
		if (barcodeScannerProcessor != null) {
			barcodeScannerProcessor.finishCamera();
		}
	}

}
