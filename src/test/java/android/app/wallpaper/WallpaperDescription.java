package android.app.wallpaper;

/**
 * An SDK 36 class that Robolectric 4.18.1's ShadowWallpaperManager names in a signature; the SDK 35
 * runtime lacks it, so WallpaperManager fails to load without it (Robolectric issue 11520).
 */
public final class WallpaperDescription {
}
