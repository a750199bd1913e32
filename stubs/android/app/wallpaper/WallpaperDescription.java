// Stand-in for Android 16's WallpaperDescription: Robolectric 4.18.1's ShadowWallpaperManager names
// it, android-all 15 lacks it, and WallpaperManager cannot load without it. Only what the shadow calls.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {

    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
