// Sample engine: hands the page's calls to the bridge that config.js names.
var engine = { call: function (action) { return JSON.parse(window.PluginManager.exec(PLATFORM.bridge, action, "engine", "[]", false)); } };
