/*
 * Keeps the installation UUID in a stored file named UUID and obtains a new one by posting device
 * details to the server's register endpoint. Launch reads it first, downloads it only when none is
 * stored, and writes it after a successful install.
 */
package org.mirenor.App.savingcentswithsense;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

public class Registration implements Config
{
	private static final String ACTIVITY = "Registration";

	static byte[] readInstallationUUID(Context ctx)
	{
		String uuid = IO.read(ctx,"UUID");
		return uuid == null ? null : uuid.getBytes();
	}

	static void writeInstallationUUID(Context ctx, byte[] uuid)
	{
		IO.write(ctx,"UUID",uuid);
	}

	static byte[] downloadInstallationUUID(Context ctx, String systemVersion)
	{
		String registerPath = String.format(Locale.US,"/json/register?v=1.2&p=android&pv=%s",systemVersion);
		String id = Env.getUniqueID(ctx);
		// Missing values become empty strings, so with neither available the uuid parameter is
		// just "@".
		if(id == null) { id = ""; }
		String mac = Env.getWifiMac(ctx);
		if(mac == null) { mac = ""; }

		HashMap params = new HashMap();
		params.put("uuid",id + "@" + mac);
		params.put("name", Build.PRODUCT);
		params.put("description",Build.HARDWARE + "; " + Build.MANUFACTURER + "; " + Build.BOARD + "; " + Build.DEVICE);
		params.put("model", Build.MODEL);

		// The raw response bytes are used as the UUID, or null when the upload gives nothing.
		return Env.uploadURL("http://" + Env.getAppHostname() + registerPath,params);
	}
}
