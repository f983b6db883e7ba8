/*
 * Keeps one registered instance holding the screen's size in density-independent units and the
 * splash and app views, plus static helpers for networking, device identifiers, bitmaps, spinners
 * and dialogs. register must come before getInstance, and deregister sets the instance back to
 * null. Network calls all go through request: downloadURL sends a GET, and uploadURL URL-encodes a
 * map into a form body and POSTs it. Both give null for any status other than 200 and for any I/O
 * failure. The alias and hostname are static, start as Config's values and change only through
 * setAppDetails.
 */
package org.mirenor.App.savingcentswithsense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class Env implements Config
{
	static Activity activity;
	private static Env instance;
	/**
	 * These are static, so they survive deregister and any new instance made by register.
	 */
	private static String appAlias = ALIAS;
	private static String appHostname = HOSTNAME;

	final AssetManager assets;
	/**
	 * Width, height and status bar height are in dp, not raw pixels.
	 */
	final int displayWidth;
	final int displayHeight;
	final int statusBarHeight;
	final float displayDensity;
	final FrameLayout mjbAppView;
	final LinearLayout mjbSplashView;
	final LinearLayout root;

	private Env(Activity activity, LinearLayout root)
	{
		Resources res = activity.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		assets = activity.getAssets();
		displayDensity = metrics.density;
		// For example, 1080 pixels wide at density 3.0 gives 360.
		displayWidth = Math.round(metrics.widthPixels / displayDensity);
		displayHeight = Math.round(metrics.heightPixels / displayDensity);
		// The height is looked up by name among the platform's "android" resources, then turned
		// from pixels into dp, so 72 px at density 3.0 gives 24. If the name is not found,
		// getDimensionPixelSize throws Resources.NotFoundException.
		statusBarHeight = Math.round(res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android")) / displayDensity);
		mjbAppView = new FrameLayout(activity);
		mjbSplashView = new LinearLayout(activity);
		// Vertical, so the splash's children stack from top to bottom.
		mjbSplashView.setOrientation(LinearLayout.VERTICAL);
		this.root = root;
	}

	static Env register(Activity activity, LinearLayout root)
	{
		// Each call replaces the previous instance; code still holding the old one keeps the old
		// views.
		instance = new Env(activity, root);
		return instance;
	}

	/**
	 * Null before the first register and after deregister.
	 */
	static Env getInstance() { return instance; }

	static void deregister() { instance = null; }

	static void setAppDetails(String alias, String hostname)
	{
		appAlias = alias;
		appHostname = hostname;
	}

	static String getAppHostname() { return appHostname; }

	static String getSystemVersion() { return Build.VERSION.RELEASE; }

	static boolean isOnline(Context ctx)
	{
		// getActiveNetworkInfo gives null when there is no default network, and that counts as
		// offline.
		NetworkInfo network = ((ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	// no app files have been installed from the server yet
	static boolean isFirstRun(Context ctx) { return !IO.readConfig(ctx).containsKey("launch-dir"); }

	static byte[] downloadURL(String url) { return request(url, null); }

	static byte[] uploadURL(String url, Map params)
	{
		StringBuilder form = new StringBuilder();
		try
		{
			// Keys and values must be Strings. Any other type fails the cast with a
			// ClassCastException, which the IOException catch does not take.
			for (Iterator entries = params.entrySet().iterator(); entries.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)entries.next();
				// "&" goes before every pair except the first, and order follows the map's
				// iteration. For example, {a: "1 2", b: "x&y"} becomes "a=1+2&b=x%26y".
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode((String)entry.getKey(), "UTF-8"));
				form.append('=').append(URLEncoder.encode((String)entry.getValue(), "UTF-8"));
			}
		}
		catch (IOException e) { return null; }
		// After URL-encoding the form is plain ASCII, so the default charset of getBytes yields
		// the same bytes.
		return request(url, form.toString().getBytes());
	}

	// GET, or POST of a form when there is one; the body on 200, else null
	private static byte[] request(String url, byte[] form)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			if (form != null)
			{
				// Must be set before getOutputStream. It makes HttpURLConnection send a POST
				// instead of a GET.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = connection.getOutputStream();
				os.write(form);
				// The body is closed before getResponseCode, which sends the request and reads the
				// status.
				os.close();
			}
			// A 404 or 500 gives the same null as an I/O error, so callers cannot tell the two
			// apart.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? IO.readBytes(connection.getInputStream()) : null;
		}
		catch (IOException e) { return null; }
		finally
		{
			// Runs on every path, including the ones that return null.
			if (connection != null) { connection.disconnect(); }
		}
	}

	static String getUniqueID(Context ctx) { return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }

	static String getWifiMac(Context ctx)
	{
		WifiInfo info = ((WifiManager)ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, boolean filter)
	{
		// A null bitmap passes through as null instead of failing in createScaledBitmap.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, filter);
	}

	static ProgressBar createSpinner(Context ctx)
	{
		ProgressBar spinner = new ProgressBar(ctx);
		// Indeterminate, so it spins without a value; it is drawn with the app's loading drawable.
		spinner.setIndeterminate(true);
		spinner.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.loading));
		return spinner;
	}

	static void notify(Activity activity, String title, String message)
	{
		// The null listener means OK only dismisses the dialog.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	static void finish(final Activity activity, String message)
	{
		// The activity finishes only when OK is tapped. Dismissing with Back, which the builder
		// allows by default, just closes the dialog.
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { activity.finish(); }
		}).show();
	}
}
