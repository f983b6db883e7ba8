// Stand-in for PhoneGap's plugin result (PhoneGap is served by no registry): a status, as JSON.
package com.phonegap.api;

public class PluginResult
{
	/**
	 * PhoneGap's own enum has more statuses, among them NO_RESULT and JSON_EXCEPTION.
	 */
	public enum Status { OK, INVALID_ACTION, ERROR }

	private final Status status;

	public PluginResult(Status status) { this.status = status; }

	public String getJSONString() { return "{\"status\":\"" + status + "\"}"; }
}
