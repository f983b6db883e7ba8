/*
 * Runs full launches of Launch and Service against an AppServer started fresh for each test on a
 * free port. The server serves a temporary copy of the sample files and a three-message file.
 * Between launches, tests rewrite server files to force an update, add a route that fails, capture
 * stdout to count registrations, and wake the Service's wait by notifying it. Each test depends on
 * Host resetting the statics and destroying every launched activity.
 */
package org.mirenor.App.savingcentswithsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import appserver.AppServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

// The jobs that go through the app server: the stand-in AppServer on a free loopback port, serving a
// copy of stubs/server's sample files.
public class AppServerTest extends Host
{
	/**
	 * The folder is deleted after each test, so every test starts from unchanged copies.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File files;
	private File messages;
	private HttpServer server;
	private String hostname;

	@Before
	public void startServer() throws Exception
	{
		files = temp.newFolder("files");
		// The path is relative, so this needs the project root as the working directory. If the
		// folder is missing, listFiles returns null and the loop throws a NullPointerException.
		for (File file : new File("stubs/server/files").listFiles()) { Files.copy(file.toPath(), new File(files, file.getName()).toPath()); }
		messages = temp.newFile("messages.txt");
		// The uids are 1, 2 and 3 in that order. The server answers "new" with the Three line, uid
		// 1 with Two, and uid 3 with {}, since no line follows it.
		Files.writeString(messages.toPath(), "{\"uid\":\"1\",\"title\":\"One\",\"message\":\"first\"}\n{\"uid\":\"2\",\"title\":\"Two\",\"message\":\"second\"}\n{\"uid\":\"3\",\"title\":\"Three\",\"message\":\"third\"}\n");
		// Port 0 lets the system choose a free port; the real port is read back on the next line.
		server = AppServer.start(0, files, messages);
		hostname = "localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() { server.stop(0); }

	private Launch launchAndAwaitPage() throws Exception
	{
		Launch launch = launch(hostname, null).get();
		awaitPage(launch);
		return launch;
	}

	/**
	 * The server's version for a file is a CRC32 of its content, so new content shows up as a
	 * changed revision on the next launch.
	 */
	private void changeOnServer(String name, String contents) throws Exception { Files.writeString(new File(files, name).toPath(), contents); }

	@Test
	public void updateDownloadsChangedFilesIntoANewLaunchDirAndCopiesTheRest() throws Exception
	{
		Launch first = launchAndAwaitPage();
		JSONObject config = IO.readConfig(first);
		String dir = (String)config.get("launch-dir");
		// The parsed objects are compared rather than the text, so key order does not matter.
		assertEquals(JSONValue.parse(new String(Env.downloadURL("http://" + hostname + "/json/revisions"))), config.get("current-files"));
		assertEquals(IO.uri(first, dir + "android.html"), awaitPage(first));
		// With the server reachable, nothing is installed at the files root; everything goes into
		// the launch dir.
		assertFalse(IO.exists(first, "engine.js"));
		String configJs = IO.read(first, dir + "config.js");
		assertTrue(configJs.contains("bridge: \"" + Bridge.class.getName() + "\""));
		// Every platform placeholder in config.js must have been replaced.
		assertFalse(configJs.contains("%PLATFORM_"));

		IO.write(first, dir + "android.html", "copied".getBytes()); // a downloaded copy would not say so
		changeOnServer("engine.js", "var engine = {};");
		// Only engine.js changed, so this launch should download engine.js and copy android.html
		// from the old dir.
		Launch second = launchAndAwaitPage();
		String newDir = (String)IO.readConfig(second).get("launch-dir");
		assertNotEquals(dir, newDir);
		assertEquals(IO.uri(second, newDir + "android.html"), awaitPage(second));
		assertEquals("copied", IO.read(second, newDir + "android.html"));
		assertEquals("var engine = {};", IO.read(second, newDir + "engine.js"));
		// The old launch dir is removed once the new one is in use.
		assertFalse(new File(IO.path(second, dir)).exists());
	}

	@Test
	public void aDownloadThatFailsKeepsTheOldLaunchDirAndConfig() throws Exception
	{
		Launch first = launchAndAwaitPage();
		String config = IO.read(first, "config.json");
		String dir = (String)IO.readConfig(first).get("launch-dir");
		changeOnServer("engine.js", "var engine = {};");
		changeOnServer("broken.js", "listed, but its download fails");
		// broken.js is listed in revisions because it is a file in the folder. HttpServer picks
		// the longest matching context, so this route answers 500 in place of "/json/file/".
		server.createContext("/json/file/broken.js", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });

