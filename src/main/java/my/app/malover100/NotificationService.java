/*
 * Foreground service that, while the notification preference is on, listens for location changes.
 * For each fix it builds signed Street View image and metadata URLs and starts
 * FetchStreetViewIntent to fetch them. The result comes back through StreetViewResultReceiver,
 * which records whether the metadata status was OK and passes the bitmap to analyzeBitmap. That
 * method finds the 8x8 grid cell with the most dark pixels, draws a randomly chosen face there and
 * posts it as a notification; a non-OK status posts a text-only notification instead. The location
 * and statusOk fields are set by these callbacks before the methods that read them.
 */
package my.app.malover100;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Random;

public class NotificationService extends Service {
    public NotificationService() {
    }

    /**
     * Texts for the text-only alert; alertNoImage picks one at random.
     */
    public static final String[] DESCRIPTIONS_NO_IMAGE =  {
            "Where are you?",
            "I can't find you.",
            "I'm lonely",
            "Where did you go?"
    };

    /**
     * Texts for picture alerts, picked at random by alert.
     */
    private static final String[] DESCRIPTIONS =  {
            "Hello there.",
            "I can see you.",
            "Can you see me?",
            "Let's play together"
    };

    private StreetViewResultReceiver streetViewResultReceiver;
    private LocationManager locationManager;
    private NotificationManagerCompat notificationManager;
    private Location location;
    private Notification notification;
    private Bitmap alertImage;
    private SharedPreferences sharedPref;
    private LocationListener locationListener;

    /**
     * Set by the receiver just before each analyzeBitmap call, which reads it to choose between
     * the two kinds of notification.
     */
    private boolean statusOk;

    private static final Random random = new Random();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop extra ends the foreground state, removes its notification and unregisters the
        // location listener through onDestroy; START_NOT_STICKY keeps the system from recreating
        // the service afterwards.
        if(intent != null && intent.getBooleanExtra("stop", false)) {
            stopForeground(true);
            stopSelf();
            onDestroy();
            return Service.START_NOT_STICKY;
        }

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // With the preference off, no location updates are requested, although onCreate has
        // already put the service in the foreground.
        if(!sharedPref.getBoolean("notification_preference", false)) return Service.START_NOT_STICKY;

        notificationManager = NotificationManagerCompat.from(this);

        makeLocationRequest();

