package org.mirenor.App.savingcentswithsense;

// The app's defaults, used unless the launching intent carries "alias" and "hostname".
interface Config
{
	String ALIAS = "savingcentswithsense";
	String HOSTNAME = "localhost:8080";
}
