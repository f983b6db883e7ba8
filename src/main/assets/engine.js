// Saving Cents With Sense engine 1.0.3: the page's calls to the native side, through PhoneGap's
// plugin manager to the bridge that config.js names (PLATFORM.bridge).
var engine = {
	call: function (action) {
		return JSON.parse(window.PluginManager.exec(PLATFORM.bridge, action, "engine", "[]", false));
	}
};
