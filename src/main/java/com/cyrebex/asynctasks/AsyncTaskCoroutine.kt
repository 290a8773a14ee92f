package com.cyrebex.asynctasks

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

/**
 * Background task with one typed argument: onPreExecute runs on the main thread, doInBackground on
 * the shared pool, and onPostExecute gets the result back on the main thread.
 */
abstract class AsyncTaskCoroutine<P, R> {

    open fun onPreExecute() {}

    abstract fun doInBackground(param: P): R

    open fun onPostExecute(result: R) {}

    fun execute(param: P) {
        val mainHandler = Handler(Looper.getMainLooper())
        val start = Runnable {
            onPreExecute()
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                val result = doInBackground(param)
                mainHandler.post { onPostExecute(result) }
            }
        }
        // Like AsyncTask, onPreExecute runs at once when started from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) start.run() else mainHandler.post(start)
    }
}
