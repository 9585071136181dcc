/*
 * Keeps a list of per-URL entry maps that hold the last downloaded text, its timestamp, the
 * in-flight connection, a load-error flag and the delegates waiting for data. It starts downloads
 * for those entries through the shared OkHttp client. load finds or creates an entry through
 * getEntry and serves cached data while it is fresh. Otherwise it queues the delegate and starts
 * at most one download per entry: ftp: URLs go through DispatchTask on a one-shot executor, and
 * other URLs go through startCall with a ResponseListener. finishRequest then empties the delegate
 * list and clears the connection, reporting onError to the queued delegates when the request
 * failed.
 */
package app.core

import android.os.Handler
import android.os.Looper
import android.util.CloseGuard
import http.ResponseWrapper
import model.ConfigDictionary
import ee.UrlCacheDelegate
import results.ResultCallback
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.regex.Pattern
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.connection.RealCall

class UrlCache {
    /**
     * entries is lateinit, so it must be assigned before getEntry or load runs, or they throw.
     */
    lateinit var entries: ArrayList<HashMap<String?, Any?>>

    /** The companion's fetchOrNull, called through the shared instance (ResortApp.httpClient). */
    @JvmName("fetchOrNullOn")
    fun fetchOrNull(request: Request, resultCallback: ResultCallback): RealCall? = Companion.fetchOrNull(request, resultCallback)

    /** The companion's startCall, called through the shared instance (ResortApp.httpClient). */
    @JvmName("startCallOn")
    fun startCall(kind: Int, request: Request, resultCallback: ResultCallback): RealCall = Companion.startCall(kind, request, resultCallback)

    /** The companion's fetchUrl: an image, handed to the callback as a Bitmap. */
    fun loadImage(url: String?, resultCallback: ResultCallback) = fetchUrl(url, resultCallback)

    /**
     * This is a linear search by url. A miss stores a new entry whose lastUpdate is the epoch, so
     * it counts as stale, which means each url maps to one entry.
     */
    fun getEntry(url: String?): HashMap<String?, Any?> {
        for (map in entries) {
            if (map.get("url") as String? == url) {
                return map
            }
        }
        val map = HashMap<String?,Any?>()
        map.put("lastUpdate", Date(0))
        map.put("url", url)
        map.put("delegates", ArrayList<UrlCacheDelegate?>())
        entries.add(map)
        return map
    }

