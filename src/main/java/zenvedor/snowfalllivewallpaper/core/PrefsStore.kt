/*
 * Keeps the wallpaper's settings, the server-provided picture catalogue and the promo and server
 * choice in one object, which only the SingletonHolder companion can build because the constructor
 * is private. Typed wrapper classes map each setting to a key in the app's main SharedPreferences
 * file. The indexed variants append a picture index, so each picture has its own snow and layer
 * values and its own overridable default. Per-picture links and like or download flags live in a
 * second "picLinks" file. The statistics JSON, whether saved earlier and parsed in init or passed
 * to updateStatistics, fills the picture lists, storeInfo and the server paths, and decideAdMode
 * then uses that promo state to choose what a back press does.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import zenvedor.snowfalllivewallpaper.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.random.Random

/**
 * Extends ContextWrapper so getSharedPreferences, filesDir, openFileOutput and getString resolve
 * against the context it was built with.
 */
class PrefsStore private constructor(context: Context) : ContextWrapper(context) {
    /**
     * The vars below are static, in-memory only and unsynchronized, so they reset when the process
     * dies and are shared by every caller in the process.
     */
    companion object : SingletonHolder<PrefsStore, Context>(::PrefsStore) {
        // isPurchaseDialogShown, isShareChooserShown, isThankYouDialogShown: set while that
        // dialog or chooser is up, so the photo preview is not finished on pause.
        var isPurchaseDialogShown: Boolean = false
        var isShareChooserShown: Boolean = false
        var isThankYouDialogShown: Boolean = false
        var isBillingReady: Boolean = false
        var isRoofLightsChanged: Boolean = false
        var isRewardShown: Boolean = false

        // Change flags, polled by the renderers: isSnowOptionsChanged = snow settings,
        // isMelodyChanged = melody, isRoofLightsChanged / isTreeLightsChanged /
        // isWindowsLightsChanged = roof, tree and windows lights.
        var isSnowOptionsChanged: Boolean = false
        var isMelodyChanged: Boolean = false
        var isTreeLightsChanged: Boolean = false
        var wallpaperChosen: Boolean = false
        var isWindowsLightsChanged: Boolean = false
        var serverLoaded: Boolean = false
        var isWindowsLightsEnabled: Boolean = false

        // Lights the picture shown has (with isWindowsLightsEnabled above), set by PictureRenderer
        // (the wallpaper) and SnowOptionsController (the preview), read by Settings.
        var isRoofLightsEnabled = false
        var isTreeLightsEnabled = false

        // isCropLaunched: set while the photo cropper is up.
        var isCropLaunched = false
    }

    /**
     * Main file, named after the package: holds every typed pref below plus the category stored
     * per file id.
     */
    private val appPrefs: SharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
    /**
     * Holds the pic_ and prev_ links and the per-id flags, and is cleared in init on first run, so
     * cached links and like or download flags reset together.
     */
    private val picLinksPrefs: SharedPreferences = getSharedPreferences("picLinks", MODE_PRIVATE)

    // ---- General typed wrappers for single values ----
    inner class IntPref(private val name: String, private val defaultValue: Int = 0) {
        // Every setter uses apply(), so a get() right after set() already sees the new value while
        // the disk write finishes in the background; reset() writes the default instead of
        // removing the key.
        fun get(): Int = appPrefs.getInt(name, defaultValue)
        fun set(value: Int) { appPrefs.edit().putInt(name, value).apply() }
        fun reset() { appPrefs.edit().putInt(name, defaultValue).apply() }
    }

    inner class FloatPref(private val name: String, private val defaultValue: Float) {
        fun get(): Float = appPrefs.getFloat(name, defaultValue)
        fun set(value: Float) { appPrefs.edit().putFloat(name, value).apply() }
        fun reset() { appPrefs.edit().putFloat(name, defaultValue).apply() }
    }

    inner class BooleanPref(private val name: String, private val defaultValue: Boolean) {
        fun get(): Boolean = appPrefs.getBoolean(name, defaultValue)
        fun set(value: Boolean) { appPrefs.edit().putBoolean(name, value).apply() }
    }

