/*
 * Exercises Launch when no server can be reached. It covers the first-run install of the bundled
 * engine asset, the offline screen when there is no network and nothing installed, reuse of an
 * installed page while offline, and the splash with a single Service start. It also covers plugin
 * calls going from the page through PluginManager into Bridge. Network loss is simulated by
 * setting the shadow ConnectivityManager's active network to null, which Env.isOnline treats as
 * offline.
 */
package org.mirenor.App.savingcentswithsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.phonegap.api.PluginManager;

import java.io.File;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

// Launch as the host starts it, with no app server to reach (nothing listens on port 1).
public class LaunchTest extends Host
{
	/**
	 * Every Env request here ends in an IOException and returns null.
	 */
	private static final String NO_SERVER = "localhost:1";

	@Test
	public void firstLaunchInstallsTheBundledEngine() throws Exception
	{
		Launch launch = launch(NO_SERVER, null).get();
		awaitPage(launch);
		// The installed file must match the asset byte for byte.
		assertEquals(IO.read(launch.getAssets().open("engine.js")), IO.read(launch, "engine.js"));
		assertEquals("{\"engine.js\":\"1.0.3\"}", ((JSONObject)IO.readConfig(launch).get("current-files")).toJSONString());
		IO.mkdir(launch, "copy");
		// The copy keeps the file's name inside the target folder.
		assertTrue(IO.copy(launch, "engine.js", "copy"));
		assertEquals(IO.read(launch, "engine.js"), IO.read(launch, "copy" + File.separator + "engine.js"));
	}

	@Test
	public void firstLaunchOfflineShowsTheOfflineScreenWhoseExitFinishes()
	{
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Launch launch = launch(NO_SERVER, null).get();
		Env env = Env.getInstance();
		// The title, message and Exit button texts, in order; texts walks the children depth
		// first.
		assertEquals(Arrays.asList("Offline mode", "Internet connection is not available, please check your connection settings and re-run the application to complete the installation process.", "Exit"), texts(env.mjbSplashView));
		assertTrue(env.mjbSplashView.getBackground() instanceof BitmapDrawable);
		// No page was loaded, so DroidGap never created its WebView.
		assertNull(launch.appView);
		// Child 2 is the Exit button, matching the third text above.
		env.mjbSplashView.getChildAt(2).performClick();
		assertTrue(launch.isFinishing());
	}

	@Test
	public void offlineAfterAnInstallStillOpensTheInstalledPage() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		JSONObject config = IO.readConfig(app);
		// A stored launch-dir makes isFirstRun false. The offline path must then load
		// 1/android.html; only the URL is checked, not the file.
		config.put("launch-dir", "1/");
		IO.storeConfig(app, config);
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Launch launch = launch(NO_SERVER, null).get();
		assertEquals(IO.uri(launch, "1/android.html"), awaitPage(launch));
	}

	@Test
	public void launchShowsTheSplashLoadsThePageAndStartsTheServiceOnce() throws Exception
	{
		ActivityController<Launch> controller = launch(NO_SERVER, null);
		Launch launch = controller.get();
		Env env = Env.getInstance();
		assertTrue(env.mjbSplashView.getBackground() instanceof BitmapDrawable);
		// Shows 0% before any progress call.
		assertEquals(Arrays.asList("0%"), texts(env.mjbSplashView));
		// The spinner sits two levels deep: inside the splash's first child, then that child's
		// first child.
		ViewGroup progress = (ViewGroup)((ViewGroup)env.mjbSplashView.getChildAt(0)).getChildAt(0);
		assertTrue(progress.getChildAt(0) instanceof ProgressBar);
		// With no launch-dir and no server, the page loads from the files root.
		assertEquals(IO.uri(launch, "android.html"), awaitPage(launch));
		// Root stays invisible until the bridge's "show" action.
		assertEquals(View.INVISIBLE, launch.root.getVisibility());
		// Robolectric logs WebView calls made off its thread under this tag.
		assertEquals(Arrays.asList(), ShadowLog.getLogsForTag("WebView")); // no WebView call off its thread

		ShadowApplication shadowApp = shadowOf(launch.getApplication());
		Intent started = shadowApp.getNextStartedService();
		assertEquals(Service.class.getName(), started.getComponent().getClassName());
		// Creating the service from the started intent means the restart below must not start a
		// second one.
		ServiceController<Service> service = Robolectric.buildService(Service.class, started).create();
		controller.pause().stop().restart().resume();
		assertNull(shadowApp.getNextStartedService());
		service.destroy();
	}

	@Test
	public void pageCallsReachTheBridgeThroughThePluginManager() throws Exception
	{
		Launch launch = launch(NO_SERVER, null).get();
		awaitPage(launch);
		Env env = Env.getInstance();
		PluginManager plugins = (PluginManager)shadowOf(launch.appView).getJavascriptInterface("PluginManager");
		String bridge = Bridge.class.getName();

		// One progress call moves the splash from 0% to 20%.
		assertEquals("{\"status\":\"OK\"}", plugins.exec(bridge, "progress", "1", "[]", false));
		// The splash text changes on the main looper, so idle it before reading.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("20%"), texts(env.mjbSplashView));

		plugins.exec(bridge, "show", "2", "[]", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, env.mjbSplashView.getVisibility());
		assertEquals(View.VISIBLE, launch.root.getVisibility());

		// An unknown action returns INVALID_ACTION. PluginManager reports ERROR only when an
		// exception is thrown.
		assertEquals("{\"status\":\"INVALID_ACTION\"}", plugins.exec(bridge, "dance", "3", "[]", false));
	}
}
