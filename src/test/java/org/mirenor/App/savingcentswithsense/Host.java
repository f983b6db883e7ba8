package org.mirenor.App.savingcentswithsense;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// Hosts the app as Android does: starts Launch with the intent extras and runs its main thread until
// the page is loaded. Each test starts with IO's files folder and the Service's flag forgotten.
@RunWith(RobolectricTestRunner.class)
public abstract class Host
{
	private final List<ActivityController<Launch>> launched = new ArrayList<>();

	@Before
	public void forgetStatics()
	{
		// IO caches its files path and Service its running flag in statics that Robolectric does
		// not reset between tests. Stale values would carry over from the previous test.
		ReflectionHelpers.setStaticField(IO.class, "filesPath", null);
		ReflectionHelpers.setStaticField(Service.class, "running", false);
	}

	@After
	public void destroyLaunched()
	{
		for (ActivityController<Launch> controller : launched)
		{
			// Tests may destroy a launch themselves, so an activity that is already destroyed is
			// skipped.
			if (!controller.get().isDestroyed()) { controller.pause().stop().destroy(); }
		}
	}

	ActivityController<Launch> launch(String hostname, String splash)
	{
		// The alias is always Config.ALIAS; only the hostname and splash vary.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("alias", Config.ALIAS).putExtra("hostname", hostname).putExtra("splash", splash);
		ActivityController<Launch> controller = Robolectric.buildActivity(Launch.class, intent).setup();
		launched.add(controller);
		return controller;
	}

	static String awaitPage(Launch launch) throws InterruptedException
	{
		// Waits up to 200 rounds of 50 ms, about 10 s. It stops early once a page has loaded, or
		// when no WebView was made, as on the offline screen.
		for (int i = 0; i < 200 && launch.appView != null && shadowOf(launch.appView).getLastLoadedUrl() == null; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Gives null for the offline screen, or when no page loaded in time.
		return launch.appView == null ? null : shadowOf(launch.appView).getLastLoadedUrl();
	}

	// the texts that a view shows, its children's in order
	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) { texts.add(((TextView)view).getText().toString()); }
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) { texts.addAll(texts(((ViewGroup)view).getChildAt(i))); }
		return texts;
	}
}