    inner class StringPref(private val name: String, private val defaultValue: String) {
        /**
         * The default passed in is non-null, so the !! fails only if the key holds a stored null.
         */
        fun get(): String = appPrefs.getString(name, defaultValue)!!
        fun set(value: String) { appPrefs.edit().putString(name, value).apply() }
    }

    // ---- Models ----
    class StoreInfo(
        var storeName: String,
        var active: Boolean,
        var linkPic: String,
        var packageApp: String,
        var width: Float,
        var height: Float,
        var exceptForPersonal: Boolean,
        var onlyForPersonal: Boolean
    )

    /**
     * id is the server id minus the range base, so server id 1005 becomes basic entry 5 and 2003
     * becomes premium entry 3.
     */
    class PicEntry(val id: Int, var likes: Int, var downloads: Int, val name: String)

    // ---- Fields ----
    val picIds = IntPref("picIds")
    val picType = StringPref("picType", "basic")

    // Snow (index-based per pic)
    val snowDirection = IntIndexedPref("snowDir", 3)
    val snowVelocity = FloatIndexedPref("sVelocity", 0.002f)
    val snowIntensity = IntIndexedPref("sIntens", 560)
    val snowOpacity = FloatIndexedPref("sOpacity", 0.8f)
    val snowSize = FloatIndexedPref("sSize", 1.0f)

    // Snow (global)
    val snowDirectionMyWall = IntPref("snowDirMyWall", 3)
    val snowVelocityMyWall = FloatPref("sVelocityMyWall", 0.003f)
    val snowIntensityMyWall = IntPref("sIntensMyWall", 560)
    val snowOpacityMyWall = FloatPref("sOpacityMyWall", 1.0f)
    val snowSizeMyWall = FloatPref("sSizeMyWall", 1.0f)

    // Layers
    val roofLayer = BoolIndexedPref("roofL", true)
    val treeLayer = BoolIndexedPref("treeL", true)
    val windowsLayer = BoolIndexedPref("windowsL", true)
    /**
     * Labels in the same order as the roof, tree and windows layer prefs above.
     */
    val layerNames = arrayOf("Roof", "Tree", "Windows")

    // Sounds / stats
    val melody = IntPref("melody", 1)
    /**
     * A single space marks "no statistics": init skips parsing on it, and every parse failure
     * writes it back.
     */
    val statistics = StringPref("statistics", " ")

    // Config read from the statistics JSON
    val storeInfo = StoreInfo("", false, "none", "", 0f, 0f, false, false)
    /**
     * Replaced by the "updateManagement" object of the id 1 entry, and remains an empty JSONObject
     * until such an entry parses.
     */
    var updateConfig: JSONObject = JSONObject()
        private set
    /**
     * All default to a single space; serverPreviewPath and serverPicPath are chosenServer with a
     * fixed suffix appended directly, without any separator added.
     */
    val chosenServer = StringPref("chosenServer", " ")
    val firstRespondingServer = StringPref("firstRespondingServer", " ")
    val serverPreviewPath = StringPref("serverPreviewPath", " ")
    val serverPicPath = StringPref("serverPicPath", " ")
    val mainServer = StringPref("theMainServer", " ")

    // Lists (non-persisted)
    private val availableServers = ArrayList<String>()
    /**
     * Cleared and refilled on each parse, then sorted by downloads.
     */
    val basicPics = ArrayList<PicEntry>()
    val premiumPics = ArrayList<PicEntry>()

    // Persisted counts
    val openedPicTimes = IntPref("openedPicTimes", 0)
    /**
     * Written from the list sizes at the end of every parse that completes.
     */
    val basicPicNr = IntPref("basicPicNr", 0)
    val premiumPicNr = IntPref("premiumPicNr", 0)

    // Flags stored by pic id
    val likedBasicPrefix = "likedBasic_"
    val likedPremiumPrefix = "likedPremium_"
    val alreadyDownlBasicPrefix = "alreadyDownlBasic_"
    val alreadyLikedBasicPrefix = "alreadyLikedBasic_"
    val alreadyDownlPremiumPrefix = "alreadyDownlPremium_"
    val alreadyLikedPremiumPrefix = "alreadyLikedPremium_"