        return super.onStartCommand(intent, flags, startId);
    }

    public void makeLocationRequest() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // A new start replaces the last listener instead of adding another.
        if(locationListener != null) locationManager.removeUpdates(locationListener);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                location = l;
                try {
                    getStreetView();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) { }
            @Override
            public void onProviderEnabled(String s) { }
            @Override
            public void onProviderDisabled(String s) { }
        };

        // Preferences are stored as strings; the defaults are 3600000 ms (one hour) between
        // updates and 3000 metres of movement, and a non-numeric value throws
        // NumberFormatException here.
        int minTime = Integer.parseInt(sharedPref.getString("time_preference", "3600000"));
        int minDistance = Integer.parseInt(sharedPref.getString("distance_preference", "3000"));

        // Without fine-location permission no updates are requested and the service stays idle.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

            criteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);

            // A null Looper delivers callbacks on the calling thread's looper, here the main
            // thread that runs onStartCommand.
            locationManager.requestLocationUpdates(minTime, minDistance, criteria, locationListener, null);
        }
    }

    /**
     * Needs location to have been set by the listener first. Both URLs share the location and
     * field-of-view parameters and differ only in the metadata path; each result of
     * UrlSigner.getSignedUrl is appended to the host as a path and query.
     */
    public void getStreetView() throws NoSuchAlgorithmException, SignatureException, InvalidKeyException, IOException, URISyntaxException {
        String baseUrl = "https://maps.googleapis.com/maps/api/streetview?size=1024x512&";
        String locationParameter = "location=" + location.getLatitude() + "," + location.getLongitude() + "&";
        String fovParameter = "fov=90&";
        String streetViewUrl = baseUrl + locationParameter + fovParameter + "&key=YOUR_API_KEY";

        baseUrl = "https://maps.googleapis.com/maps/api/streetview/metadata?size=1024x512&";
        String metaViewUrl = baseUrl + locationParameter + fovParameter + "&key=YOUR_API_KEY";

        String signedMetaUrl = "https://maps.googleapis.com" + UrlSigner.getSignedUrl(metaViewUrl);
        streetViewUrl = "https://maps.googleapis.com" + UrlSigner.getSignedUrl(streetViewUrl);

        // A new receiver per request; its Handler binds to the current thread's looper, so
        // onReceiveResult runs there rather than on the fetch worker thread.
        streetViewResultReceiver = new StreetViewResultReceiver(new Handler());
        Intent intent = new Intent(this, FetchStreetViewIntent.class);
        intent.putExtra(FetchStreetViewIntent.URL_EXTRA, streetViewUrl);
        intent.putExtra(FetchStreetViewIntent.RECEIVER, streetViewResultReceiver);
        intent.putExtra(FetchStreetViewIntent.META_URL, signedMetaUrl);
        startService(intent);
    }

    private class StreetViewResultReceiver extends ResultReceiver {

        public StreetViewResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultBundle) {
            // The result code is not read; only a null bitmap stops processing, so a failed image
            // fetch produces no notification at all.
            if(resultBundle == null) return;

            Bitmap bitmap = resultBundle.getParcelable(FetchStreetViewIntent.IMAGE_EXTRA);
            String status = resultBundle.getString("STATUS");

            if(bitmap == null) return;

            // A null status counts as OK, while the empty string sent after a failed metadata
            // fetch counts as not OK and leads to the text-only alert.
            if(status == null || status.equals("OK")) statusOk = true;
            else statusOk = false;

            analyzeBitmap(bitmap);
        }
    }

    public void analyzeBitmap(Bitmap b) {
        if(!statusOk) {
            alertNoImage();
            return;
        }

        // A mutable ARGB_8888 copy is needed because Canvas and setPixel both write to it; the
        // received bitmap itself is left unchanged.
        Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(bitmap);

        // Count dark pixels in each cell of an 8x8 grid
        int[] area = new int[8 * 8];
        // For the 1024x512 image requested, each cell is 128 by 64 pixels, so pixel (300, 100)
        // falls in column 2, row 1, index 1*8+2 = 10.
        double areaWidth = bitmap.getWidth() / 8.0;
        double areaHeight = bitmap.getHeight() / 8.0;

        for(int y = 0; y < bitmap.getHeight(); y++) {
            for(int x = 0; x < bitmap.getWidth(); x++) {
                int px = bitmap.getPixel(x, y);
                int red = (px >> 16) & 0xFF;
                int green = (px >> 8) & 0xFF;
                int blue = (px) & 0xFF;

                // Dark means red at most 0x33 and green and blue below 0x33, on the 0-255 channel
                // values unpacked from the ARGB int above.
                if(red <= 0x33 && green < 0x33 && blue < 0x33) {
                    int whichXArea = (int) (x / areaWidth);
                    int whichYArea = (int) (y / areaHeight);

                    // Debug mode marks counted pixels magenta; each pixel is read before it is
                    // painted, so the marking does not change any count.
                    if(sharedPref.getBoolean("debug_preference", false)) bitmap.setPixel(x, y, Color.MAGENTA);

                    int index = whichYArea*8 + whichXArea;
                    if(index == area.length) index--;
                    area[index]++;
                }
            }
        }

        // The search starts from a random cell and only a strictly larger count replaces it, so
        // when all counts are equal (for example, no dark pixels) the face lands in a random cell;
        // otherwise the lowest-index cell with the top count wins unless the random start already
        // holds that count.
        int startArea = random.nextInt(area.length);
        int numMax = area[startArea];
        int x = startArea % 8;
        int y = startArea / 8;
        for(int a = 0; a < area.length; a++) {
            if(area[a] > numMax) {
                numMax = area[a];
                x = a % 8;
                y = a / 8;
            }
        }

        Bitmap mal;
        int i = random.nextInt(4);
        if(i == 0) mal = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.scp1471_face_1);
        else if(i == 1) mal = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.scp1471_face_2);
        else if(i == 2) mal = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.scp1471_face_3);
        else mal = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.scp1471_face_4);

        // The face is a tenth of the canvas width and keeps a 298:514 width-to-height ratio: a
        // 1024-wide canvas gives 102 by 175 pixels after truncation.
        int chosenWidth = canvas.getWidth() / 10;
        int chosenHeight = (int) (chosenWidth * 514.0 / 298.0);

        mal = getResizedBitmap(mal, chosenWidth, chosenHeight);

        // The face's top-left corner sits at the top-left of the chosen cell: column 2, row 1 on a
        // 1024x512 canvas maps to (256, 64).
        int scaledX = (int) ((x / 8.0) * canvas.getWidth());
        int scaledY = (int) ((y / 8.0) * canvas.getHeight());

        Paint paint = new Paint();
        // Alpha 220 of 255 draws the face slightly translucent over the photo.
        paint.setAlpha(220);
        canvas.drawBitmap(mal, scaledX, scaledY, paint);

        alertImage = bitmap;

        alert();
    }

    /**
     * Scales bm to the exact requested size with a matrix, so width and height scale
     * independently; passing false turns off filtering while sampling.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    public void alert() {
        notification = new NotificationCompat.Builder(this, "location_photo")
                .setSmallIcon(R.drawable.foundation_logo)
                .setContentTitle("MalO ver1.0.0")
                .setContentText(DESCRIPTIONS[random.nextInt(DESCRIPTIONS.length)])
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(alertImage)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(alertImage))
                .build();

        // Both alert kinds use notification id 0, so each new alert replaces the previous one.
        notificationManager.notify(0, notification);
    }

    public void alertNoImage() {
        notification = new NotificationCompat.Builder(this, "location_photo")
                .setSmallIcon(R.drawable.foundation_logo)
                .setContentTitle("MalO ver1.0.0")
                .setContentText(DESCRIPTIONS_NO_IMAGE[random.nextInt(DESCRIPTIONS_NO_IMAGE.length)])
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        notificationManager.notify(0, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts to it; NotificationChannel requires
        // API 26.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("location_photo", "Location photos", NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new NotificationCompat.Builder(this, "location_photo")
                .setSmallIcon(R.drawable.foundation_logo)
                .setContentText("MalO will now send you photos.")
                .build();
        // Id 1 keeps the foreground notification separate from the alerts posted with id 0.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        // A non-null listener means makeLocationRequest has already set locationManager.
        if(locationListener != null) locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, not bound: returning null offers no binding.
        return null;
    }
}
