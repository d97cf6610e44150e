package standin;

import android.net.Uri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in setting (no library of its own): the system property "readingbook.host" points every
 * host the code names (config.example, shop.example, the shelf and textbook URLs) at this
 * machine. A base URL (http://127.0.0.1:PORT) takes the place of the scheme and host; a folder
 * gives a file: URL to the URL's path inside it. Unset, URLs stay as they are.
 */
public class HostMapping {

    public static final String PROPERTY = "readingbook.host";

    public static String map(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) return url;
        try {
            URL u = new URL(url);
            if (base.startsWith("http://") || base.startsWith("https://")) {
                return base + u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());
            }
            return new File(base, Uri.decode(u.getPath())).toURI().toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
