/*
 * Builds a new media data source on each request. It creates an OkHttpDataSource factory from the
 * supplied client's call factory and sets the user agent. It then wraps that factory in a
 * ParallelHttpDataSource with the configured retry count and timeout.
 */
package tv.mitalin.iptv.util;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.util.Map;

public final class OkHttpSourceFactory implements DataSource.Factory {

    public final ValueSupplier client;
    public final String userAgent;
    public final int maxRetries;
    public final long timeoutMs;
    public final Map headers;

    public OkHttpSourceFactory(ValueSupplier client, String userAgent, int maxRetries, long timeoutMs, Map headers) {
        this.client = client;
        this.userAgent = userAgent;
        this.maxRetries = maxRetries;
        this.timeoutMs = timeoutMs;
        this.headers = headers;
    }

    @Override
    public final DataSource createDataSource() {
        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(client.callFactory);
        factory.setUserAgent(userAgent);

        // With null headers, the factory's default request properties are left as they are.
        if (headers != null) {
            factory.setDefaultRequestProperties(headers);
        }

        return new ParallelHttpDataSource(factory, maxRetries, timeoutMs);
    }

}
