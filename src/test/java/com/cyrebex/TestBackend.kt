package com.cyrebex

import android.content.Context
import android.os.Looper
import com.cyrebex.asynctasks.UrlManager
import com.cyrebex.objects.AppConfig
import com.cyrebex.objects.AppConfigList
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer
import java.time.Duration

/** Runs the backend stand-in once per test JVM and points the app at it through its environment list. */
object TestBackend {
    val server: BackendServer by lazy { BackendServer.start() }

    /** Points the app at the stand-in; the user has granted the permissions the app asks for. */
    fun pointApp(context: Context): BackendServer {
        shadowOf(context.applicationContext as android.app.Application).grantPermissions(
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO")
        context.getSharedPreferences("DebugSettings", Context.MODE_PRIVATE).edit()
            .putBoolean("isDebug", false).remove("ActiveEnvironment").commit()
        UrlManager.appConfig = AppConfigList().apply {
            add(AppConfig(brand = "Local", code = "LOCAL", label = "Local stand-in", production = true, url = server.baseUrl()))
        }
        return server
    }

    /**
     * Lets background tasks finish and runs what they post to the main thread, until [done] or a timeout.
     * It returns as soon as [done] holds, so the default leaves room for a slow, busy machine at no cost.
     */
    fun idleUntil(timeoutMs: Long = 120000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Tasks running or waiting in AsyncTask's pool, and in the backup pool it hands tasks to once its 20 threads are
     * busy (the app's start sends more than 20 downloads at once).
     */
    private fun busyTasks(): Int {
        val pool = android.os.AsyncTask.THREAD_POOL_EXECUTOR as java.util.concurrent.ThreadPoolExecutor
        val backup = android.os.AsyncTask::class.java.getDeclaredField("sBackupExecutor")
            .apply { isAccessible = true }.get(null) as java.util.concurrent.ThreadPoolExecutor?
        return pool.activeCount + (backup?.let { it.activeCount + it.queue.size } ?: 0)
    }

    /** The downloads a test's screens started finish while those screens are still there, not in the next test's app. */
    fun backgroundDone() {
        while (true) {
            idleUntil { busyTasks() == 0 }
            // a task that a result on the main thread started counts only once a pool thread has woken up to run it
            Thread.sleep(100)
            if (busyTasks() == 0 && shadowOf(Looper.getMainLooper()).isIdle) return
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets [ms] of the app's clock pass on the main thread (the buttons' tap guard), the same on any machine. */
    fun pass(ms: Long = 1100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
