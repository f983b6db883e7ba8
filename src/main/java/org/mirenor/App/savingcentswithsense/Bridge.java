package org.mirenor.App.savingcentswithsense;

import android.view.View;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;

// The PhoneGap plugin that the web app calls by this class's name (config.js's %PLATFORM_BRIDGE%)
public class Bridge extends Plugin implements Config
{
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId)
	{
		// Both known actions answer OK at once. "show" only queues its view change, because views
		// may be changed only on the UI thread.
		if (action.equals("progress"))
		{
			Launch.advanceProgress();
		}
		else if (action.equals("show")) // the page is ready: the splash gives way to it
		{
			final Env env = Env.getInstance();
			ctx.runOnUiThread(new Runnable()
			{
				public void run()
				{
					env.mjbSplashView.setVisibility(View.GONE);
					env.root.setVisibility(View.VISIBLE);
				}
			});
		}
		else
		{
			// Any other action, such as "dance", answers INVALID_ACTION.
			return new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		return new PluginResult(PluginResult.Status.OK);
	}
}
