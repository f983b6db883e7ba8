/*
 * Runnable base that carries a result map and any exception.
 */
package org.mirenor.App.savingcentswithsense;

import java.util.HashMap;

public abstract class ResultRunnable implements Runnable
{
	public final HashMap data = new HashMap(10);
	public Exception e;
}
