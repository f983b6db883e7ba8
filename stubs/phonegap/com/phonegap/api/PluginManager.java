// Stand-in for PhoneGap's plugin manager (PhoneGap is served by no registry): the page calls
// exec() on it, and it runs the plugin class named by service against the DroidGap.
package com.phonegap.api;

import android.webkit.JavascriptInterface;

import com.phonegap.DroidGap;

import org.json.JSONArray;

public class PluginManager
{
	private final DroidGap ctx;

	public PluginManager(DroidGap ctx) { this.ctx = ctx; }

	@JavascriptInterface
	public String exec(String service, String action, String callbackId, String args, boolean async)
	{
		try
		{
			Plugin plugin = (Plugin)Class.forName(service).getDeclaredConstructor().newInstance();
			plugin.ctx = ctx;
			return plugin.execute(action, new JSONArray(args), callbackId).getJSONString();
		}
		catch (Exception e) { return new PluginResult(PluginResult.Status.ERROR).getJSONString(); }
	}
}
