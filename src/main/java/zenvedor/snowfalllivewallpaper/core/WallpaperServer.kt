/*
 * Sends form-encoded POST requests to the wallpaper's backend through the shared RequestManager
 * queue. recordInstall and sendIncrement are fire-and-forget, because their listeners discard both
 * responses and errors. fetchAppData sends one query to every server URL at once. The first answer
 * with a false error flag stores its server and message array in PrefsStore and calls onComplete,
 * while failures are counted toward onError. Install requests use PrefsStore.chosenServer, and
 * increments use the first server URL.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import zenvedor.snowfalllivewallpaper.R
import org.json.JSONObject

/**
 * Server interaction logic: install recording, like/download increment requests
 * and app data fetching.
 */
class WallpaperServer(private val context: Context) {

    /**
     * fetchAppData queries every entry here and stores the one that answered as firstRespondingServer;
     * increment requests always go to the first entry.
     * The system property "snowfall.server" (a base URL ending in "/"), when set, replaces all three.
     */
    private val serverUrls = System.getProperty("snowfall.server")?.let { arrayOf(it) } ?: arrayOf(
        "http://203.0.113.1/",
        "http://203.0.113.2/",
        "http://203.0.113.3/"
    )

    /**
     * Joined to a server base URL for get_data and the two increment scripts, but not for
     * installs.php.
     */
    private val commandsPath = "appsData/snowfall/commands/"

    fun recordInstall() {
        val params = HashMap<String, String>()
        params["dbName"] = "installs"
        params["table"] = context.getString(R.string.personal)

        // The install URL comes from chosenServer rather than serverUrls, so it depends on
        // what was stored there earlier.
        val url = PrefsStore.get(context).chosenServer.get() + "installs.php"
        val request = InstallsRequest(params, url, Request.Method.POST, url,
            NoOpStringListener, NoOpErrorListener)
        RequestManager.getInstance(context).addToRequestQueue(request)
    }

    /**
     * Empty listeners: the outcome of the install request, success or failure, is not reported
     * anywhere.
     */
    private object NoOpStringListener : Response.Listener<String> { override fun onResponse(response: String) {} }
    private object NoOpErrorListener : Response.ErrorListener { override fun onErrorResponse(error: VolleyError) {} }

    class InstallsRequest(private val map: HashMap<String, String>, url: String, method: Int,
                          requestUrl: String, listener: Response.Listener<String>,
                          errorListener: Response.ErrorListener) : StringRequest(method, requestUrl, listener, errorListener) {
        /**
         * Volley's StringRequest encodes getParams as the form body of a POST, so these entries
         * are what the server receives.
         */
        override fun getParams(): Map<String, String> = map
    }

    fun sendIncrement(type: Int, id: Int) {
        val params = HashMap<String, String>()
        params["id"] = id.toString()
        // fetchAppData builds the same dbName, from the app's personal string resource.
        params["dbName"] = "apps_" + context.getString(R.string.personal)
        params["table"] = "items"

        val url = when (type) {
            // The type values are the companion's counters: 0 for likes and 1 for downloads.
            likesRequestType -> incrementLikesUrl
            downloadsRequestType -> incrementDownloadsUrl
            else -> ""
        }

        val request = IncrementRequest(params, Request.Method.POST, url,
            NoOpIncrementStringListener, NoOpIncrementErrorListener)
        RequestManager.getInstance(context).addToRequestQueue(request)
    }

    private object NoOpIncrementStringListener : Response.Listener<String> { override fun onResponse(response: String) {} }
    private object NoOpIncrementErrorListener : Response.ErrorListener { override fun onErrorResponse(error: VolleyError) {} }

    class IncrementRequest(private val map: HashMap<String, String>, method: Int,
                           url: String, listener: Response.Listener<String>,
                           errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
        override fun getParams(): Map<String, String> = map
    }

    /**
     * Requests app data from all servers; the first successful response is
     * persisted into PrefsStore together with the server that sent it.
     */
    fun fetchAppData(id: String, onComplete: () -> Unit, onError: () -> Unit) {
        val params = HashMap<String, String>()
        params["id"] = id
        params["dbName"] = "apps_" + context.getString(R.string.personal)

        // Shared by the listeners of every server; reads and writes are guarded by the lock on
        // this WallpaperServer.
        var success = false
        var completed = 0

        // Error responses and answers with the error flag or bad data advance this count, so onError
        // runs only when the last server fails. For example, with three servers the first two
        // failures do nothing and the third calls onError.
        val isLastCompletion: () -> Boolean = {
            synchronized(this@WallpaperServer) { ++completed == serverUrls.size }
        }

        val responseHandler: (String, Int) -> Unit = { response, index ->
            synchronized(this@WallpaperServer) {
                // Once one server has succeeded, later responses are dropped without being
                // counted.
                if (!success) {
                    try {
                        val json = JSONObject(response)
                        // A missing error key or a non-JSON body throws and lands in the catch,
                        // where it counts as a failure.
                        if (!json.getBoolean("error")) {
                            success = true
                            val appContext = context.applicationContext
                            val prefs = PrefsStore.get(appContext)
                            // index tells which server answered, so its base URL can be
                            // remembered.
                            prefs.firstRespondingServer.set(serverUrls[index])
                            val message = json.getJSONArray("message")
                            // The message array is serialized back to a JSON string before
                            // updateStatistics gets it; onComplete then runs while the lock is
                            // still held.
                            prefs.updateStatistics(message.toString())
                            onComplete()
                        } else {
                            if (isLastCompletion()) onError()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        if (isLastCompletion()) onError()
                    }
                }
            }
        }

        // Each server gets its own request, and all are queued at once, so responses may arrive in
        // any order.
        for (i in serverUrls.indices) {
            val url = serverUrls[i] + commandsPath + "get_data.php"
            val request = GetDataRequest(params, url,
                IndexedResponseListener(responseHandler, i),
                CountingErrorListener(isLastCompletion, onError))
            RequestManager.getInstance(context).addToRequestQueue(request)
        }
    }

    class GetDataRequest(private val map: HashMap<String, String>, url: String,
                         listener: Response.Listener<String>, errorListener: Response.ErrorListener)
        : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): Map<String, String> = map
    }

    /**
     * Binds a server index to the shared handler so the handler can tell which server answered.
     */
    class IndexedResponseListener(private val responseHandler: (String, Int) -> Unit,
                                  private val index: Int) : Response.Listener<String> {
        override fun onResponse(response: String) { responseHandler(response, index) }
    }

    /**
     * Network errors go through the same completion counter as failed answers.
     */
    class CountingErrorListener(private val isLastCompletion: () -> Boolean,
                                private val onError: () -> Unit) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            if (isLastCompletion()) onError()
        }
    }

    /**
     * These read serverUrls during construction, which works because serverUrls is declared above
     * them and Kotlin runs property initializers in declaration order.
     */
    private val incrementLikesUrl = serverUrls[0] + commandsPath + "increment_likes.php"
    private val incrementDownloadsUrl = serverUrls[0] + commandsPath + "increment_downloads.php"

    companion object ServerCompanion {
        private var idCounter = 0

        /**
         * idCounter++ returns the value before incrementing, so, in declaration order,
         * likesRequestType is 0 and downloadsRequestType is 1.
         */
        val likesRequestType = idCounter++
        val downloadsRequestType = idCounter++
    }
}
