/*
 * Stand-in for a piece of the host, on the test class path only. Robolectric 4.18.1's wallpaper
 * shadow names android.app.wallpaper.WallpaperDescription, which Android has only from SDK 36;
 * on SDK 35 the first use of WallpaperManager would throw NoClassDefFoundError without it.
 * Sérazen never uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {}
