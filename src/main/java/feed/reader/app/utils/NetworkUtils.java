/*
 * Static networking helpers: one asks the ConnectivityManager whether the active network is
 * connected, the other derives an OkHttp client with its own retry and timeout settings from an
 * existing client.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // No active network gives null here, which counts as not connected, just as any
            // exception caught below does.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            Timber.e("isConnected() error= %s", e.getMessage());
        }
        return false;
    }

    /**
     * A copy with its own retry flag and timeouts; it shares the client's pool and the client
     * itself stays unchanged.
     */
    public static OkHttpClient getOkHttpClientCopy(OkHttpClient client, boolean retryOnConnectionFailure,
                                                   int connectTimeoutSeconds, int readTimeoutSeconds) {
        // newBuilder starts from every setting of the given client, so interceptors and the like
        // carry over and only these three values change; in OkHttp a timeout of 0 means no
        // timeout.
        return client.newBuilder()
                .retryOnConnectionFailure(retryOnConnectionFailure)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .build();
    }
}
