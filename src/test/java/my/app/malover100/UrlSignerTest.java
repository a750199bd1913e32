package my.app.malover100;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlSignerTest {

    @Test
    public void signsPathAndQuery() throws Exception {
        // Expected MAC worked out with openssl dgst -sha1 -mac HMAC over the same path and query.
        assertEquals("/maps/api/streetview?size=1024x512&location=51.5,-0.125&fov=90&&key=YOUR_API_KEY"
                        + "&signature=OFyzWFKshlIZrVO5vTNVjZzV51M=",
                UrlSigner.getSignedUrl("https://maps.googleapis.com/maps/api/streetview?size=1024x512"
                        + "&location=51.5,-0.125&fov=90&&key=YOUR_API_KEY"));
    }
}
