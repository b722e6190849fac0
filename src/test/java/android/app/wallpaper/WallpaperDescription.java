// Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
// android-all 15 lacks; without it WallpaperManager does not load under SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
