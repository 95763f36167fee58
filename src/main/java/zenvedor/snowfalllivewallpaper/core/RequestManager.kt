/*
 * Keeps one process-wide Volley queue behind a double-checked-locking singleton, so every caller
 * of getInstance shares the same queue.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Volley-backed request manager holding a single request queue.
 */
class RequestManager(context: Context) {

    /**
     * The queue is created on the first add, from the application context.
     */
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }

    companion object RequestManagerCompanion {
        @Volatile private var instance: RequestManager? = null

        fun getInstance(context: Context): RequestManager =
            instance ?: synchronized(this) {
                // Only the first caller's context is used; contexts passed in later calls are
                // ignored.
                instance ?: RequestManager(context).also { instance = it }
            }
    }
}
