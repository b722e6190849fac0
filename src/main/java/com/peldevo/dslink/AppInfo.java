package com.peldevo.dslink;

import android.graphics.drawable.Drawable;

/**
 * One installed app in the list. The defaults match the main screen's defaults for its stored
 * values.
 */
public class AppInfo {
    public Drawable icon;
    public String label;
    public String packageName;
    public int contrast = 1;
    public int speed = 1;
    public int mode = 2;
    public boolean effect = false;
}
