/*
 * Fetches the server list of one match over HttpURLConnection on a new thread named
 * "match-servers" and hands the raw body, or an error text, to the callback. Results are posted
 * through a main-looper Handler, so both callbacks run on the main thread and may touch the UI.
 * The body is returned unparsed.
 */
package iraq.max.pro.matches;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the streaming servers of one match as JSON ({"data":[{name,url,headers}]}) from the
 * match servers API, on a worker thread, and answers on the main thread.
 */
public final class MatchServersFetcher {

    static final String SERVERS_API = "https://cdn.kora-api.org/api/v1/servers/";

    public interface Callback {
        void onSuccess(String serversJson);
        void onError(String message);
    }

    private MatchServersFetcher() {}

    public static void fetchServers(String matchId, String title, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The match id goes in as a path segment and the title as a query value, both
                // encoded.
                URL url = new URL(SERVERS_API + Uri.encode(matchId) + "?title=" + Uri.encode(title));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                int code = conn.getResponseCode();
                // Any status other than 200, redirects included, is reported as text such as "HTTP
                // 404".
                if (code != 200) {
                    main.post(() -> callback.onError("HTTP " + code));
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    // Reads 8 KB chunks until read returns -1.
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                }
                // The body is decoded as UTF-8.
                String body = out.toString("UTF-8");
                main.post(() -> callback.onSuccess(body));
            } catch (Exception e) {
                // Any failure, including a timeout, is reported as the exception's toString: its
                // class name and message.
                main.post(() -> callback.onError(String.valueOf(e)));
            }
        }, "match-servers").start();
    }
}
