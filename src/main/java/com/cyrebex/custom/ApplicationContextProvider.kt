/*
 * Keeps one application Context for code that has none of its own; setContext must run before
 * getContext, which otherwise throws IllegalStateException.
 */
package com.cyrebex.custom

import android.content.Context

object ApplicationContextProvider {

    private var instance: ApplicationContextProvider? = null
    private var applicationContext: Context? = null

    fun setContext(context: Context) {
        // Only the application context of the passed Context is stored, so passing an Activity
        // does not keep that Activity alive.
        this.applicationContext = context.applicationContext
    }

    fun getContext(): Context {
        return applicationContext ?: throw IllegalStateException("Application context has not been initialized.")
    }

    @JvmStatic // This ensures that the getInstance method is accessible from Java
    fun getInstance(): ApplicationContextProvider {
        // This always returns the object itself; the null check and lock only fill the instance
        // field on the first call.
        if (instance == null) {
            synchronized(ApplicationContextProvider::class.java) {
                if (instance == null) {
                    instance = ApplicationContextProvider
                }
            }
        }
        return instance!!
    }
}
