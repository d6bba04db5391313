package de.dalralia.rivercruise;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The review tab: shows the app's review page in a WebView.
 */
public class WebViewFragment extends SherlockFragment {
	private static final String URL = "https://play.google.com/store/apps/details?id=de.dalralia.rivercruise";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WebView webView = new WebView(getSherlockActivity());
		// Follow links inside the view instead of handing them to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(URL);
		return webView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle("Review");
	}
}
