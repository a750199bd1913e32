/*
 * Runs ChangeWallpaperService under Robolectric and checks the system wallpaper it leaves and its
 * static wallpaperChanged flag. When a wallpaper is already set, that same bitmap must come back
 * and the flag must stay false. When none is set, the bundled 90x160 image must be set and the
 * flag must be true.
 */
package my.app.malover100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ChangeWallpaperServiceTest {

    private final WallpaperManager manager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Create and a start command with flags 0 and startId 1 run the service. The wallpaper is read
     * before destroy, so it reflects only what the start left.
     */
    private Bitmap startAndGetWallpaper() {
        ServiceController<ChangeWallpaperService> service = Robolectric.buildService(ChangeWallpaperService.class).create().startCommand(0, 1);
        Bitmap set = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        service.destroy();
        return set;
    }

    @Test
    public void startRestoresCapturedWallpaper() throws Exception {
        Bitmap own = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.CYAN);
        manager.setBitmap(own);

        // sameAs compares size, config and every pixel, so the cyan 20x30 bitmap must come back
        // unchanged.
        assertTrue(own.sameAs(startAndGetWallpaper()));
        assertFalse(ChangeWallpaperService.wallpaperChanged);
    }

    @Test
    public void nothingCapturedLeavesBundledImageAndFlag() {
        Bitmap set = startAndGetWallpaper();

        // scp1471.png is 90x160.
        assertEquals(90, set.getWidth());
        assertEquals(160, set.getHeight());
        assertTrue(ChangeWallpaperService.wallpaperChanged);
    }
}
