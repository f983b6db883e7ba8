/*
 * Startup activity that shows a splash screen with a percentage counter, brings the locally stored
 * web app files up to date with the server, and then loads android.html into the WebView.
 * setupInitialState seeds the stored files on a fresh install. A worker thread started in onCreate
 * fetches a registration UUID if needed, then runs updateAppFiles, which downloads changed files
 * into a new directory and switches the config to it. The worker finally posts launchApp through
 * the static handler. The static step and steps counters are shared with that thread through
 * advanceProgress and updateProgress. On a first run with no network, an offline screen is shown
 * instead.
 */
package org.mirenor.App.savingcentswithsense;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.phonegap.DroidGap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Launch extends DroidGap implements Config
{
	private final String ACTIVITY = Launch.class.getName();
	/**
	 * Completed and total progress units, static so the static advanceProgress can reach them from
	 * the update thread; steps is reset to 5 in onResume and grows by the number of files to
	 * download.
	 */
	private static int steps;
	private static int step;
	private final String newLaunchDir;
	private byte[] uuid;
	private ProgressBar downloading;
	private TextView percentage;
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds the
	 * activity; the worker thread posts launchApp and updateProgress through it so view work
	 * happens there.
	 */
	static Handler handler;
	private String launchDir;
	private String splashFilePath;
	/**
	 * Read in setupInitialState; it holds current-files (file name to version) and launch-dir, and
	 * updateAppFiles rewrites both after a successful install.
	 */
	private JSONObject config;

	public void gaStopTracker() { }

	public Launch()
	{
		this.handler = new Handler();
		launchApp = new Runnable()
		{
			public void run()
			{
				// launchDir is read when this runs, not when it is created, so a directory
				// switched by updateAppFiles is picked up.
				Launch.this.loadUrl(IO.uri(Launch.this, Launch.this.launchDir + "android.html"));
			}
		};
		updateProgress = new Runnable()
		{
			public void run()
			{
				if (Launch.steps > 0)
				{
					// The float cast avoids integer division; e.g. step 2 of steps 8 gives
					// round(0.25 * 100) = 25%, while with steps at 0 the text is left as it is.
					int advancement = Math.round(((float) Launch.step / Launch.steps) * 100);
					Launch.this.percentage.setText(advancement + "%");
				}
			}
		};
		// A fresh directory named by the current time in milliseconds, so new files never
		// overwrite the set the app is running from; it is only created when something must be
		// downloaded.
		this.newLaunchDir = System.currentTimeMillis() + File.separator;
	}

	static Runnable launchApp;

	/**
	 * Called from the update thread once per attempted download; the text change is posted because
	 * views may only be changed on the handler's thread.
	 */
	static void advanceProgress() { Launch.step++; Launch.handler.post(updateProgress); }
	static Runnable updateProgress;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Intent intent = getIntent();
		splashFilePath = intent.getStringExtra("splash");
		String appAlias = intent.getStringExtra("alias");
		String appHostName = intent.getStringExtra("hostname");
		// The app details are replaced only when both extras are present and non-empty.
		if (appAlias != null && !appAlias.equals("") && appHostName != null && !appHostName.equals(""))
		{
			Env.setAppDetails(appAlias, appHostName);
		}

		final Env env = Env.register(this, this.root);

		setupInitialState(env);
		// Only a first run without network is blocked; any later start, online or not, goes on
		// with whatever files are already stored.
		if (!Env.isOnline(this) && Env.isFirstRun(this)) // initiate offline mode
		{
			showOfflineMode(env);
		}
		else // normal initiation
		{
			setupViews(env);
			showSplashImage(env);
			// The cache directory is cleared and WebView caching is turned off, so pages always
			// come from the stored files; a SecurityException while erasing is ignored.
			try { IO.erase(this.getCacheDir(), false); } catch (SecurityException e) { }
			appView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			updateNetworkStatus();

			// Network work runs off the UI thread; launchApp is posted at the end whether or not
			// the update ran or succeeded.
			new Thread()
			{
				public void run()
				{
					Looper.prepare();
					uuid = Registration.readInstallationUUID(Launch.this);
					if (Env.isOnline(Launch.this))
					{
						// A server UUID is only requested when none is stored; updateAppFiles
						// writes it to storage only after a successful install.
						if (uuid == null && env != null)
						{
							uuid = Registration.downloadInstallationUUID(Launch.this, Env.getSystemVersion());
						}

						updateAppFiles(env);
					}

					Launch.handler.post(Launch.launchApp);
				}
			}.start();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Env.deregister();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Bootstrap.register(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Env env = Env.getInstance();
		// Makes this activity the target for Env helpers and for the Service's in-app
		// notifications until onPause clears it.
		Env.activity = this;

		this.setContentView(env.mjbAppView);
		// The root and splash views are attached to the shared container on each resume and
		// detached in onPause, since a view can have only one parent at a time.
		env.mjbAppView.addView(this.root);
		env.mjbAppView.addView(env.mjbSplashView);

		// prepare progress bar
		step = 0;
		// Baseline of five progress units before downloads are counted; step starts again from
		// zero.
		steps = 4 + 1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Env.activity = null;

		// Replacing the content view detaches the shared container from this activity before its
		// children are removed.
		this.setContentView(new TextView(this));

		Env env = Env.getInstance();
		if (env != null)
		{
			env.mjbAppView.removeView(this.root);
			env.mjbAppView.removeView(env.mjbSplashView);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private void setupInitialState(Env env)
	{
		this.config = IO.readConfig(this);
		// An empty launch-dir means the files sit at the storage root, which is where a fresh
		// install puts them.
		this.launchDir = (String)config.get("launch-dir");
		if (this.launchDir == null)
		{
			this.launchDir = "";
		}

		// fresh install
		JSONObject currentFiles = (JSONObject)config.get("current-files");
		// With no recorded files this is treated as a fresh install.
		if (currentFiles == null || currentFiles.isEmpty())
		{
			currentFiles = new JSONObject();
			boolean ok = true;
			InputStream is = null;
			// pairs of file name and file version
			String[] files = new String[]{"engine.js", "1.0.3"};
			for (int loop = 0; loop < files.length; loop += 2)
			{
				try
				{
					String fileName = files[loop];
					String fileVersion = files[loop + 1];
					is = env.assets.open(fileName);
					IO.write(this, fileName, is);
					currentFiles.put(fileName, fileVersion);
				}
				catch (IOException e)
				{
					ok = false;
				}
				finally
				{
					if (is != null)
					{
						try { is.close(); } catch (IOException e) { }
					}
				}
			}

			// The config is saved only if every copy succeeded, so after a failed copy
			// current-files stays empty and the seeding is retried on the next start.
			if(ok) { this.config.put("current-files",currentFiles); IO.storeConfig(this,this.config); }
		}
	}

	private void showOfflineMode(Env env)
	{
		InputStream is = null;
		try
		{
			// Usable height leaves out the status bar; e.g. 800 minus 25 gives 775, so the text's
			// bottom padding below is 775/2 - 150 = 237.
			int height = env.displayHeight - env.statusBarHeight;

			is = env.assets.open("offline.png");
			Bitmap offlineBitmap = Env.resizeBitmap(BitmapFactory.decodeStream(is), env.displayWidth, height, false);

			TextView title = new TextView(this);
			title.setText("Offline mode");
			title.setTextColor(Color.WHITE);
			title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setPadding(0, 0, 0, 20);

			TextView text = new TextView(this);
			text.setText("Internet connection is not available, please check your connection settings and re-run the application to complete the installation process.");
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setPadding(0, 0, 0, height / 2 - 150);

			Button exit = new Button(this);
			exit.setGravity(Gravity.CENTER);
			exit.setText("Exit");
			exit.setPadding(40, 0, 40, 0);
			exit.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					Launch.this.finish();
				}
			});

			BitmapDrawable offline = new BitmapDrawable(offlineBitmap);
			offline.setGravity(Gravity.FILL);
			offline.setFilterBitmap(true);
			offline.setLevel(10000);
			offline.setDither(true);

			env.mjbSplashView.setBackgroundDrawable(offline);
			env.mjbSplashView.setPadding(40, 0, 40, 20);
			env.mjbSplashView.setVisibility(View.VISIBLE);
			env.mjbSplashView.setGravity(Gravity.BOTTOM);
			env.mjbSplashView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			env.mjbSplashView.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			env.mjbSplashView.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			env.mjbSplashView.addView(exit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		catch (IOException e)
		{
			// If the offline image cannot be read, the activity is ended with a message instead.
			Env.finish(this, "General execution fault. Please try exiting unnecessary processes before running the app again.");
		}
		finally
		{
			if (is != null)
			{
				try { is.close(); } catch (IOException e) { }
			}
		}
	}

	private void showSplashImage(Env env)
	{
		// progress feedback layout
		downloading = Env.createSpinner(this);
		downloading.setPadding(0, 0, 0, 10);

		percentage = new TextView(this);
		percentage.setText("0%");
		percentage.setTextColor(Color.WHITE);
		percentage.setPadding(0, 0, 0, 10);

		LinearLayout progress = new LinearLayout(this);
		progress.setOrientation(LinearLayout.VERTICAL);
		progress.setBackgroundColor(Color.TRANSPARENT);
		progress.setGravity(Gravity.CENTER);
		progress.addView(downloading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progress.addView(percentage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		RelativeLayout container = new RelativeLayout(this);
		container.setHorizontalGravity(Gravity.CENTER);
		container.setVerticalGravity(Gravity.BOTTOM);
		container.setPadding(0, 0, 0, 0);
		container.addView(progress, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// splash screen image
		Bitmap splashBitmap = null;
		InputStream is = null;
		try
		{
			// A custom splash is used only when the intent gave an absolute path that exists;
			// otherwise the bundled android.png is used.
			if(splashFilePath != null && !splashFilePath.equals("") && splashFilePath.startsWith(File.separator) && IO.exists(this,splashFilePath))
				is = IO.stream(this,splashFilePath);
			else
				is = env.assets.open("android.png");

			splashBitmap = Env.resizeBitmap(BitmapFactory.decodeStream(is),env.displayWidth, env.displayHeight - env.statusBarHeight,false);
		}
		catch (IOException e) { splashBitmap = null; }
		finally
		{
			if (is != null)
			{
				try { is.close(); } catch (IOException e) { }
			}
		}
		// If neither image could be read, the splash falls back to a plain black background.
		if (splashBitmap == null) { env.mjbSplashView.setBackgroundColor(Color.BLACK); }
		else
		{
			BitmapDrawable splash = new BitmapDrawable(splashBitmap);
			splash.setGravity(Gravity.FILL);
			splash.setFilterBitmap(true);
			splash.setLevel(10000);
			splash.setDither(true);
			env.mjbSplashView.setBackgroundDrawable(splash);
		}

		env.mjbSplashView.setVisibility(View.VISIBLE);
		env.mjbSplashView.setGravity(Gravity.BOTTOM);
		env.mjbSplashView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void setupViews(Env env)
	{
		// apply new layout
		env.mjbAppView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Stored WebView databases are deleted before super.init(), after which appView is
		// configured.
		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");
		super.init();

		// webView properties
		appView.setVerticalScrollBarEnabled(false);
		appView.setHorizontalScrollBarEnabled(false);
		WebSettings settings = appView.getSettings();
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setLightTouchEnabled(false);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setPluginsEnabled(false);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);

		// root stays hidden here, leaving the splash view in front.
		root.setVisibility(View.INVISIBLE);
		env.mjbAppView.setForegroundGravity(Gravity.CENTER);

		env.mjbSplashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void updateAppFiles(Env env)
	{
		JSONObject currentFiles = (JSONObject)config.get("current-files");
		JSONObject onlineFiles = null;
		// Display metrics are appended to every server request, e.g. &w=320&h=480&d=1.5&t=25.
		String p = "&w=" + env.displayWidth + "&h=" + env.displayHeight + "&d=" + env.displayDensity + "&t=" + env.statusBarHeight;
		String revisions = String.format(Locale.US,"/json/revisions?v=1.2&p=android&pv=%s",Env.getSystemVersion());
		byte[] contents = Env.downloadURL("http://" + Env.getAppHostname() + revisions + p);
		if (contents != null)
		{
			Object response = JSONValue.parse(new String(contents));
			// No response, or anything other than a JSON object, leaves onlineFiles null and skips
			// the whole update.
			if (response instanceof JSONObject) { onlineFiles = (JSONObject)response; }
		}

		if (onlineFiles != null) // fetch files
		{
			ArrayList<String> copyFiles = new ArrayList<String>();
			String name, current;
			Iterator files = onlineFiles.keySet().iterator();
			JSONObject downloadFiles = new JSONObject();
			while(files.hasNext())
			{
				name = (String)files.next();
				current = (String)onlineFiles.get(name);
				// A file whose server version matches the recorded one is copied, not downloaded;
				// e.g. recorded {engine.js: 1.0.3} against online {engine.js: 1.0.3, config.js: 2}
				// copies engine.js and downloads config.js.
				if (currentFiles.containsKey(name) && current.equals(currentFiles.get(name))) { copyFiles.add(name); continue; }
				downloadFiles.put(name,current);
			}

			// When every version matches, nothing is written and launchDir stays as it is.
			if (downloadFiles.size() > 0) // not up-to-date
			{
				IO.mkdir(this,newLaunchDir);
				String hostName = "http://" + Env.getAppHostname();
				files = downloadFiles.keySet().iterator();
				// One extra progress unit per file to download.
				steps += downloadFiles.size();
				HashMap<String,byte[]> installFiles = new HashMap<String,byte[]>(downloadFiles.size());
				boolean stop = false;
				while (!stop && files.hasNext())
				{
					name = (String)files.next();
					current = String.format(Locale.US,"/json/file/%s?v=1.2&p=android&pv=%s",name, Env.getSystemVersion());
					contents = Env.downloadURL(hostName + current + p);
					// The first failed download ends the loop, and the remaining files are not
					// requested.
					if (contents == null) { stop = true; }
					else
					{
						contents = alterFileContents(name,contents);

						boolean written = false;
						// On a first run each file goes straight to the new directory; otherwise,
						// or if that write fails, it is held in memory and written only once every
						// download has succeeded.
						if (Env.isFirstRun(this)) { written = IO.write(this,newLaunchDir + name,contents); }
						if(!written) { installFiles.put(name,contents); }
					}

					Launch.advanceProgress();
				}

				downloadFiles.clear();
				if (!stop && installFiles.size() > 0) // files download complete
				{
					files = installFiles.keySet().iterator();
					while (!stop && files.hasNext())
					{
						name = (String)files.next();
						// Buffered files are written only after all downloads succeeded; a failed
						// write stops the install.
						if (!IO.write(this,newLaunchDir + name,installFiles.get(name))) { stop = true; }
						else { stop = false; }
					}
				}

				installFiles.clear();
				if(!copyFiles.isEmpty())
				{
					files = copyFiles.iterator();
					while(!stop && files.hasNext())
					{
						name = (String)files.next();
						// Unchanged files are copied from the old launch directory into the new
						// one.
						if(!IO.copy(this,launchDir + name,newLaunchDir)) { stop = true; }
						else { stop = false; }
					}

					copyFiles.clear();
				}

				// The config switches to the new directory only if every download, write and copy
				// succeeded; otherwise the running set stays in use.
				if (!stop) // successful install
				{
					config.put("current-files",onlineFiles);
					config.put("launch-dir",newLaunchDir);
					IO.storeConfig(this,config);
					if (uuid != null) { Registration.writeInstallationUUID(this, uuid); }
					if(!currentFiles.isEmpty())
					{
						files = currentFiles.keySet().iterator();
						// The recorded files of the old set are erased, and its directory too
						// unless it is the storage root.
						while (files.hasNext()) { IO.erase(this,launchDir + files.next()); }
						if(!launchDir.equals("")) { IO.erase(this,launchDir); }
					}
					launchDir = newLaunchDir;
				}
			}

			onlineFiles.clear();
			currentFiles.clear();
		}
	}

	private void updateNetworkStatus()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				// Periodically check if the app is running to update the WebView network status
				while (Env.getInstance() != null)
				{
					// Polled once a second for as long as Env.getInstance() returns non-null; the
					// WebView is updated on the UI thread.
					final boolean online = Env.isOnline(Launch.this);
					runOnUiThread(new Runnable()
					{
						public void run() { appView.setNetworkAvailable(online); }
					});
					try { sleep(1000); } catch (InterruptedException e) { }
				}
			}
		};

		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private byte[] alterFileContents(String name, byte[] currentContents)
	{
		String newContents = null;
		// Only config.js is rewritten; its placeholders receive the bridge class name and display
		// metrics.
		if(name.equals("config.js"))
		{
			newContents = new String(currentContents);
			newContents = newContents.replaceAll("%PLATFORM_BRIDGE%", Bridge.class.getName());
			Env env = Env.getInstance();
			if(env != null)
			{
				// Sizes are scaled by density; e.g. width 320 at density 1.5 becomes 480.
				newContents = newContents.replaceAll("%PLATFORM_DISPLAY_WIDTH%", "" + Math.round(env.displayWidth * env.displayDensity));
				newContents = newContents.replaceAll("%PLATFORM_DISPLAY_HEIGHT%", "" + Math.round(env.displayHeight * env.displayDensity));
				newContents = newContents.replaceAll("%PLATFORM_DISPLAY_DENSITY%", "" + env.displayDensity);
				newContents = newContents.replaceAll("%PLATFORM_STATUSBAR%", "" + Math.round(env.statusBarHeight * env.displayDensity));
			}
		}

		// Other files are returned as they were; a rewritten file is encoded with the platform
		// default charset.
		return newContents == null ? currentContents : newContents.getBytes();
	}
}
