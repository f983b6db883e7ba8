// Stand-in for PhoneGap's plugin base class (PhoneGap is served by no registry).
package com.phonegap.api;

import com.phonegap.DroidGap;

import org.json.JSONArray;

public abstract class Plugin
{
	public DroidGap ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);
}