    // Misc app state
    val firstTimeInstall = BooleanPref("firstTimeInstall", true)
    val appStartCount = IntPref("appStartCount", 0)

    // Display rotations, as RotationWatcher stores them in currentRotation.
    val rotation90 = 1
    val rotation180 = 2
    val rotation0 = 3
    val rotation270 = 4

    var currentRotation = rotation0
    val photoBackColor = IntPref("photoBackColor", Color.parseColor("#9ecfc0"))

    val levelOne = 1
    val levelTwo = 2
    val levelThree = 3

    /**
     * Always 0 here and only read as the default of billingState; purchaseState returns that same
     * IntPref object.
     */
    var notifyUser = 0
        private set
    val billingState = IntPref("billingState", notifyUser)
    val purchaseState get() = billingState
    val price = StringPref("price", "")

    // The personalised-ads choice: consentUnknown (0), consentPersonalized or
    // consentNonPersonalized.
    val adsConsent = IntPref("personalize", 0)
    val consentPersonalized = 1
    val consentNonPersonalized = 2

    // Where the consent SDK placed the user: eeaUnknown (0), inEeaOrUnknown or outsideEea.
    val eeaCitizen = IntPref("eeaCitizen", 0)
    val inEeaOrUnknown = 1
    val outsideEea = 2

    // Results of decideAdMode(): the back press shows the rate dialog, the home ads, or goes back.
    val exitRateDialog = 1
    val exitHomeAds = 2
    val exitPlainBack = 3
    var adClicked = false

    /**
     * Only gates the println of the chosen server in parseStatsJson.
     */
    private val DEBUG = false
    // What the running wallpaper shows (set by PictureRenderer, read by Settings): the user's
    // photo, and the prefs index of its picture.
    var wallpaperIsPhoto = false
    // Set when a wallpaper was set, so decideAdMode offers the rate dialog on exit.
    var offerRatingOnExit = false
    var wallpaperThemeIndex = 0
    var lastTimestamp: Long = 0
    var consentUnknown = 0
        private set
    var eeaUnknown = 0
        private set

    val rateUsClicked = BooleanPref("rateUsClicked", false)
    val homeAdsClicked = BooleanPref("homeAdsClicked", false)
    // Whether the picture browser shows the "my photos" list.
    var myPhotosShown = false
    /**
     * The promo link as decideAdMode last stored it; "none" until a promo has been active.
     */
    private val oldLinkPic = StringPref("oldLinkPic", "none")

    /**
     * The first-run wipe runs before the parse, so on first start statistics is " " and nothing is
     * parsed. A parse failure is sent to Crashlytics and statistics is reset, so the next start
     * does not parse the same bad JSON again.
     */
    init {
        // Reset cached links and statistics on first run
        if (appStartCount.get() == 0) {
            // appStartCount 0 counts as first run; deleting a pic.jpg that does not exist just
            // returns false.
            picLinksPrefs.edit().clear().apply()
            File(filesDir, "pic.jpg").delete()
            statistics.set(" ")
        }

        // Populate server and pics information from saved statistics if any
        val savedStats = statistics.get()
        if (savedStats != " ") {
            try {
                parseStatsJson(savedStats)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                statistics.set(" ")
            }
        }
    }

    // ---- Index-based inner helpers ----
    inner class IntIndexedPref(private val name: String, private val defaultValue: Int) {
        /**
         * Falls back to the per-index default and then to the constructor default:
         * snowIntensity.get(4) reads sIntens4, else sIntensdef4, else 560. reset(index) copies the
         * stored default into the value key.
         */
        fun get(index: Int): Int = appPrefs.getInt(name + index, getDefault(index))
        fun set(value: Int, index: Int) { appPrefs.edit().putInt(name + index, value).apply() }
        fun getDefault(index: Int): Int = appPrefs.getInt(name + "def" + index, defaultValue)
        fun setDefault(value: Int, index: Int) { appPrefs.edit().putInt(name + "def" + index, value).apply() }
        fun reset(index: Int) { set(getDefault(index), index) }
    }

