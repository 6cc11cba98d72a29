package com.selvodex.bwp;

/**
 * Home-screen widget at size factor 2; it updates like BatteryWidget.
 */
public class BatteryWidget2 extends BatteryWidget {
}
