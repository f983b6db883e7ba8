/*
 * Background service that polls the server for push messages about every ten minutes, on a
 * low-priority thread started in onCreate. The last received message is kept in the config under
 * last-notification-uid, so its uid goes into the next poll. A message is shown in-app through Env
 * when an activity is registered, and as a system notification otherwise. onDestroy clears the
 * running flag and wakes the thread so it ends.
 */
package org.mirenor.App.savingcentswithsense;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.json.simple.JSONObject;

public class Service extends android.app.Service implements Config
{
	private final String ACTIVITY = Service.class.getName();

	private static boolean running;
	private Context ctx;
	/**
	 * Poll interval in milliseconds: 600000 is ten minutes.
	 */
	private final long threashold = 600000;
	private NotificationManager notification;

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate()
	{
		running = true;
		ctx = this;
		notification = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		Thread t = new Thread()
		{
			public void run()
			{
				long lastPull = 0;
				while (true)
				{
					// Waits on the service's monitor, so the synchronized onDestroy can wake it
					// early through notify.
					try { synchronized (Service.this) { Service.this.wait(threashold); } } catch (InterruptedException e) { }
					if(!running) { break; } // is service active

					long now = System.currentTimeMillis();
					lastPull++;
					// lastPull starts at 0, so the first wake-up polls; after a poll it holds that
					// time, and the next poll needs more than ten minutes to have passed.
					if(Env.isOnline(Service.this) && (threashold + lastPull) < now)
					{
						JSONObject config = IO.readConfig(Service.this);
						JSONObject lastPush = (JSONObject)config.get("last-notification-uid");

						// With no stored uid the server is asked with "new".
						String uid = lastPush.containsKey("uid") ? (String)lastPush.get("uid") : "new"; // pull for new push message
						String pollPath = String.format(Locale.US,"/json/pull/%s?v=1.2&p=android&pv=%s",uid, Env.getSystemVersion());
						byte[] contents = Env.downloadURL("http://" + Env.getAppHostname() + pollPath);
						if (contents != null)
						{
							JSONObject push = (JSONObject)IO.json(new ByteArrayInputStream(contents));
							if (push != null && push.containsKey("uid"))
							{
								final String title = (String)push.get("title");
								final String message = (String)push.get("message");

								config.put("last-notification-uid", push); // persist new uid
								IO.storeConfig(Service.this,config);

								if(Env.activity != null)
								{
									Env.activity.runOnUiThread(new Runnable()
									{
										public void run() { Env.notify(Env.activity,title,message); }
									});
								}
								else if(notification != null)
								{
									// The fixed id 0 makes a newer notification replace an earlier
									// one.
									notification.notify(0,getNotification(now,title,message));
								}
							}
						}

						lastPull = now;
					}
				}
			}

			private Notification getNotification(long when, String title, String message)
			{
				Notification built = new Notification(R.drawable.icon, title, when);
				Intent intent = new Intent();
				intent.setClass(ctx, Launch.class);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Tapping the notification opens Launch; FLAG_CANCEL_CURRENT replaces any earlier
				// pending intent.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				built.defaults |= Notification.DEFAULT_ALL;
				built.flags |= Notification.FLAG_AUTO_CANCEL;
				built.setLatestEventInfo(ctx, title, message, contentIntent);

				return built;
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

	@Override
	public synchronized void onDestroy()
	{
		running = false;
		// Wakes the polling thread so it sees running false and exits.
		notify();
		notification.cancelAll();
		notification = null;
		ctx = null;
	}

	public static boolean isRunning() { return running; }
}
