// The web app's settings: Launch fills in the platform's placeholders when it installs this file.
var PLATFORM = {
	bridge: "%PLATFORM_BRIDGE%",
	width: %PLATFORM_DISPLAY_WIDTH%,
	height: %PLATFORM_DISPLAY_HEIGHT%,
	density: %PLATFORM_DISPLAY_DENSITY%,
	statusBar: %PLATFORM_STATUSBAR%
};
