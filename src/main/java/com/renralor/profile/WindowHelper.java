/*
 * Turns off decor inset fitting so the window's content lays out behind system bars.
 */
package com.renralor.profile;

import android.view.Window;

// 关闭系统窗口 inset 的自动适配
public abstract class WindowHelper {
    public static void disableFitsSystemWindows(Window window) { window.setDecorFitsSystemWindows(false); }
}