    fun load(
        delegate: UrlCacheDelegate?,
        url: String?,
        headers: ConfigDictionary?,
        maxCacheAge: Long?
    ) {
        // For example, with maxCacheAge 60000 and data stored at time t, calls before t+60000 skip
        // to the final onResponse, while later calls refetch. maxCacheAge must be non-null.
        val entry = getEntry(url)
        // Cached data is served while it is still fresh or while a load is already running
        if (maxCacheAge!! <= 0 || entry.get("data") == null || (System.currentTimeMillis() >= maxCacheAge + (entry.get(
                "lastUpdate"
            ) as Date?)!!.time &&
            entry.get("connection") == null)
        ) {
            // An entry that carries loadError reports the error at once, and the delegate is not
            // queued.
            if (entry.get("loadError") != null) {
                delegate!!.onError()
                return
            } else {
                (entry.get("delegates") as ArrayList<UrlCacheDelegate?>?)!!.add(delegate)
                // While a load is in flight the delegate is only queued, so one connection serves
                // every queued delegate.
                if (entry.get("connection") == null) {
                    // The old data is removed so that later loads queue for the refresh instead of
                    // reading the stale text.
                    entry.remove("data")
                    if (entry.get("url")!!.toString().startsWith("ftp:")) {
                        val newSingleThreadExecutor = Executors.newSingleThreadExecutor()
                        newSingleThreadExecutor.execute(
                            DispatchTask(
                                entry,
                                arrayOfNulls<String>(1),
                                Handler(Looper.getMainLooper()),
                                0
                            )
                        )
                        // its one task still runs; the thread then ends
                        newSingleThreadExecutor.shutdown()
                        // The executor is stored as the connection marker so that further loads
                        // queue behind it.
                        entry.put("connection", newSingleThreadExecutor)
                        return
                    } else {
                        var realCall: RealCall? = null
                        try {
                            // Only an age of exactly zero adds the Cache-Control header, while
                            // negative ages refetch without it.
                            val useCacheControl = maxCacheAge == 0L
                            val builder: Request.Builder = Request.Builder()
                            builder.url(entry.get("url") as String)
                            if (headers != null) {
                                for (next in headers.allKeys()) {
                                    // An RT-Auth key is replaced by an Authorization bearer header
                                    // built from the stored appAuthToken, and the value given for
                                    // it is ignored.
                                    if (next == "RT-Auth") builder.addHeader(
                                        "Authorization",
                                        "Bearer " + AppPreferences.getString("appAuthToken")
                                    )
                                    else builder.addHeader(next, headers.getString(
                                        next
                                    )
                                    )
                                }
                            }

                            if (useCacheControl) {
                                val cacheControl = CacheControl.FORCE_NETWORK
                                val value = cacheControl.toString()
                                // FORCE_NETWORK renders as the non-empty no-cache directive, so
                                // the header is set.
                                if (value.length == 0) {
                                    builder.removeHeader("Cache-Control")
                                } else {
                                    builder.header("Cache-Control", value)
                                }
                            }
                            // ResponseListener receives this cache and entry with kind 1, while
                            // startCall passes kind 0 on to ResponseWrapper.
                            realCall = startCall(
                                0,
                                builder.build(),
                                ResponseListener(this, entry, 1)
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // the queued delegates are told of the failure, as after a failed request
                            finishRequest(this, entry, false)
                        }
                        // realCall is still null when startCall threw, so the entry keeps no
                        // usable connection marker.
                        entry.put("connection", realCall)
                        return
                    }
                }
                return
            }
        }
        // This is reached only when fresh cached data is served.
        delegate!!.onResponse(entry.get("data") as String?, url)
    }

    companion object {
        @JvmField
        var client: OkHttpClient? = null

        /**
         * Matches a single no-break space or line feed.
         */
        @JvmField
        val NBSP_OR_NEWLINE: Pattern

        init {
            Pattern.compile("^\\s+")
            NBSP_OR_NEWLINE = Pattern.compile("[\u00a0\n]")
            Pattern.compile("& ")
        }

        /**
         * Kind 1 is handed to ResponseWrapper. A setup failure, such as a null or malformed url,
         * is posted to the callback's onFailure on the main handler, while an OutOfMemoryError is
         * only logged.
         */
        @JvmStatic
        fun fetchUrl(url: String?, resultCallback: ResultCallback) {
            try {
                val builder: Request.Builder = Request.Builder()
                builder.url(url!!)
                startCall(1, builder.build(), resultCallback)
            } catch (e: Exception) {
                e.printStackTrace()
                ResortApp.mainHandler.post { resultCallback.onFailure(e) }
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }

        /**
         * Returns null instead of throwing when the call cannot be created, for example while
         * client is still unset.
         */
        @JvmStatic
        fun fetchOrNull(
            request: Request,
            resultCallback: ResultCallback
        ): RealCall? {
            try {
                return startCall(0, request, resultCallback)
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
            return null
        }

        @JvmStatic
        fun startCall(
            kind: Int,
            request: Request,
            resultCallback: ResultCallback
        ): RealCall {
            return enqueueCall(request, ResponseWrapper(resultCallback, kind))
        }

        /**
         * On failure, loadError is set and each queued delegate gets onError. In both cases the
         * delegate list is emptied and connection and loadError are removed, so the next load
         * starts a new request.
         */
        @JvmStatic
        fun finishRequest(
            urlCache: UrlCache,
            map: HashMap<String?, Any?>,
            success: Boolean
        ) {
            val arrayList =
                map["delegates"] as ArrayList<UrlCacheDelegate>
            if (!success) {
                map["loadError"] = 1
                for (delegate in arrayList) {
                    map["url"]!!.toString()
                    delegate.onError()
                }
            }
            arrayList.clear()
            map.remove("connection")
            map.remove("loadError")
        }

        @JvmStatic
        fun enqueueCall(request: Request, callback: Callback): RealCall {
            // client must be set first, and the cast relies on the client producing RealCall
            // instances.
            val realCall = client!!.newCall(request) as RealCall
            realCall.enqueue(callback)
            return realCall
        }
    }
}
