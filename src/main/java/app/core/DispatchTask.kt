package app.core

import android.content.Intent
import android.os.Handler
import android.support.v4.media.session.b_2
import android.view.SurfaceControl
import android.view.SurfaceView
import androidx.lifecycle.u0_2
import androidx.work.impl.WorkDatabase
import checks.Conditions
import collect.ListBuilder
import collect.ReadOnlyList
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.ar.core.a0_2
import com.google.firebase.messaging.f_2
import com.google.firebase.messaging.p_2
import com.pushwoosh.Pushwoosh
import com.pushwoosh.exception.PushwooshException
import com.pushwoosh.function.Callback
import com.pushwoosh.function.Result
import com.pushwoosh.tags.TagsBundle
import common.AnalyticsOwner
import common.PlayerImpl
import common.ProcessorHandle
import concurrent.SafeFuture
import coroutines.Jobs
import coroutines.StartMode
import coroutines.TaskDispatcher
import db.DatabaseUtils
import app.dispatch.DispatchRunnable
import emoji.EmojiLoader
import emojicompat.FontMetadataLoader
import emojicompat.FontResult
import emojicompat.LoadCallback
import emojicompat.MetadataLoader
import executors.MainThreadExecutor
import fonts.FontConfigFactory
import futures.FutureLauncher
import media.Period
import model.WorkSpec
import processing.ExecutionListener
import processing.Processor
import processing.StartStopToken
import processing.WorkManagerRuntime
import processing.WorkerCoroutine
import processing.WorkerRunner
import queries.NameQuery
import render.FrameTask
import source.PeriodId
import view.SurfaceSyncHelper
import work.WorkLogger
import workers.WorkerWrapperBuilder
import workutils.CancelWork
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLConnection
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor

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
                val strArr: Array<String?> = second as Array<String?>
                val handler = third as Handler
                try {
                    val openConnection: URLConnection =
                        URL(map.get("url") as String?).openConnection()
                    // Both the connect and the read give up after 30 seconds, and the exception is
                    // caught below.
                    openConnection.connectTimeout = 30000
                    openConnection.readTimeout = 30000
                    val bufferedInputStream = BufferedInputStream(openConnection.getInputStream())
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val bArr = ByteArray(4000)
                    // The mark lets the stream rewind after peeking two bytes. A stream is only
                    // reset when no byte order mark is found, so a mark that is present never
                    // reaches the decoded text.
                    bufferedInputStream.mark(3)
                    bufferedInputStream.read(bArr, 0, 2)
                    // Detect a UTF-16 byte order mark, otherwise rewind and read as UTF-8
                    var encoding = "UTF-8"
                    // Per the Unicode standard, 0xFE 0xFF marks big-endian UTF-16 and 0xFF 0xFE
                    // marks little-endian.
                    if (bArr[0] == (-2).toByte() && bArr[1] == ((-1).toByte())) {
                        encoding = "UTF-16BE"
                    } else if (bArr[0] == ((-1).toByte()) && bArr[1] == ((-2).toByte())) {
                        encoding = "UTF-16LE"
                    } else {
                        bufferedInputStream.reset()
                    }
                    while (true) {
                        val read: Int = bufferedInputStream.read(bArr)
                        if (read == -1) {
                            break
                        }
                        byteArrayOutputStream.write(bArr, 0, read)
                    }
                    byteArrayOutputStream.flush()
                    byteArrayOutputStream.close()
                    bufferedInputStream.close()
                    // strArr[0] stays null if any step above throws. The trim drops every char up
                    // to and including the space, so control characters are removed too.
                    strArr[0] =
                        byteArrayOutputStream.toString(encoding).trim { it <= ' ' }
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
                // The result is posted back whether the download succeeded or failed. On failure
                // strArr[0] is still null.
                handler.post(
                    DispatchRunnable(
                        map, strArr, 2
                    )
                )
            }

            1 -> {
                val service = first as f_2
                val intent = second as Intent?
                val taskSource = third as TaskCompletionSource<Void>
                try {
                    service.handleIntent(intent)
                } finally {
                    // The finally block completes the task even if handleIntent throws, so nothing
                    // waiting on it is left pending. The exception still propagates.
                    taskSource.setResult(
                        null
                    )
                }
            }

            2 -> Pushwoosh.m(
                first as Pushwoosh,
                second as ArrayList<*>?,
                third as Callback<Void?, PushwooshException?>
            )

            3 -> Pushwoosh.e(
                first as Pushwoosh,
                second as List<*>?,
                third as Callback<Void, PushwooshException>
            )

            4 -> Pushwoosh.c(
                first as Pushwoosh,
                second as TagsBundle?,
                third as Callback<Void, PushwooshException>
            )

            5 -> com.pushwoosh.b.e_2.c(
                first as com.pushwoosh.b.e_2,
                second as String?,
                third as String?
            )

            6 -> com.pushwoosh.k.d_2.o(
                third as Callback<Any, PushwooshException>,
                second as Result<Any, PushwooshException>,
                first as com.pushwoosh.k.d_2
            )

            7 -> {
                val owner = first as AnalyticsOwner

                val listBuilder = second as ListBuilder
                val readingPeriod = third as PeriodId?

                val collector = owner.analyticsCollector
                val queue = listBuilder.build()
                val tracker = collector.queueTracker
                val player = collector.player!!
                tracker.b = ReadOnlyList.copyOf(queue)
                if (!queue.isEmpty()) {
                    tracker.e = queue.get(0) as PeriodId
                    // readingPeriod must be non-null whenever the queue is non-empty.
                    tracker.f = readingPeriod!!
                }
                // d is only computed when it is still unset, so an existing value is kept.
                if (tracker.d as PeriodId? == null) {
                    tracker.d = p_2.r(
                        player,
                        tracker.b as ReadOnlyList?,
                        tracker.e as PeriodId?,
                        tracker.a as Period?
                    )
                }
                val timeline = (player as PlayerImpl).getCurrentTimeline()
                tracker.C(timeline)
            }

            8 -> {
                val helper = first as SurfaceSyncHelper
                val surfaceView = second as SurfaceView
                val frameTask = third as FrameTask
                val rootSurfaceControl = surfaceView.rootSurfaceControl
                // When the view has no root surface control, nothing runs, including frameTask.
                if (rootSurfaceControl != null) {
                    val syncGroup = a0_2.k()
                    helper.syncGroup = syncGroup
                    // checkState throws if the root surface could not be added to the group.
                    Conditions.checkState(syncGroup.add(rootSurfaceControl, SyncCallback(1)))
                    // frameTask runs only after the root surface has joined the sync group.
                    frameTask.run()
                    rootSurfaceControl.applyTransactionOnDraw(SurfaceControl.Transaction())
                }
            }

            9 -> {
                val emojiLoader = first as EmojiLoader?
                val callback = second as b_2
                val threadPoolExecutor = third as ThreadPoolExecutor
                try {
                    // emojiLoader must be non-null. A null loader is caught below and reported
                    // like any other failure.
                    val fontResult: FontResult? = FontConfigFactory.create(emojiLoader!!.context)
                    if (fontResult == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val metadataLoader = fontResult.loader as FontMetadataLoader
                    // The executor is set under the loader's own lock.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = threadPoolExecutor
                    }
                    (fontResult.loader as MetadataLoader).load(LoadCallback(callback, threadPoolExecutor))
                } catch (e: Throwable) {
                    // Any failure goes to the callback, and the executor is shut down because no
                    // load will use it.
                    callback.R(e)
                    threadPoolExecutor.shutdown()
                }
            }

            10 -> {
                val processor = first as Processor

                val future = second as SafeFuture

                val workerRunner = third as WorkerRunner

                // Defaults to true, so an interrupted or failed future is reported as needing a
                // reschedule.
                var reschedule = true
                try {
                    reschedule = future.delegate.get() as Boolean
                } catch (unused: InterruptedException) {
                } catch (unused2: ExecutionException) {
                }
                synchronized(processor.lock) {
                    val workId = b_2.y(workerRunner.workSpec)
                    val str = workId.workSpecId
                    // The entry is only removed if it still holds this runner, so a newer runner
                    // registered under the same id is kept.
                    if (processor.getWorker(str) === workerRunner) {
                        processor.removeWorker(str)
                    }
                    WorkLogger.get()
                        .debug(
                            Processor.TAG,
                            Processor::class.java.simpleName + " " + str + " executed; reschedule = " + reschedule
                        )
                    // Listeners are notified while processor.lock is still held.
                    val it = processor.executionListeners.iterator()
                    while (it.hasNext()) {
                        (it.next() as ExecutionListener).onExecuted(workId, reschedule)
                    }
                }
            }

            11 -> {
                val handle = first as ProcessorHandle

                val token = second as StartStopToken

                val runtimeExtras = third as u0_2?

                val processor = handle.processor as Processor

                val workId = token.id
                val str = workId.workSpecId
                val arrayList = ArrayList<String>()
                val rawQuery =
                    processor.workDatabase.n(DispatchCallable(processor, arrayList, str, 3)) as WorkSpec?
                if (rawQuery == null) {
                    WorkLogger.get().warning(Processor.TAG, "Didn't find WorkSpec for id $workId")
                    processor.notifyNotStarted(workId)
                } else {
                    synchronized(processor.lock) {
                        // Taking the same lock again is reentrant, so this nested block cannot
                        // deadlock.
                        val running = synchronized(processor.lock) {
                            processor.getWorker(str) != null
                        }
                        if (running) {
                            val set = processor.workRuns.get(str) as MutableSet<StartStopToken>
                            // The set is non-empty whenever a worker is running. A token of the
                            // same generation joins the existing run, while any other generation
                            // is rejected.
                            if ((set.iterator().next() as StartStopToken).id.generation == workId.generation) {
                                set.add(token)
                                WorkLogger.get().debug(Processor.TAG, "Work $workId is already enqueued for processing")
                            } else {
                                processor.notifyNotStarted(workId)
                            }
                            return
                        }
                        // If the stored WorkSpec's generation differs from the token's, the
                        // request is stale and is not started.
                        if (rawQuery.generation != workId.generation) {
                            processor.notifyNotStarted(workId)
                            return
                        }
                        val builder = WorkerWrapperBuilder(
                            processor.context,
                            processor.configuration,
                            processor.taskExecutor,
                            processor,
                            processor.workDatabase,
                            rawQuery,
                            arrayList
                        )
                        if (runtimeExtras != null) {
                            builder.runtimeExtras = runtimeExtras
                        }
                        val workerRunner = WorkerRunner(builder)
                        val dispatcher = workerRunner.taskExecutor.dispatcher as TaskDispatcher
                        val job = Jobs.newJob()
                        val context = b_2.T(dispatcher, job)
                        val coroutine = WorkerCoroutine(
                            workerRunner, null, 1
                        )
                        val future = FutureLauncher.launch(
                            LaunchRequest(context, StartMode.DEFAULT, coroutine)
                        )
                        // This kind-10 task runs on the main thread executor once the future
                        // completes. It unregisters the runner and notifies the listeners.
                        val listener = DispatchTask(
                            processor, future,
                            workerRunner,
                            10
                        )
                        val mainThreadExecutor = processor.taskExecutor.mainThreadExecutor as MainThreadExecutor
                        future.delegate.addListener(
                            listener,
                            mainThreadExecutor
                        )
                        // The runner and its token set are registered before the lock is released,
                        // so a concurrent start with the same id sees the work as running.
                        processor.enqueuedWorkers.put(str, workerRunner)
                        val set2 = HashSet<StartStopToken>()
                        set2.add(token)
                        processor.workRuns.put(str, set2)
                    }
                    WorkLogger.get()
                        .debug(
                            Processor.TAG,
                            Processor::class.java.simpleName + ": processing " + workId
                        )
                }
            }

            else -> {
                // Any kind outside 0 to 11 lands here. It cancels every id the name query returns.
                val workDatabase = first as WorkDatabase?
                val name = second as String
                val workManager = third as WorkManagerRuntime?
                val w = workDatabase!!.w()
                val ids = DatabaseUtils.performBlocking(
                    w.database,
                    true,
                    false,
                    NameQuery(name, 10)
                ) as List<String>
                for (id in ids) {
                    CancelWork.cancel(workManager, id)
                }
            }
        }
    }
}