		Launch second = launchAndAwaitPage();
		// Because one download failed, config.json stays the same byte for byte, the page still
		// comes from the old dir, and the old dir keeps the old engine.
		assertEquals(config, IO.read(second, "config.json"));
		assertEquals(IO.uri(second, dir + "android.html"), awaitPage(second));
		assertNotEquals("var engine = {};", IO.read(second, dir + "engine.js"));
	}

	@Test
	public void aFirstLaunchRegistersTheDeviceAndALaterOneDoesNot() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Fixes ANDROID_ID so the registration line has the known "android-id@" prefix.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The server prints "registered device ... as <id>" in this same JVM. Autoflush makes the
		// text visible to the assertions.
		System.setOut(new PrintStream(printed, true));
		try
		{
			Launch first = launchAndAwaitPage();
			String id = IO.read(first, "UUID");
			// The server keeps the form in a TreeMap, so the keys print sorted and model, name and
			// uuid appear next to each other in that order.
			assertTrue(printed.toString().contains("model=" + Build.MODEL + ", name=" + Build.PRODUCT + ", uuid=android-id@"));
			assertTrue(printed.toString().contains(" as " + id + "\n"));

			changeOnServer("engine.js", "var engine = {};");
			Launch second = launchAndAwaitPage();
			assertEquals(id, IO.read(second, "UUID"));
			// One occurrence splits the text into two pieces, and 2 - 1 = 1, so the second launch
			// did not register again.
			assertEquals(1, printed.toString().split("registered device").length - 1);
		}
		finally { System.setOut(out); }
	}

	// wakes the Service's poll as its ten minutes would, until done
	private static boolean poll(Service service, Callable<Boolean> done) throws Exception
	{
		// At most 40 rounds of 50 ms, about two seconds. The condition is checked before each
		// round and once more at the end for the result.
		for (int i = 0; i < 40 && !done.call(); i++)
		{
			// notify needs the service's monitor; without the synchronized block it throws
			// IllegalMonitorStateException.
			synchronized (service) { service.notify(); }
			Thread.sleep(50);
			// Runs main-looper tasks the service posted, such as showing a dialog.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.call();
	}

	@Test
	public void aPushMessageShowsAsADialogWhileTheAppIsUpAndNoneFollowsTheLast() throws Exception
	{
		Launch launch = launchAndAwaitPage();
		ServiceController<Service> service = Robolectric.buildService(Service.class).create();
		// No last uid is stored yet. The expected Three is the last line, which is what the server
		// answers for "new".
		assertTrue(poll(service.get(), () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Three", shadowOf(dialog).getTitle().toString());
		assertEquals("third", shadowOf(dialog).getMessage().toString());
		assertEquals("3", ((JSONObject)IO.readConfig(launch).get("last-notification-uid")).get("uid"));
		service.destroy();

		// Clears the first dialog so that a stale one cannot make the next poll succeed.
		ShadowAlertDialog.reset();
		service = Robolectric.buildService(Service.class).create();
		// After uid 3 the server answers {}, so no dialog should appear within the 40 rounds.
		assertFalse(poll(service.get(), () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		service.destroy();
	}

	@Test
	public void aPushMessageWhileTheAppIsDownIsANotificationThatOpensLaunch() throws Exception
	{
		ActivityController<Launch> controller = launch(hostname, null);
		awaitPage(controller.get());
		// Pausing and stopping puts the app in the background before the service polls.
		controller.pause().stop();
		JSONObject config = IO.readConfig(controller.get());
		// Seeding uid 1 makes the server's next answer the Two line.
		config.put("last-notification-uid", JSONValue.parse("{\"uid\":\"1\"}"));
		IO.storeConfig(controller.get(), config);

		ServiceController<Service> service = Robolectric.buildService(Service.class).create();
		NotificationManager notifications = (NotificationManager)service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(poll(service.get(), () -> !shadowOf(notifications).getAllNotifications().isEmpty()));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Two", notification.tickerText.toString());
		// Tapping the notification must open Launch.
		assertEquals(Launch.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		service.destroy();
	}
}
