/*
 * Briefly replaces the device wallpaper with a bundled image and then puts back the wallpaper that
 * was there before. onStartCommand saves the current wallpaper drawable, sets the bundled bitmap,
 * and calls revertWallpaper straight away. onDestroy and onTaskRemoved call it again while the
 * static wallpaperChanged flag is still set. revertWallpaper relies on drawableToBitmap to turn
 * the saved drawable into a bitmap that WallpaperManager accepts.
 */
package my.app.malover100;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

public class ChangeWallpaperService extends Service {

    public static boolean isRunning = false;
    /**
     * Set once the bundled image is applied, and cleared only after the saved wallpaper has been
     * set back; the destroy callbacks read it to decide whether a restore is still owed.
     */
    public static boolean wallpaperChanged = false;

    WallpaperManager manager;

    private Bitmap wallpaper;
    private Bitmap previousBitmap;
    private Drawable currentWallpaper;

    public ChangeWallpaperService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        isRunning = true;

        manager = WallpaperManager.getInstance(this);

        try {
            // Captured before setBitmap so the snapshot holds the earlier wallpaper, not the
            // bundled one that revertWallpaper would otherwise re-apply.
            currentWallpaper = manager.getDrawable();
            wallpaper = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.scp1471);

            Bitmap scp1471 = Bitmap.createBitmap(wallpaper);

            for (int i = 0; i < 5; i++) manager.setBitmap(scp1471);

            wallpaperChanged = true;

            // Restoring at once means the bundled image shows only briefly; if the restore throws,
            // wallpaperChanged stays true and onDestroy or onTaskRemoved try again.
            revertWallpaper();

        } catch(Exception e) {
            e.printStackTrace();
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wallpaperChanged) revertWallpaper();
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        if (wallpaperChanged) revertWallpaper();
        isRunning = false;
        stopSelf();
    }

    protected void revertWallpaper() {
        previousBitmap = drawableToBitmap();
        // With no snapshot the wallpaper is left as it is and isRunning is not cleared here.
        if (previousBitmap == null) return;

        try {
            manager.setBitmap(previousBitmap);
            wallpaperChanged = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        isRunning = false;
    }

    /**
     * Returns the drawable's own bitmap when it has one, otherwise draws it into a new ARGB_8888
     * bitmap at its intrinsic size; a drawable with no intrinsic size, such as a plain color,
     * reports -1 and is drawn into 1x1 instead.
     */
    private Bitmap drawableToBitmap() {
        if (currentWallpaper == null) return null;

        if (currentWallpaper instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) currentWallpaper;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (currentWallpaper.getIntrinsicWidth() <= 0 || currentWallpaper.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(currentWallpaper.getIntrinsicWidth(), currentWallpaper.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        currentWallpaper.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        currentWallpaper.draw(canvas);
        return bitmap;
    }
}
