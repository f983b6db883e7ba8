// Stand-in for PhoneGap's DroidGap (PhoneGap is served by no registry): an Activity holding the
// page's WebView, with only the members that Saving Cents With Sense calls.
package com.phonegap;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.phonegap.api.PluginManager;

public class DroidGap extends Activity
{
	public LinearLayout root;
	public WebView appView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
	}

	public void init()
	{
		appView = new WebView(this);
		root.addView(appView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		appView.addJavascriptInterface(new PluginManager(this), "PluginManager");
	}

	public void loadUrl(String url)
	{
		if (appView == null) { init(); }
		appView.loadUrl(url);
	}
}
