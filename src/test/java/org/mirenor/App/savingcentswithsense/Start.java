package org.mirenor.App.savingcentswithsense;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;

// The start (README): runs the app as Android does against the app server at -Dhostname, with the
// -Dsplash image when given, and prints what it shows. Run by name, not by `mvn test`:
//   mvn -q test -Dtest=Start -Dhostname=localhost:8080
public class Start extends Host
{
	@Test
	public void start() throws Exception
	{
		// Falls back to Config.HOSTNAME when -Dhostname is absent. A null splash means no -Dsplash
		// was given.
		Launch launch = launch(System.getProperty("hostname", Config.HOSTNAME), System.getProperty("splash")).get();
		String page = awaitPage(launch);
		Intent service = shadowOf(launch.getApplication()).getNextStartedService();
		// Robolectric only records started services; creating the Service here runs it, so its
		// running flag can be printed.
		if (service != null) { Robolectric.buildService(Service.class, service).create(); }

		// A null page means the offline screen was shown or the page did not load in time.
		System.out.println((page == null ? "offline screen: " : "splash: ") + texts(Env.getInstance().mjbSplashView));
		System.out.println("page: " + page);
		System.out.println("service running: " + Service.isRunning());
		Path files = launch.getFilesDir().toPath();
		try (Stream<Path> installed = Files.walk(files))
		{
			installed.filter(Files::isRegularFile).forEach(file -> System.out.println("installed: " + files.relativize(file)));
		}
	}
}