    inner class FloatIndexedPref(private val name: String, private val defaultValue: Float) {
        /**
         * Same key scheme and fallback chain as IntIndexedPref, with float values.
         */
        fun get(index: Int): Float = appPrefs.getFloat(name + index, getDefault(index))
        fun set(value: Float, index: Int) { appPrefs.edit().putFloat(name + index, value).apply() }
        fun getDefault(index: Int): Float = appPrefs.getFloat(name + "def" + index, defaultValue)
        fun setDefault(value: Float, index: Int) { appPrefs.edit().putFloat(name + "def" + index, value).apply() }
        fun reset(index: Int) { set(getDefault(index), index) }
    }

    inner class BoolIndexedPref(private val name: String, private val defaultValue: Boolean) {
        /**
         * get is an operator, so roofLayer[i] works; toggle reads and then writes as two separate
         * steps. There is no setDefault here, so getDefault falls back to the constructor value
         * unless the def key is written directly.
         */
        operator fun get(index: Int): Boolean = appPrefs.getBoolean(name + index, getDefault(index))
        fun set(value: Boolean, index: Int) { appPrefs.edit().putBoolean(name + index, value).apply() }
        fun toggle(index: Int) { set(!get(index), index) }
        fun getDefault(index: Int): Boolean = appPrefs.getBoolean(name + "def" + index, defaultValue)
        fun reset(index: Int) { set(getDefault(index), index) }
    }

    // ---- Category prefs ----
    private fun saveCategoryForFile(fileId: String, category: String) {
        // The raw file id is the key, for example "1005"; getCategoryForFile returns "0" for an id
        // never saved.
        appPrefs.edit().putString(fileId, category).apply()
    }

    fun getCategoryForFile(fileId: String): String = appPrefs.getString(fileId, "0")!!

    // ---- Picture/preview links ----
    fun savePicLink(fileId: String, link: String) {
        // Keys carry a pic_ or prev_ prefix; the getters return " " when a link is absent, the
        // same value the parse writes to blank a link.
        picLinksPrefs.edit().putString("pic_$fileId", link).apply()
    }

    fun savePreviewLink(fileId: String, link: String) {
        picLinksPrefs.edit().putString("prev_$fileId", link).apply()
    }

    fun getPicLink(fileId: String): String = picLinksPrefs.getString("pic_$fileId", " ")!!
    fun getPreviewLink(fileId: String): String = picLinksPrefs.getString("prev_$fileId", " ")!!

    // ---- Flags by pic id ----
    fun setPrefBoolean(prefKey: String, id: Int, value: Boolean) {
        // The key is the prefix plus the id, stored in picLinksPrefs, so it is wiped on first run.
        picLinksPrefs.edit().putBoolean(prefKey + id.toString(), value).apply()
    }

    fun getPrefBoolean(prefKey: String, id: Int, default: Boolean = false): Boolean =
        picLinksPrefs.getBoolean(prefKey + id.toString(), default)

    // ---- Statistics / parsing / sorting ----
    // Both lists are sorted by downloads, highest first
    private class BasicDownloadsComparator : Comparator<PicEntry> {
        // The arguments are reversed, so more downloads sort first; entries with equal downloads
        // keep their order because sortWith is stable.
        override fun compare(a: PicEntry, b: PicEntry): Int =
            compareValues(b.downloads, a.downloads)
    }

    private class PremiumDownloadsComparator : Comparator<PicEntry> {
        override fun compare(a: PicEntry, b: PicEntry): Int =
            compareValues(b.downloads, a.downloads)
    }

    private fun sortEntries() {
        // Lists of size 0 or 1 are already in order, so no sort is run.
        if (basicPics.size > 1) basicPics.sortWith(BasicDownloadsComparator())
        if (premiumPics.size > 1) premiumPics.sortWith(PremiumDownloadsComparator())
    }

