/*
 * Starts the background Service from a Context unless it already reports itself running.
 */
package org.mirenor.App.savingcentswithsense;

import android.content.Context;
import android.content.Intent;

public class Bootstrap implements Config
{
	static void register(Context ctx)
	{
		if (!Service.isRunning())
		{
			ctx.startService(new Intent(ctx, Service.class));
		}
	}
}
