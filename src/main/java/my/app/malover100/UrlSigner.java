package my.app.malover100;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a Maps web service URL: HMAC-SHA1 over its path and query, keyed with the URL-safe base64
 * signing secret.
 */
public class UrlSigner {

    private static final String SIGNING_SECRET = "YOUR_SIGNING_SECRET";

    /**
     * Returns the URL's path and query with "&signature=" and the URL-safe base64 MAC appended.
     */
    public static String getSignedUrl(String url) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        URL u = new URL(url);
        String resource = u.getPath() + "?" + u.getQuery();

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(SIGNING_SECRET), "HmacSHA1"));
        byte[] signature = mac.doFinal(resource.getBytes("UTF-8"));

        return resource + "&signature=" + Base64.getUrlEncoder().encodeToString(signature);
    }
}