    /**
     * Runs asynchronously with a 4000 ms timeout and no disk or memory cache, so each call
     * downloads again. storeInfo.active becomes true only after the file is written; a failed load
     * leaves it false.
     */
    private fun loadAdBitmap() {
        // Downloads the promo image and saves it as picAds.jpg
        Glide.with(applicationContext)
            .applyDefaultRequestOptions(RequestOptions().timeout(4000))
            .asBitmap()
            .load(storeInfo.linkPic)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(object : CustomTarget<Bitmap>() {
                // Overwrites the private picAds.jpg at JPEG quality 100. Any write error is logged
                // and leaves active false.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    try {
                        val fos = openFileOutput("picAds.jpg", MODE_PRIVATE)
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.close()
                        storeInfo.active = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }

                // The bitmap is not kept after saving, so there is nothing to release.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    /**
     * Expects a top-level array of objects, each with a string "id". Ids 1000 to 1999 are basic
     * pictures and 2000 to 9999 premium, while 0 and 1 carry store and server config as JSON text
     * inside "likes"; any other id is ignored. A missing key or a bad number throws to the caller.
     */
    private fun parseStatsJson(statsJson: String) {
        val servers = JSONArray(statsJson)
        val stats = ArrayList<JSONObject>()
        for (i in 0 until servers.length()) stats.add(servers.getJSONObject(i))

        // Clears active and linkPic first, so a store entry with linkPic "none" drops any earlier
        // promo while leaving the other fields as they were.
        fun readStore(jsonDirect: JSONObject) {
            storeInfo.storeName = jsonDirect.getString("storeName")
            storeInfo.active = false
            storeInfo.linkPic = "none"
            val linkPicVal = jsonDirect.getString("linkPic")
            if (linkPicVal != "none") {
                storeInfo.linkPic = linkPicVal
                storeInfo.packageApp = jsonDirect.getString("package")
                storeInfo.width = jsonDirect.getString("width").toFloat()
                storeInfo.height = jsonDirect.getString("height").toFloat()

                val exceptForVal = jsonDirect.getString("except_for")
                // Substring test against the localized R.string.personal text.
                storeInfo.exceptForPersonal = exceptForVal.contains(getString(R.string.personal))

                val onlyForVal = jsonDirect.getString("only_for")
                // True when only_for names the personal string or contains "all".
                storeInfo.onlyForPersonal = onlyForVal.contains(getString(R.string.personal)) ||
                        jsonDirect.getString("only_for").contains("all")

                // The image is fetched only when personal is not excluded and is included.
                if (!storeInfo.exceptForPersonal && storeInfo.onlyForPersonal) {
                    loadAdBitmap()
                }
            }
        }

        // Cleared before the loop, so each parse rebuilds both lists from this JSON alone.
        basicPics.clear()
        premiumPics.clear()

        for (i in stats.indices) {
            val idVal = stats[i].getString("id").toInt()
            when {
                // Names have the form "title - category". For example, if "Pine - 2" arrives for
                // id 1005 and "1" is stored, both cached links are blanked to " " before the new
                // category is saved.
                idVal in 1000..1999 -> {
                    val nameParts = stats[i].getString("name").split(" - ")
                    val previousCategory = getCategoryForFile(idVal.toString())
                    if (nameParts[1] != previousCategory) {
                        savePreviewLink(idVal.toString(), " ")
                        savePicLink(idVal.toString(), " ")
                    }
                    saveCategoryForFile(idVal.toString(), nameParts[1])

                    val likes = stats[i].getString("likes").toInt()
                    val downloads = stats[i].getString("downloads").toInt()
                    val name = nameParts[0]

                    basicPics.add(PicEntry(idVal - 1000, likes, downloads, name))
                }
                // Same handling as basic entries, with 2000 subtracted from the id.
                idVal in 2000..9999 -> {
                    val nameParts = stats[i].getString("name").split(" - ")
                    val previousCategory = getCategoryForFile(idVal.toString())
                    if (nameParts[1] != previousCategory) {
                        savePreviewLink(idVal.toString(), " ")
                        savePicLink(idVal.toString(), " ")
                    }
                    saveCategoryForFile(idVal.toString(), nameParts[1])

                    val likes = stats[i].getString("likes").toInt()
                    val downloads = stats[i].getString("downloads").toInt()
                    val name = nameParts[0]

                    premiumPics.add(PicEntry(idVal - 2000, likes, downloads, name))
                }
                idVal == 0 -> {
                    // The "likes" field holds the store config as a JSON string, parsed a second
                    // time here.
                    val jsonDirect = JSONObject(stats[i].getString("likes"))
                    readStore(jsonDirect)
                }
                idVal == 1 -> {
                    // The server config also arrives as JSON text in "likes"; availableServers
                    // itself is a string that holds an array.
                    val serversConfig = JSONObject(stats[i].getString("likes"))
                    val serversArr = JSONArray(serversConfig.getString("availableServers"))
                    availableServers.clear()
                    for (j in 0 until serversArr.length()) {
                        availableServers.add(serversArr.get(j).toString())
                    }
                    // The first listed server becomes mainServer; an empty list throws here.
                    mainServer.set(availableServers[0])

                    when (serversConfig.getString("serverManagement")) {
                        "byProbability" -> {
                            // Percentages turn into cumulative thresholds: [70, 30] gives [70,
                            // 100], so a draw of 45 picks server 0 and 85 picks server 1. A draw
                            // at or above the last threshold leaves chosenServer unchanged.
                            val prob = JSONArray(serversConfig.getString("probability"))
                            val thresholds = IntArray(prob.length())
                            for (j in 0 until prob.length()) {
                                thresholds[j] = (if (j == 0) 0 else thresholds[j - 1]) + prob.get(j).toString().toInt()
                            }
                            val choice = Random.nextInt(100)
                            for (j in thresholds.indices) {
                                if (choice < thresholds[j]) {
                                    chosenServer.set(availableServers[j]); break
                                }
                            }
                        }
                        "byLatency" -> chosenServer.set(firstRespondingServer.get())
                        else -> chosenServer.set(firstRespondingServer.get())
                    }

                    if (DEBUG) println("MSG: ${chosenServer.get()}")
                    serverPreviewPath.set(chosenServer.get() + "appsData/snowfall/items/v0/previews/")
                    serverPicPath.set(chosenServer.get() + "appsData/snowfall/items/v0/pics/")
                    // A missing "updateManagement" throws, after both paths are already written.
                    updateConfig = serversConfig.getJSONObject("updateManagement")
                }
            }
        }
        // Written only after the loop finishes, so a throw part-way leaves the earlier counts.
        basicPicNr.set(basicPics.size)
        premiumPicNr.set(premiumPics.size)
        sortEntries()
    }

    // ---- Ad mode decision ----
    fun decideAdMode(): Int {
        // The old link must be read before it is overwritten, so the check compares against the
        // link from the previous call. It is kept only once the promo is active, so a link that
        // comes before its image still counts as new.
        val previousLinkPic = oldLinkPic.get()
        if (storeInfo.active) oldLinkPic.set(storeInfo.linkPic)
        return when {
            !storeInfo.active -> {
                if (offerRatingOnExit && !rateUsClicked.get()) exitRateDialog else exitPlainBack
            }
            storeInfo.linkPic != "none" && storeInfo.linkPic != previousLinkPic -> {
                // Setting the count to 1 makes the next same-link call compute 2, so ads skip that
                // call unless the count changes meanwhile.
                appStartCount.set(1)
                homeAdsClicked.set(false)
                exitHomeAds
            }
            storeInfo.linkPic != "none" && storeInfo.linkPic == previousLinkPic -> {
                when {
                    !homeAdsClicked.get() && (appStartCount.get() % 2 + 1 == 1) -> exitHomeAds
                    offerRatingOnExit && !rateUsClicked.get() -> exitRateDialog
                    else -> exitPlainBack
                }
            }
            else -> exitPlainBack
        }
    }

    // ---- Public update from network ----
    fun updateStatistics(statsString: String) {
        val current = statistics.get()
        if (statsString != current) {
            statistics.set(statsString)
            try {
                parseStatsJson(statsString)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                statistics.set(" ")
            }
        }
    }
}
