package app.core

import android.os.Handler
import app.dispatch.DispatchRunnable
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLConnection
import java.util.HashMap

/**
 * Runnable whose behaviour depends on kind. first, second and third are cast differently in each
 * branch, so a caller must pass the types that branch expects or run() throws ClassCastException.
 */
class DispatchTask(val first: Any?, val second: Any?, val third: Any?, val kind: Int) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val map: HashMap<String?, Any?> = first as HashMap<String?, Any?>
                val result: Array<String?> = second as Array<String?>
                val handler = third as Handler
                try {
                    val connection: URLConnection =
                        URL(map.get("url") as String?).openConnection()
                    // Both the connect and the read give up after 30 seconds, and the exception is
                    // caught below.
                    connection.connectTimeout = 30000
                    connection.readTimeout = 30000
                    val bufferedInputStream = BufferedInputStream(connection.getInputStream())
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val buffer = ByteArray(4000)
                    // The mark lets the stream rewind after peeking two bytes. A stream is only
                    // reset when no byte order mark is found, so a mark that is present never
                    // reaches the decoded text.
                    bufferedInputStream.mark(3)
                    bufferedInputStream.read(buffer, 0, 2)
                    // Detect a UTF-16 byte order mark, otherwise rewind and read as UTF-8
                    var encoding = "UTF-8"
                    // Per the Unicode standard, 0xFE 0xFF marks big-endian UTF-16 and 0xFF 0xFE
                    // marks little-endian.
                    if (buffer[0] == (-2).toByte() && buffer[1] == ((-1).toByte())) {
                        encoding = "UTF-16BE"
                    } else if (buffer[0] == ((-1).toByte()) && buffer[1] == ((-2).toByte())) {
                        encoding = "UTF-16LE"
                    } else {
                        bufferedInputStream.reset()
                    }
                    while (true) {
                        val read: Int = bufferedInputStream.read(buffer)
                        if (read == -1) {
                            break
                        }
                        byteArrayOutputStream.write(buffer, 0, read)
                    }
                    byteArrayOutputStream.flush()
                    byteArrayOutputStream.close()
                    bufferedInputStream.close()
                    // result[0] stays null if any step above throws. The trim drops every char up
                    // to and including the space, so control characters are removed too.
                    result[0] =
                        byteArrayOutputStream.toString(encoding).trim { it <= ' ' }
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
                // The result is posted back whether the download succeeded or failed. On failure
                // result[0] is still null.
                handler.post(
                    DispatchRunnable(
                        map, result, 2
                    )
                )
            }
        }
    }
}
