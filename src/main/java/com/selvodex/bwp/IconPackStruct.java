package com.selvodex.bwp;

import android.graphics.Bitmap;

/**
 * One icon reported by a pack: its "name:index" id, display name and decoded bitmap.
 */
public class IconPackStruct {
	String id;
	String name;
	Bitmap bitmap;
}
