/*
 * Collects timestamped coordinates either in an in-memory deque or, when built with a file, as
 * fixed 24-byte records appended to that file. Both modes share one lock, which covers adding,
 * clearing and size, and the in-memory snapshot for iteration. In file mode, size is derived from
 * the file length and iteration reads the records back through a one-time iterator. Call finish to
 * close the output stream after the last add.
 */
package com.lordaren.els.client

import com.lordaren.els.model.Location
import com.lordaren.els.model.LocationWithTimestamp
import com.lordaren.els.model.util.ByteUtil
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.nio.ByteBuffer
import java.nio.LongBuffer
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean

class BatchLocationBuffer : Iterable<LocationWithTimestamp> {

    constructor()
    /**
     * The file must already exist and be writable. It is opened in append mode, so records already
     * in it count towards size and are returned by iteration.
     */
    constructor(file: File) {
        if (!file.exists()) throw IllegalArgumentException("File " + file.name + " does not exist")
        if (!file.canWrite()) throw IllegalArgumentException("File " + file.name + " cannot be written too")
        try {
            fos = FileOutputStream(file, true)
            this.file = file
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    val firstUploadTime: Long? = null
    val lastUploadTime: Long? = null
    /**
     * Used only when no file was given; in file mode every record goes to disk instead.
     */
    private val buffer: ConcurrentLinkedDeque<LocationWithTimestamp> =
        ConcurrentLinkedDeque<LocationWithTimestamp>()
    /**
     * Set by the first file-mode iterator call so that a second call can be refused.
     */
    private val iteratorCalled: AtomicBoolean =
        AtomicBoolean()
    private var empty = true

    /**
     * In file mode the count comes from the file length, so 72 bytes gives 3 records and a partial
     * trailing record is dropped by the integer division.
     */
    fun size(): Int {
        if (file != null) {
            synchronized(lock) { return (file!!.length() / BYTES_IN_LOC_WITH_TIMESTAMP).toInt() }
        }
        return buffer.size
    }

    /**
     * In file mode, opening and closing a PrintWriter truncates the file to zero bytes, and the
     * append-mode stream then writes from the new end.
     */
    fun clear() {
        synchronized(lock) {
            if (file != null) {
                try {
                    PrintWriter(file).close()
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            } else {
                buffer.clear()
            }
        }
    }

    /**
     * Each location is stamped with the current time in whole epoch seconds, not with a time
     * supplied by the caller.
     */
    fun addLocation(lat: Double, lng: Double) {
        synchronized(lock) {
            val instant = Instant.now()
            val timestampSeconds = instant.epochSecond
            val loc = LocationWithTimestamp(lat, lng, timestampSeconds)
            if (fos == null) {
                buffer.add(loc)
            } else {
                // The single shared writeBuffer is reused for every record, which is why encoding
                // and writing happen inside the lock.
                writeBytes(loc, writeBuffer)
                try {
                    fos!!.write(writeBuffer)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }
            if (empty) {
                empty = false
            }
        }
    }

    fun addLocation(location: Location) {
        addLocation(location.lat, location.lng)
    }

    /**
     * One monitor serialises adds, clear, size and the in-memory snapshot, so a record is never
     * half-written while another thread reads the file length.
     */
    private val lock: Any = Any()

    private val writeBuffer = ByteArray(BYTES_IN_LOC_WITH_TIMESTAMP)

    private val readBuffer = ByteArray(
        BYTES_IN_LOC_WITH_TIMESTAMP
    )

    /**
     * A big-endian view over readBuffer, so get(0), get(1) and get(2) see whatever bytes the last
     * read placed at offsets 0, 8 and 16.
     */
    private val readLongBuffer: LongBuffer = ByteBuffer.wrap(readBuffer)
        .asLongBuffer()

    private var fos: FileOutputStream? = null

    private var file: File? = null

    /**
     * Closes only the file output stream, and any close error is swallowed; the in-memory mode has
     * nothing to release.
     */
    fun finish() {
        if (fos != null) {
            try {
                fos!!.close()
            } catch (e: IOException) {
            }
        }
    }

    override fun iterator(): Iterator<LocationWithTimestamp> {
        // The in-memory mode iterates a copy taken under the lock, so later adds do not affect an
        // iteration already running, and it may be called any number of times.
        if (file == null) return synchronized(lock) { ArrayList<LocationWithTimestamp>(buffer).iterator() }
        val fis: FileInputStream
        return try {
            // getAndSet makes the check and the marking one atomic step, so only the first caller
            // ever gets a file iterator.
            if (iteratorCalled.getAndSet(true)) throw IllegalStateException(
                "Cannot call iterator() twice on file backed buffer"
            )
            fis = FileInputStream(file)
            object : Iterator<LocationWithTimestamp> {
                override fun hasNext(): Boolean {
                    return try {
                        // Ends iteration, closing the stream, when it reports no bytes available; an
                        // I/O error also ends it quietly.
                        (fis.available() > 0).also { if (!it) fis.close() }
                    } catch (e: IOException) {
                        false
                    }
                }

                override fun next(): LocationWithTimestamp {
                    try {
                        // A read past the end surfaces as an EOFException wrapped in a
                        // RuntimeException.
                        if (fis.read(readBuffer) < 0) throw EOFException()
                        return LocationWithTimestamp(
                            java.lang.Double.longBitsToDouble(readLongBuffer.get(0)),
                            java.lang.Double.longBitsToDouble(readLongBuffer.get(1)),
                            readLongBuffer.get(2)
                        )
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                }
            }
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    companion object {
        /**
         * Lays out latitude at offset 0, longitude at 8 and the timestamp at 16, matching the
         * order in which the iterator reads them back.
         */
        private fun writeBytes(loc: LocationWithTimestamp, buf: ByteArray) {
            if (buf.size != BYTES_IN_LOC_WITH_TIMESTAMP) throw IllegalArgumentException(
                "Incorrect buffer size, expected 24 but found: " + buf.size
            )
            ByteUtil.placeBytes(loc.lat, buf, 0)
            ByteUtil.placeBytes(loc.lng, buf, 8)
            ByteUtil.placeBytes(loc.timestampSeconds, buf, 16)
        }

        // 2 doubles and a long
        private const val BYTES_IN_LOC_WITH_TIMESTAMP = 24
    }
}
