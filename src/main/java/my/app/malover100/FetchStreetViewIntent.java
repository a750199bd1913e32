/*
 * Runs on the IntentService worker thread to download a Street View image and its metadata from
 * the two URLs in the start intent. It hands both back through the ResultReceiver passed in that
 * same intent. The image is decoded into a Bitmap, the metadata JSON is reduced to its status
 * field, and deliverResultToReceiver packs both into one Bundle. Network and parse failures are
 * printed, not rethrown, so a reply is still sent with a null bitmap or an empty status.
 */
package my.app.malover100;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchStreetViewIntent extends IntentService {

    public static final String URL_EXTRA = "URL";
    public static final String IMAGE_EXTRA = "IMAGE";
    public static final String RECEIVER = "RECEIVER";
    public static final String META_URL = "META_URL";

    protected ResultReceiver receiver;

    public FetchStreetViewIntent() {
        super("FetchStreetViewIntent");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        // Must be set before deliverResultToReceiver runs, since that method sends through this
        // field.
        receiver = intent.getParcelableExtra(RECEIVER);

        String imageQuery = intent.getStringExtra(URL_EXTRA);
        String metaQuery = intent.getStringExtra(META_URL);

        InputStream in = null;
        try {
            URL image = new URL(imageQuery);
            in = (InputStream) image.getContent();
        } catch(IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            if(in != null) in.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Stays empty when the metadata request or JSON parse fails; the receiver treats an empty
        // status as not OK.
        String status = "";

        try {
            URL metaURL = new URL(metaQuery);
            InputStream metaIn = (InputStream) metaURL.getContent();
            BufferedReader rd = new BufferedReader(new InputStreamReader(metaIn, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            rd.close();
            JSONObject json = new JSONObject(jsonText);
            // Only the "status" value of the metadata reply is kept; the rest of the JSON is
            // dropped.
            status = (String) json.get("status");

        } catch(IOException e) {
            e.printStackTrace();
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // Result code 1 marks a missing or empty image and 0 a decoded one; the bundle is sent in
        // both cases.
        if(bitmap == null || bitmap.getByteCount() == 0) {
            deliverResultToReceiver(1, bitmap, status);
        } else {
            deliverResultToReceiver(0, bitmap, status);
        }
    }

    public void deliverResultToReceiver(int result, Bitmap bitmap, String status) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(IMAGE_EXTRA, bitmap);
        bundle.putString("STATUS", status);
        receiver.send(result, bundle);
    }

    /**
     * Reads one char at a time until read returns -1 at end of stream; every other value fits a
     * UTF-16 char, so the cast keeps it intact.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
}
