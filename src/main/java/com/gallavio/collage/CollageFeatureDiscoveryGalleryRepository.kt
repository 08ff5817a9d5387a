/*
 * Answers two questions about an uploads table for the collage coordinator: a stream that fires at
 * most once per interval when the table's insert relay emits, and whether the newest rows were
 * uploaded close together. The change relays are built lazily on the first throttledInserts call.
 * hasRecentUploads opens the table and queries it synchronously, blocking whatever thread calls
 * it.
 */
package com.gallavio.collage

import com.gallavio.client.storage.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.rx.RxTables
import com.gallavio.util.rx.TableChangeRelays
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class CollageFeatureDiscoveryGalleryRepository private constructor(private val table: Table) :
    CollageNotificationCoordinator.GalleryRepository {

    private val rxTable: TableChangeRelays by lazy { TableChangeRelays.create(table) }

    override fun throttledInserts(
        intervalDuration: Long,
        unit: TimeUnit,
    ): Observable<Unit> {
        // throttleLast passes on only the latest insert from each window, so a burst of inserts
        // inside one interval yields a single event.
        return rxTable.insertRelay.throttleLast(intervalDuration, unit)
    }

    @Throws(IOException::class)
    override fun hasRecentUploads(count: Int, timeframeMillis: Long): Boolean {
        table.open()

        val uploadsTimestamps =
            RxTables.toObservable(
                table.queryRows(
                    PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    LAST_ADDED_ORDER_BY,
                    count.toString() /* limit */,
                    true,
                ),
            )
                .map(UploadedTimestampMapper)
                .toList()
                .blockingGet()

        // Rows come newest first, so first() is the newest and last() the oldest of at most count
        // rows. For example, with count 5, stamps spanning 7,000 ms and a two-hour timeframe, the
        // result is true. For a positive count, fewer rows return false before first() or last()
        // is read.
        return uploadsTimestamps.size >= count &&
            abs(uploadsTimestamps.last() - uploadsTimestamps.first()) < timeframeMillis
    }

    companion object {

        @JvmStatic
        fun create(table: Table) = CollageFeatureDiscoveryGalleryRepository(table)

    }

    /**
     * Looks the column up by name on each row; PROJECTION selects only that column.
     */
    private object UploadedTimestampMapper : Function<StorageRecord, Long> {
        override fun apply(it: StorageRecord): Long {
            return it.getLong(it.getColumnIndex("uploaded"))
        }
    }

}

private val PROJECTION = arrayOf("uploaded")
private const val LAST_ADDED_ORDER_BY = "uploaded DESC"
