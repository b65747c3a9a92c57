/*
 * Wraps each data source the delegate factory creates in a new LimitedDataSource on every
 * createDataSource call.
 */
package tv.mitalin.iptv.util

import androidx.media3.datasource.DataSource
import app.subtitle.LimitedDataSource

class WrappingDataSourceFactory(
    private val delegate: DataSource.Factory,
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        return LimitedDataSource(delegate.createDataSource())
    }
}
