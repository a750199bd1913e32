package my.app.malover100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.StreetViewStub;

@RunWith(RobolectricTestRunner.class)
// The Street View stand-in runs in this JVM, where Robolectric's Conscrypt provider breaks its TLS handshakes.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NotificationServiceTest {

    private static final File PHOTOS = new File("target/streetview");

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);

    @BeforeClass
    public static void startStreetView() throws Exception {
        PHOTOS.mkdirs();
        StreetViewStub.main(new String[] {PHOTOS.getPath()});
    }

    /**
     * commit writes the preference synchronously, so the service sees it when created; the
     * permission is granted only when asked and is never revoked here.
     */
    private NotificationService start(boolean setting, boolean permission) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_preference", setting).commit();
        if(permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
    }

    private Notification fix(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager).simulateLocation(location);
        // Idling delivers the simulated fix to the service's listener, which is expected to have
        // queued the fetch service read next.
        ShadowLooper.idleMainLooper();
        Intent fetch = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(FetchStreetViewIntent.class, fetch).handleIntent();
        // handleIntent runs the fetch on this thread, and this second idle runs whatever it posted
        // back before notification 0 is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void fixWithImageryDrawsFaceOnDarkestCell() throws Exception {
        // Splitting 1024x512 into 8x8 gives 128x64 cells, so the rect from x 640 to 768 and y 128
        // to 192 is exactly column 5, row 2.
        Bitmap photo = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        // Cell (5, 2) of the 8x8 grid is black.
        new Canvas(photo).drawRect(640, 128, 768, 192, new Paint());
        try(FileOutputStream out = new FileOutputStream(new File(PHOTOS, "51.5,-0.125.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Set before start so the service runs in debug mode and marks the counted pixels.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug_preference", true).commit();
        start(true, true);
        Bitmap picture = fix(51.5, -0.125).extras.getParcelable(Notification.EXTRA_PICTURE);

        // Inside the face, drawn from the cell's top-left corner; the picture may have been shrunk.
        int face = picture.getPixel(picture.getWidth() * 27 / 40, picture.getHeight() * 3 / 10);
        // The fractions hold at any scale: at full size, 27/40 of 1024 is 691 and 3/10 of 512 is
        // 153, inside the black cell, so a channel above 200 means the face covers it. 59/80 gives
        // x 755, still in the cell.
        assertTrue(Math.max(Color.red(face), Math.max(Color.green(face), Color.blue(face))) > 200);
        // In debug mode the counted dark pixels beside the face are magenta.
        assertEquals(Color.MAGENTA, picture.getPixel(picture.getWidth() * 59 / 80, picture.getHeight() * 3 / 10));
    }

    @Test
    public void fixWithoutImageryGivesNoImageText() {
        start(true, true);
        // No photo was written for these coordinates, so the fetch finds no imagery.
        Notification notification = fix(10.0, 20.0);

        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(Arrays.asList(NotificationService.DESCRIPTIONS_NO_IMAGE).contains(text));
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // The notification channel must exist after the first notification is posted.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("location_photo"));
    }

    @Test
    public void stopExtraLeavesForegroundAndLocationUpdates() {
        NotificationService service = start(true, true);
        // Starting with both setting and permission puts the service in the foreground with an
        // iconed notification.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        // A second start replaces the listener rather than adding one.
        service.onStartCommand(new Intent(), 0, 2);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        // Start id 3 follows the earlier ids 1 and 2.
        service.onStartCommand(new Intent().putExtra("stop", true), 0, 3);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noLocationUpdatesWithoutSettingOrPermission() {
        // Each start lacks one condition; neither may leave a listener registered.
        start(true, false);
        start(false, true);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
