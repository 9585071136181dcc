package com.welriria.apis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.core.ConfigUtils;
import app.core.ResortApp;
import app.dispatch.BaseMainActivity;

import com.welriria.SNOWKING.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import model.ConfigDictionary;

public class WebViewController extends DialogFragment {
	public static final String LOG_TAG = "WebView";
	BaseMainActivity pa;
	/**
	 * Holds the constructor's bundle, which is also registered as the fragment arguments;
	 * onCreateView refreshes the field from getArguments.
	 */
	public Bundle args;
	WebView webView;
	Button doneButton;
	ImageButton backButton, forwardButton;
	/**
	 * Cached in onCreate from getShowsDialog; it picks the dialog layout and enables the
	 * dialog-only window setup in onStart.
	 */
	private boolean isDialog;
	/**
	 * Argument keys; of these, kHideButtons, kURL and kString are read in this class.
	 */
	public static final String kHideButtons = "hideButtons";
	public static final String kURL = "url";
	public static final String kHandoff = "handoff";
	public static final String kOpenInApp = "openInApp";
	public static final String kString = "string";
	public static final String kMessage = "message";
	public static final String kZoom = "zoom";
	
	@Override public int getTheme() {
		return R.style.DialogUpDownTheme;
	}

	private void animate(WebView newFrame) {
		Animation anim = AnimationUtils.loadAnimation(pa, android.R.anim.fade_in);
		newFrame.startAnimation(anim);
	}
	
	/**
	 * The constructor has already set the arguments bundle, so getArguments returns that bundle
	 * here.
	 */
	public static WebViewController newInstance(String url, String title) {
		WebViewController fragment = new WebViewController();
		Bundle args = fragment.getArguments();
		args.putString(kURL, url);
		args.putString("pageTitle", title);
		return fragment;
	}
	
	/**
	 * Only the url is copied and pageTitle stays unset, while the bundled-PDF path names its cache
	 * file from pageTitle.
	 */
	public static WebViewController newInstance(ConfigDictionary row) {
		WebViewController fragment = new WebViewController();
		Bundle args = fragment.getArguments();
		args.putString(kURL, row.getString(kURL));
		return fragment;
	}

	public static WebViewController newInstanceWithString(String string, String title) {
		WebViewController fragment = new WebViewController();
		Bundle args = fragment.getArguments();
		args.putString(kString, string);
		args.putString("pageTitle", title);
		return fragment;
	}
	
	/**
	 * Writes into the arguments bundle, so it must run before onCreateView reads the flag.
	 */
	public void hideButtons() {
		this.args.putBoolean(kHideButtons, true);
	}
	
	/**
	 * rotatable is set before setArguments, so every factory method starts from a bundle that
	 * already carries it.
	 */
	public WebViewController() {
		this.args = new Bundle();
		this.args.putBoolean("rotatable", true);
		this.setArguments(this.args);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.isDialog = this.getShowsDialog();
		this.pa = (BaseMainActivity)this.getActivity();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(this.isDialog ? R.layout.fragview_web_dialog : R.layout.fragview_web, container, false);
		this.args = this.getArguments();
		this.setHasOptionsMenu(true);
		RelativeLayout buttonBar = (RelativeLayout)view.findViewById(R.id.buttonBar);
		// OR-ing 0xff000000 forces the alpha byte to fully opaque, whatever alpha the theme colour
		// has.
		buttonBar.setBackgroundColor(0xff000000 | ResortApp.instance.getColor(R.color.barThemeColor));
		forwardButton = (ImageButton)view.findViewById(R.id.forwardButton);
		// The button listeners read the webView field only when tapped, so the field can be
		// assigned later in this method.
		forwardButton.setOnClickListener(v -> webView.goForward());
		backButton = (ImageButton)view.findViewById(R.id.backButton);
		backButton.setOnClickListener(v -> webView.goBack());
		doneButton = (Button)view.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(view1 -> dismissAllowingStateLoss());
		// Hides the whole button bar when hideButtons was called before the view was built.
		if (this.args.getBoolean(kHideButtons))
			buttonBar.setVisibility(View.GONE);
		webView = (WebView)view.findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		// JavaScript, pop-up windows and DOM storage are enabled; pinch zoom works without
		// on-screen controls, and pages start zoomed out to their overview width.
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebPageClient(this, 1));
		
		// Priority is a saved WebView state first, then an HTML string, then the url; the first
		// two return at once.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
			return view;
		} else if (this.args.getString(kString) != null) {
			webView.loadDataWithBaseURL(null, ConfigUtils.htmlHeader + this.args.getString(kString), "text/html", "utf-8", null);
			return view;
		}

		String url = this.args.getString(kURL);
		if (url != null) {
			if (!url.contains("://"))
				url = "http://" + url;
			else if (url.startsWith("dynamic://")) {
				String destination = ResortApp.resortApi.settings.getString("directionsBase");
				url = "https://www.google.com/maps/dir/?api=1&destination=" + destination + "&travelmode=driving";
			} else if (url.startsWith("file://")) {
				if (!url.matches(".*\\.[a-z0-9]*$"))
					url += ".html";
				else if (url.endsWith(".pdf")) {
					Intent docIntent = new Intent(Intent.ACTION_VIEW);
					String path = url.substring(7);
					Uri pdfUri = null;
					// The cache copy is named after the page title rather than the asset name.
					String fname = this.args.getString("pageTitle") + ".pdf";
					try {
						// view PDF file using devices pdf reading app
						File outputFile = new File(ResortApp.appContext.getCacheDir(), fname);
						InputStream inData = ResortApp.appContext.getAssets().open("pdfs/" + path);
						OutputStream outData = new FileOutputStream(outputFile);
						// Copies in 4096-byte chunks until read returns 0 or -1 at the end of the
						// stream.
						byte[] transfer = new byte[4096];
						int read;
						while ((read = inData.read(transfer)) > 0)
							outData.write(transfer, 0, read);
						outData.close();
						inData.close();
						// FileProvider gives the viewer a content URI for the cache file; the
						// authority, the package name plus .fileprovider, has to match the
						// provider declared for the app.
						pdfUri = FileProvider.getUriForFile(ResortApp.appContext, ResortApp.packageName + ".fileprovider", outputFile);
					} catch (Exception e) {
						// Any failure in the copy or the URI lookup leaves pdfUri null, which
						// leads to the toast below.
						e.printStackTrace();
					}
					if (pdfUri != null) {
						// Pops the top back-stack entry before the outside viewer starts.
						pa.getSupportFragmentManager().popBackStack(null, 0);
						docIntent.setDataAndType(pdfUri, "application/pdf");
						docIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						try {
							startActivity(docIntent);
							// Returning null leaves this fragment with no view, since the PDF is
							// shown by another app.
							return null;
						} catch (Exception e) {
						}
					}
					// Reached when the copy failed or no installed app accepted the PDF intent, in
					// which case startActivity throws.
					ResortApp.showToast(Toast.LENGTH_SHORT, "Unable to display PDF document");
					return null;
				}
			}
			if (ResortApp.isNetworkAvailable()) {
	            webView.getSettings().setUseWideViewPort(true);
	            // Remote .pdf and .docx files load through the Google Docs viewer, with the full
	            // url URL-encoded as its url parameter. If encoding fails, the original url is
	            // loaded.
	            if (url.endsWith(".pdf") || url.endsWith(".docx"))
	            	try {
	            		url = "http://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
				webView.loadUrl(url);
			}
		}
		return view;
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	@Override public void onStart() {
		super.onStart();
		// Dialog-only window setup: no top margin on the WebView, a full-screen window with a
		// transparent background, and a visible done button. With hidden buttons, the dialog also
		// cannot be cancelled.
		if (this.isDialog) {
			if (this.args.getBoolean(kHideButtons))
				this.setCancelable(false);
			ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams)this.webView.getLayoutParams();
			cParams.topMargin = 0;
			webView.setLayoutParams(cParams);
			this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.getDialog().getWindow().setBackgroundDrawable(ResortApp.transparentDrawable);
			this.doneButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		try {
			// Pairs with restoreState in onCreateView. A failure is printed, and the fragment's
			// own state is still saved.
			this.webView.saveState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override public void onResume() {
		super.onResume();
		this.webView.onResume();
	}
	
	/**
	 * The WebView is paused before super.onPause, mirroring onResume, where it resumes after
	 * super.onResume.
	 */
	@Override public void onPause() {
		this.webView.onPause();
		ResortApp.showSpinner(null);
		super.onPause();
	}
	
	@Override public void onDestroyView() {
		// Loads an empty URL before the view is destroyed, replacing whatever page was showing.
		this.webView.loadUrl("");
		super.onDestroyView();
	}

}
