/*
 * Builds a wallpaper picture browser inside a fragment. It fetches app data from WallpaperServer,
 * then fills a RecyclerView grid with basic and premium picture sections and wires a three-tab bar
 * and a drawer of navigation items; if the fetch fails and the statistics preference holds its
 * single-space value, it shows a retry screen instead. loadPhotos is the entry point, called from
 * onViewCreated and from the retry button, and its inner buildLayout creates the adapter and the
 * lambdas that swap sections in and out. Tab state lives in a one-element currentTabIndex array
 * shared by the tab listeners, the favorites nav item and the scroll listener, while drawerOpen is
 * kept in step by the drawer listener. onAttach must run first because it sets activity and
 * presenter.
 */
package zenvedor.snowfalllivewallpaper.pics

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Section
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import me.drakeet.support.toast.ToastCompat

import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.activities.MyDrawerLayout
import zenvedor.snowfalllivewallpaper.core.BillingManager
import zenvedor.snowfalllivewallpaper.core.DebouncedClickListener
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.WallpaperServer
import zenvedor.snowfalllivewallpaper.customs.GenericView
import zenvedor.snowfalllivewallpaper.customs.NavItemView
import zenvedor.snowfalllivewallpaper.customs.PremiumNavItemView
import zenvedor.snowfalllivewallpaper.customs.SimpleTextButton
import zenvedor.snowfalllivewallpaper.customs.ToolbarShadowView
import zenvedor.snowfalllivewallpaper.dialogs.GeneralInfoDialog
import zenvedor.snowfalllivewallpaper.dialogs.MoreAppsDialog
import zenvedor.snowfalllivewallpaper.dialogs.PurchaseDialog
import zenvedor.snowfalllivewallpaper.dialogs.RateAppDialog
import zenvedor.snowfalllivewallpaper.dialogs.UpdateChecker
import zenvedor.snowfalllivewallpaper.items.BasicPictureItem
import zenvedor.snowfalllivewallpaper.items.EmptyFavoriteItem
import zenvedor.snowfalllivewallpaper.items.PremiumHeaderItem
import zenvedor.snowfalllivewallpaper.items.PremiumItem
import zenvedor.snowfalllivewallpaper.items.SceneManager

import kotlin.math.min
import kotlin.math.sqrt

/**
 * The constructor's layout becomes the fragment's view, but every view below is looked up through
 * the activity. totalLayout, drawerItems, drawer_layout and recycler_view must therefore be
 * reachable from the activity's hierarchy.
 */
class PicsFragment : Fragment(R.layout.activity_pics_screen) {
    /**
     * Both activity and presenter are assigned in onAttach. Any member that reads them before
     * attach throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    /**
     * Screen size in pixels. loadPhotos rereads both values on every call, and the column count
     * and item height are derived from them.
     */
    private var screenHeight = 0f
    private var screenWidth = 0f

    private lateinit var presenter: PrefsStore

    /**
     * The double negation reduces to isDestroyed || isFinishing. The fetch callbacks check it and
     * drop their work once the activity is going away.
     */
    private val isActivityGone: Boolean
        get() = !(!activity.isDestroyed && !activity.isFinishing)

    /**
     * Set in onViewCreated before loadPhotos runs, because setupDrawerItems, the favorites nav
     * wiring and the drawer listener all search inside it.
     */
    private lateinit var drawerItems: LinearLayout
    /**
     * Changed only by the drawer listener's open and closed callbacks. The menu button, the back
     * and favorites nav items and isDrawerOpen read it.
     */
    private var drawerOpen = false

    private var drawerLayout: MyDrawerLayout? = null

    /**
     * Assigned inside buildLayout, so it stays uninitialized until the fetch callback has built
     * the grid. For this reason onResume checks isInitialized before using it.
     */
    private lateinit var myPhotoItem: SceneManager

    /**
     * Converts by system density and truncates toward zero. For example, 127dp at density 2.75
     * gives 349.25, which becomes 349 px.
     */
    private fun dpToPx(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    private fun showNoInternet() {
        val totalLayout = activity.findViewById<RelativeLayout>(R.id.totalLayout)
        // When totalLayout cannot be found, the method posts onRestartApp under
        // requestKey/bundleKey to the fragment result listener and returns without showing
        // anything.
        totalLayout ?: run {
            setFragmentResult("requestKey", bundleOf("bundleKey" to "onRestartApp"))
            return
        }
        totalLayout.apply {
            removeAllViews()
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Everything in totalLayout is cleared first, including the wait screen, so the
            // no-internet layout becomes its only child.
            addView(inflater.inflate(R.layout.activity_no_internet, this, false))
            val subView = findViewById<ConstraintLayout>(ViewIds.noInternet)
            subView.findViewById<SimpleTextButton>(ViewIds.retryButton)
                .setListener(object: SimpleTextButton.ButtonListener {
                    // A tap only starts the ripple. The reload waits for onRippleEnd.
                    override fun onClick() {
                        val view = findViewById<ConstraintLayout>(ViewIds.noInternet)
                        view.findViewById<SimpleTextButton>(ViewIds.retryButton).startRipple()
                    }

                    // Clears the no-internet view and calls loadPhotos again, which puts up the
                    // wait screen and fetches anew. Another failure brings this screen back.
                    override fun onRippleEnd() {
                        removeAllViews()
                        loadPhotos()
                    }
                })
        }
    }

    /**
     * Routes clicks through DebouncedClickListener. The three toolbar buttons use it.
     */
    private fun View.setOnClick(action: () -> Unit) {
        setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                action()
            }
        })
    }

    /**
     * afterRipple is wired to onRippleEnd. It runs when the tap ripple finishes.
     */
    private fun NavItemView.setupNavClick(
        onTap: () -> Unit,
        afterRipple: () -> Unit,
    ) {
        setListener(object : NavItemView.Listener {
            override fun onClick() = onTap()

            override fun onRippleEnd() = afterRipple()
        })
    }

    /**
     * Same split as setupNavClick, for the premium item, which has its own Listener type.
     */
    private fun PremiumNavItemView.setupPremiumNavClick(
        onTap: () -> Unit,
        afterRipple: () -> Unit,
    ) {
        setListener(object: PremiumNavItemView.Listener {
            override fun onClick() = onTap()

            override fun onRippleEnd() = afterRipple()
        })
    }

    /**
     * Accessors for drawerOpen and drawerLayout. The nav and menu lambdas use them to close or
     * open the drawer only when needed.
     */
    fun isDrawerOpen() = drawerOpen
    fun setDrawerOpen(open: Boolean) { drawerOpen = open }
    fun getDrawer(): MyDrawerLayout? = drawerLayout

    /**
     * Recomputes the grid geometry, shows the wait screen, then starts the fetch. buildLayout runs
     * later from one of the fetch callbacks on the UI thread.
     */
    fun loadPhotos() {
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        val layout = activity.findViewById<RelativeLayout>(R.id.totalLayout)
        // Geometric mean of width and height, used as a size scale for columns, spacing and the
        // items.
        val screenSize = sqrt(screenWidth * screenHeight)
        // Example: on a 1080x2340 screen, screenSize is about 1589.7. The divisor is
        // 0.0022*1589.7*130 ≈ 454.6, so 1080/454.6 ≈ 2.37 truncates to 2 columns. The result is
        // capped at 4.
        val optimalColumns = min(
            (screenWidth / (0.0022f * screenSize * 130.0f)).toInt(), 4
        )
        // Item height is 1.46 times the column width. With 1080 px and 2 columns, that is
        // 1080*1.46/2 = 788.4 px.
        val itemHeight = screenWidth * 1.46f / optimalColumns
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The wait screen stays up until buildLayout's removeAllViews or showNoInternet's
        // removeAllViews clears it.
        layout.addView(inflater.inflate(R.layout.activity_wait_sceen, layout, false))

        fun buildLayout() {
            // Removes the wait screen and anything a previous build left behind before the list is
            // added.
            layout?.removeAllViews()
            val recyclerView = inflater.inflate(R.layout.fragment_recyclerview, layout, false)
            val params = recyclerView.layoutParams as RelativeLayout.LayoutParams
            // Passing 0 removes the ALIGN_PARENT_TOP rule. The fixed 127dp top margin then leaves
            // the top of totalLayout to the toolbar and tab bar added afterwards.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            params.topMargin = dpToPx(127.0f)
            recyclerView.layoutParams = params
            layout?.addView(recyclerView)
            val toolBarShadow = ToolbarShadowView(activity)
            val shadowParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(5.0f))
            // The 5dp shadow is aligned to the list's top edge. It is added after the list, so it
            // draws over the list's first pixels.
            shadowParams.addRule(RelativeLayout.ALIGN_TOP, R.id.recycler_view)
            toolBarShadow.layoutParams = shadowParams
            layout?.addView(toolBarShadow)
            val pictureAdapter = GroupAdapter<GroupieViewHolder>().apply {
                spanCount = optimalColumns
            }
            // The span lookup comes from the adapter, so each Groupie item's own span size decides
            // how many of the optimalColumns it covers.
            val gridLayoutManager = GridLayoutManager(activity, pictureAdapter.spanCount).apply {
                spanSizeLookup = pictureAdapter.spanSizeLookup
            }
            // Example: with screenSize 1589.7, this gives 28 px. Padding 28 plus a 28 px offset
            // gives 56 px at the edges, and two 28 px offsets give 56 px between neighbours.
            val decorationSize = (screenSize * 0.018f).toInt()
            layout.findViewById<RecyclerView>(ViewIds.recyclerView).apply {
                layoutManager = gridLayoutManager
                adapter = pictureAdapter
                setPadding(decorationSize, decorationSize, decorationSize, decorationSize)
                // With clipToPadding off, items can draw into the padding while scrolling instead
                // of being cut at it.
                clipToPadding = false
                clipChildren = false
                setHasFixedSize(true)
                addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        outRect.set(decorationSize, decorationSize, decorationSize, decorationSize)
                    }
                })
            }
            // Each item receives its index i, which is also its position in presenter.basicPics.
            // The premium list below follows the same pattern.
            val basicPictures = List(presenter.basicPics.size) { i ->
                BasicPictureItem(presenter.basicPics[i].name, activity,
                    screenSize, itemHeight, optimalColumns, presenter, i)
            }
            val premiumPictures = List(presenter.premiumPics.size) { i ->
                PremiumItem(presenter.premiumPics[i].name, activity,
                    screenSize, itemHeight, optimalColumns, presenter, i)
            }
            val basicSection = Section()
            // Basic pictures sit in a nested section, so the adapter position of basicSection is
            // its first picture. premiumSection starts with the header, so its position is the
            // header and +1 is its first picture.
            basicSection.add(Section(basicPictures))
            val premiumSection = Section()
            premiumSection.add(PremiumHeaderItem(dpToPx(45.0f)))
            premiumSection.add(Section(premiumPictures))
            // Starts empty. Only showFavorites fills it.
            val favoritesSection = Section()
            // Built here but added to the adapter only when the my-photos tab is selected.
            myPhotoItem = SceneManager(activity, screenSize, itemHeight, screenHeight)
            pictureAdapter.add(basicSection)
            pictureAdapter.add(premiumSection)
            // Runs before the tab bar is added. It inflates the main toolbar into the same layout,
            // and the tab bar below is placed BELOW mainToolbar.
            setupDrawerItems(layout)
            val tabBarLayout = inflater.inflate(R.layout.fragment_tab_bar, layout, false)
            val tabBarParams = tabBarLayout.layoutParams as RelativeLayout.LayoutParams
            tabBarParams.addRule(RelativeLayout.BELOW, R.id.mainToolbar)
            tabBarLayout.layoutParams = tabBarParams
            layout.addView(tabBarLayout)
            // Captured once, while both sections are in the adapter. Example: with 20 basic
            // pictures, positionBasic is 0, positionPremium is 20 (the header), and 21 is the
            // first premium picture. These positions are only valid after showBasicAndPremium has
            // restored that content.
            val positionBasic = pictureAdapter.getAdapterPosition(basicSection)
            val positionPremium = pictureAdapter.getAdapterPosition(premiumSection)
            val basicTab = tabBarLayout.findViewById<GenericView>(ViewIds.basicTab)
            val premiumTab = tabBarLayout.findViewById<GenericView>(ViewIds.premiumTab)
            val myPhotosTab = tabBarLayout.findViewById<GenericView>(ViewIds.myPhotosTab)
            val allTabs = arrayOf(basicTab, premiumTab, myPhotosTab)

            // Tab changes, both from taps and from scrolling, are ignored while any tab's ripple
            // is still running.
            fun noTabAnimating() = !basicTab.isRippling && !premiumTab.isRippling && !myPhotosTab.isRippling

            // Rebuilds the favorites section from the liked basic and premium pictures
            val showFavorites = {
                val basicItems = ArrayList<BasicPictureItem>()
                val premiumItems = ArrayList<PremiumItem>()
                for (i in 0 until presenter.basicPicNr.get()) {
                    // basicPicNr bounds this loop while basicPics is indexed by i, so it must not
                    // exceed basicPics.size or the lookup throws.
                    if (presenter.getPrefBoolean(presenter.likedBasicPrefix, presenter.basicPics[i].id)) {
                        basicItems.add(BasicPictureItem(
                            presenter.basicPics[i].name, activity, screenSize,
                            itemHeight, optimalColumns, presenter, i))
                    }
                }
                for (j in 0 until presenter.premiumPicNr.get()) {
                    // The bound here comes from premiumPicNr. It must not exceed premiumPics.size
                    // for the same reason.
                    if (presenter.getPrefBoolean(presenter.likedPremiumPrefix, presenter.premiumPics[j].id)) {
                        premiumItems.add(PremiumItem(
                            presenter.premiumPics[j].name, activity, screenSize,
                            itemHeight, optimalColumns, presenter, j))
                    }
                }
                favoritesSection.clear()
                if (basicItems.size != 0) { favoritesSection.add(Section(basicItems)) }
                if (premiumItems.size != 0) { favoritesSection.add(Section(premiumItems)) }
                pictureAdapter.clear()
                if (favoritesSection.itemCount == 0) {
                    // When nothing is liked, the adapter holds only this placeholder item.
                    favoritesSection.add(EmptyFavoriteItem())
                    pictureAdapter.add(favoritesSection)
                } else {
                    pictureAdapter.add(favoritesSection)
                }
                presenter.myPhotosShown = false
            }

            // Only this view sets myPhotosShown to true. The basic/premium and favorites views set
            // it to false.
            val showMyPhotos = {
                pictureAdapter.clear()
                pictureAdapter.add(myPhotoItem.section)
                presenter.myPhotosShown = true
            }

            val showBasicAndPremium = {
                pictureAdapter.clear()
                pictureAdapter.add(basicSection)
                pictureAdapter.add(premiumSection)
                presenter.myPhotosShown = false
            }

            // One-element array used as a mutable cell shared by the lambdas: 0 means basic, 1
            // premium, 2 my photos and 3 favorites (set by the favorites nav). It starts at 0
            // because basic and premium are shown first.
            val currentTabIndex = intArrayOf(0)
            allTabs.forEachIndexed { index, tab ->
                tab.setListener(object : GenericView.OnToggleListener {
                    override fun onToggle() {
                        // The other tabs are turned off, and the tapped tab gets
                        // setStateOn(false).
                        if (!noTabAnimating()) return
                        for (i in allTabs.indices) {
                            if (i != index) allTabs[i].turnOff()
                            else allTabs[i].setStateOn(false)
                        }
                    }
                    // Trace: going from premium (1) to basic scrolls to positionBasic; from my
                    // photos or favorites (2 or 3), it restores both sections. From basic itself
                    // (0), nothing happens. The premium tab works the same way, but scrolls to the
                    // first premium picture.
                    override fun onStateChanged(alreadyOn: Boolean) {
                        when (index) {
                            0 -> if (!alreadyOn) {
                                when {
                                    currentTabIndex[0] == 1 -> gridLayoutManager.scrollToPosition(positionBasic)
                                    currentTabIndex[0] > 1 -> showBasicAndPremium()
                                }
                            }
                            1 -> if (!alreadyOn) {
                                when {
                                    // The +1 skips the premium header and lands on the first
                                    // premium picture.
                                    currentTabIndex[0] == 0 -> gridLayoutManager.scrollToPosition(positionPremium + 1)
                                    // The sections are restored before the scroll, so
                                    // positionPremium refers to the content it was computed from.
                                    currentTabIndex[0] > 1 -> { showBasicAndPremium(); gridLayoutManager.scrollToPosition(positionPremium + 1) }
                                }
                            }
                            // Unlike the other tabs, this ignores alreadyOn and only guards
                            // against re-adding the section while it is already shown.
                            2 -> if (currentTabIndex[0] != 2) { showMyPhotos() }
                        }
                        // The index is stored even when nothing was changed, so later taps compare
                        // against the last selected tab.
                        currentTabIndex[0] = index
                    }
                })
            }
            val favoritesNav = drawerItems.findViewById<NavItemView>(ViewIds.favoritesNav)
            // Wired here rather than in setupDrawerItems because it needs gridLayoutManager,
            // showFavorites and currentTabIndex. After the ripple, it scrolls to the top, swaps in
            // favorites, sets index 3, turns every tab off and closes the drawer if it is open.
            favoritesNav.setupNavClick(
                onTap = {
                    if (!favoritesNav.isRippling()) {
                        favoritesNav.startRipple()
                    }
                },
                afterRipple = {
                    gridLayoutManager.scrollToPosition(positionBasic)
                    showFavorites()
                    currentTabIndex[0] = 3
                    for (tab in allTabs) {
                        tab.turnOff()
                    }
                    if (isDrawerOpen()) {
                        getDrawer()?.closeDrawer(Gravity.START)
                    }
                },
            )

            // Remembers the last first-fully-visible position, so tabs update only when that
            // position changes.
            val lastVisiblePosition = intArrayOf(0)
            // If the list cannot be found through the activity, the method requests onRestartApp
            // and attaches no scroll listener.
            if (activity.findViewById<RecyclerView>(ViewIds.recyclerView) == null) {
                setFragmentResult("requestKey", bundleOf("bundleKey" to "onRestartApp"))
            } else {
                activity.findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Scroll-driven tab highlighting applies only while basic or premium
                        // content is shown.
                        if (currentTabIndex[0] < 2) {
                            var firstCompletelyVisibleItemPosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition()
                            // findFirstCompletelyVisibleItemPosition returns -1 when no item is
                            // fully visible. The last known position is kept so the tabs do not
                            // flip.
                            if (firstCompletelyVisibleItemPosition < 0) {
                                firstCompletelyVisibleItemPosition = lastVisiblePosition[0]
                            }
                            if (lastVisiblePosition[0] != firstCompletelyVisibleItemPosition) {
                                when {
                                    // Example: with positionPremium 20, a first fully visible
                                    // position of 20 or more highlights the premium tab, and 19 or
                                    // less highlights the basic tab.
                                    firstCompletelyVisibleItemPosition >= positionPremium -> {
                                        if (noTabAnimating()) {
                                            basicTab.turnOff()
                                            premiumTab.setStateOn(true)
                                            myPhotosTab.turnOff()
                                        }
                                    }
                                    firstCompletelyVisibleItemPosition < positionPremium -> {
                                        if (noTabAnimating()) {
                                            basicTab.setStateOn(true)
                                            premiumTab.turnOff()
                                            myPhotosTab.turnOff()
                                        }
                                    }
                                }
                            }
                            lastVisiblePosition[0] = firstCompletelyVisibleItemPosition
                        }
                    }
                })
            }
        }

        // Called by fetchAppData on success. View work is posted with runOnUiThread, and nothing
        // happens once the activity is finishing or destroyed.
        val onResponse = {
            if (!isActivityGone) {
                activity.runOnUiThread {
                    buildLayout()
                    UpdateChecker().checkForUpdate(activity)
                }
                // Runs on the callback's own thread, outside runOnUiThread. Clearing the flag
                // right after recordInstall limits it to the first successful fetch.
                if (presenter.firstTimeInstall.get()) {
                    WallpaperServer(activity.applicationContext).recordInstall()
                    presenter.firstTimeInstall.set(false)
                }
            }
        }
        val onError = {
            if (!isActivityGone) {
                activity.runOnUiThread {
                    // When statistics holds the single-space value, the retry screen is shown. Any
                    // other value builds the grid despite the failed fetch.
                    if (presenter.statistics.get() == " ") { showNoInternet() }
                    else {
                        buildLayout()
                    }
                }
            }
        }
        // Passes the string "0" through unchanged. Exactly one of the two callbacks drives the
        // next screen.
        WallpaperServer(activity.applicationContext).fetchAppData("0", onResponse, onError)
    }

    /**
     * Wires every drawer nav item except favorites, the premium entry and its billing state, the
     * drawer listener and the toolbar buttons. loadPhotos calls it from buildLayout with
     * totalLayout.
     */
    private fun setupDrawerItems(layout: RelativeLayout?) {
        layout?.apply {
            val drawerItemsLayout = drawerItems
            val allNavItems = mutableListOf<NavItemView>(
                drawerItemsLayout.findViewById(ViewIds.backNav),
                drawerItemsLayout.findViewById(ViewIds.favoritesNav),
                drawerItemsLayout.findViewById(ViewIds.infoNav),
                drawerItemsLayout.findViewById(ViewIds.moreNav),
                drawerItemsLayout.findViewById(ViewIds.shareNav),
            )
            // The rate item joins the ripple guard only while rating has not been clicked.
            // Otherwise it is hidden further down.
            if (!presenter.rateUsClicked.get()) {
                allNavItems.add(drawerItemsLayout.findViewById(ViewIds.rateNav))
            }
            // A tap on any listed item is ignored while any of them is still rippling. The premium
            // item is not in this list.
            fun allNavsClosed() = allNavItems.all { !it.isRippling() }
            val backNav = drawerItemsLayout.findViewById<NavItemView>(ViewIds.backNav)
            backNav.setupNavClick(
                onTap = {
                    if (allNavsClosed()) backNav.startRipple()
                },
                afterRipple = {
                    if (isDrawerOpen()) getDrawer()?.closeDrawer(Gravity.START)
                },
            )
            val infoNav = drawerItemsLayout.findViewById<NavItemView>(ViewIds.infoNav)
            infoNav.setupNavClick(
                onTap = {
                    if (allNavsClosed()) infoNav.startRipple()
                },
                afterRipple = {
                    GeneralInfoDialog(activity).show {
                        // When the info dialog invokes its callback, the rate item is hidden and
                        // dropped from the ripple guard. If it was never added, remove simply
                        // returns false.
                        drawerItemsLayout.findViewById<NavItemView>(ViewIds.rateNav).let {
                            it.setVisibility(View.GONE)
                            allNavItems.remove(it)
                        }
                    }
                },
            )
            val moreNav = drawerItemsLayout.findViewById<NavItemView>(ViewIds.moreNav)
            moreNav.setupNavClick(
                onTap = {
                    if (allNavsClosed()) moreNav.startRipple()
                },
                afterRipple = {
                    val developerName = presenter.storeInfo.storeName
                    if (developerName == " ") {
                        // When storeName is the single-space value, a toast is shown instead of
                        // opening the store.
                        ToastCompat.makeText(
                            activity.applicationContext, "No internet, try again",
                            Toast.LENGTH_LONG).show()
                    } else {
                        // Tries the store app's publisher search first. If no activity handles
                        // market:, the web developer page is opened through openUrl.
                        try {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                "market://search?q=pub:$developerName".toUri())
                            // The intent is created with FLAG_ACTIVITY_CLEAR_TOP set.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            openUrl(activity, "https://play.google.com/store/apps/developer?id=$developerName")
                        }
                    }
                },
            )
            val shareNav = drawerItemsLayout.findViewById<NavItemView>(ViewIds.shareNav)
            shareNav.setupNavClick(
                onTap = {
                    if (allNavsClosed()) shareNav.startRipple()
                },
                afterRipple = {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=" + activity.applicationContext.packageName)
                    try {
                        // Uses a chooser. Any exception is reported to Crashlytics and explained
                        // with a toast instead of propagating.
                        startActivity(Intent.createChooser(sendIntent, "Share this app with your friends..."))
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        ToastCompat.makeText(
                            activity,
                            "We found no apps on your phone to handle sharing functionality!",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                },
            )
            // The rate item is wired only while rating has not been clicked. In the else branch it
            // is only hidden.
            if (!presenter.rateUsClicked.get()) {
                val rateNav = drawerItemsLayout.findViewById<NavItemView>(ViewIds.rateNav)
                rateNav.setupNavClick(
                    onTap = {
                        if (allNavsClosed()) drawerItemsLayout.findViewById<NavItemView>(ViewIds.rateNav).startRipple()
                    },
                    afterRipple = {
                        RateAppDialog(activity).showRateDialog("Back", {
                            // The first callback passed to showRateDialog hides the rate item and
                            // removes it from the ripple guard. The second is a no-op.
                            drawerItemsLayout.findViewById<NavItemView>(ViewIds.rateNav).let {
                                it.setVisibility(View.GONE)
                                allNavItems.remove(it)
                            }
                        }, {})
                    },
                )
            } else {
                drawerItemsLayout.findViewById<NavItemView>(ViewIds.rateNav).setVisibility(View.GONE)
            }
            val premiumNav = drawerItemsLayout.findViewById<PremiumNavItemView>(ViewIds.premiumNav)
            // The three callbacks produce the same displays that onDrawerOpened picks by
            // billingState: "Premium Member" as for levelTwo, hidden as for levelOne, and "Become
            // Premium" with the stored price as for levelThree.
            BillingManager(
                activity,
                {
                    drawerItemsLayout.findViewById<PremiumNavItemView>(ViewIds.premiumNav)
                        .let {
                            it.setVisibility(View.VISIBLE)
                            it.setTexts("Premium Member", arrayOf("You are a premium", "member"))
                        }
                },
                {
                    drawerItemsLayout.findViewById<PremiumNavItemView>(ViewIds.premiumNav)
                        .setVisibility(View.GONE)
                },
                { _ ->
                    drawerItemsLayout.findViewById<PremiumNavItemView>(ViewIds.premiumNav)
                        .let {
                            it.setVisibility(View.VISIBLE)
                            it.setTexts("Become Premium", arrayOf("Unlock all in Premium", "pack + no ads for ${presenter.price.get()}"))
                        }
                },
            )
            // After the ripple, the purchase dialog opens only when billingState equals
            // levelThree. Its callback requests onRestartApp.
            premiumNav.setupPremiumNavClick(
                onTap = {
                    if (allNavsClosed()) drawerItemsLayout.findViewById<PremiumNavItemView>(
                        ViewIds.premiumNav).startRipple()
                },
                afterRipple = {
                    if (presenter.billingState.get() == presenter.levelThree) {
                        PurchaseDialog().show(activity) {
                            setFragmentResult("requestKey", bundleOf("bundleKey" to "onRestartApp"))
                        }
                    }
                },
            )
            // May be null if the activity has no drawer_layout. In that case getDrawer returns
            // null and every open and close call is skipped.
            drawerLayout = activity.findViewById(R.id.drawer_layout)
            drawerLayout?.apply {
                addDrawerListener(object : DrawerLayout.DrawerListener {
                    override fun onDrawerClosed(drawerView: View) {
                        setDrawerOpen(false)
                    }

                    // Each time the drawer opens, the premium item is refreshed from billingState,
                    // and drawerOpen is set only after that.
                    override fun onDrawerOpened(drawerView: View) {
                        val status = presenter.billingState.get()
                        when (status) {
                            presenter.levelTwo -> {
                                drawerItems.findViewById<PremiumNavItemView>(ViewIds.premiumNav)
                                    .let {
                                        it.setVisibility(View.VISIBLE)
                                        it.setTexts("Premium Member", arrayOf("You are a premium", "member"))
                                    }
                            }
                            presenter.levelOne -> {
                                drawerItems.findViewById<PremiumNavItemView>(ViewIds.premiumNav)
                                    .setVisibility(View.GONE)
                            }
                            presenter.levelThree -> {
                                drawerItems.findViewById<PremiumNavItemView>(ViewIds.premiumNav)
                                    .let {
                                        it.setVisibility(View.VISIBLE)
                                        it.setTexts("Become Premium", arrayOf("Unlock all in Premium", "pack + no ads for ${presenter.price.get()}"))
                                    }
                            }
                        }
                        setDrawerOpen(true)
                    }
                    override fun onDrawerSlide(drawerView: View, slideOffset: Float) = Unit
                    override fun onDrawerStateChanged(newState: Int) = Unit
                })
            }
            // The toolbar is inflated without attaching and then added to totalLayout, so it
            // stacks with the list and the tab bar in the same RelativeLayout.
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            (inflater.inflate(R.layout.fragment_main_toolbar, layout, false) as LinearLayout).let { toolBarLinear ->
                addView(toolBarLinear)
                val menuBtn = toolBarLinear.findViewById<ImageButton>(ViewIds.menuMain)
                // Opens the drawer only when drawerOpen is false.
                menuBtn.setOnClick(action = {
                    if (!isDrawerOpen())
                        getDrawer()?.openDrawer(Gravity.START)
                })
                val shareBtn = toolBarLinear.findViewById<ImageButton>(ViewIds.shareMain)
                // Same share flow as the drawer's share item, including the Crashlytics report and
                // toast on failure.
                shareBtn.setOnClick(action = {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=" + activity.applicationContext.packageName)
                    try {
                        startActivity(Intent.createChooser(sendIntent, "Share this app with your friends..."))
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        ToastCompat.makeText(
                            activity,
                            "We found no apps on your phone to handle sharing functionality!",
                            Toast.LENGTH_LONG).show()
                    }
                })
                val moreAppsBtn = toolBarLinear.findViewById<ImageButton>(ViewIds.moreMain)
                moreAppsBtn.setOnClick(action = { MoreAppsDialog(activity).showMoreDialog() })
            }
        }
    }

    /**
     * Does nothing when no installed activity resolves the URL.
     */
    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    /**
     * Runs before any view work. Every other method relies on activity and presenter being set
     * here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = requireActivity()
        presenter = PrefsStore.get(activity.applicationContext)
    }

    /**
     * The my-photos content is refreshed only once buildLayout has created it. launchPreview runs
     * on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (::myPhotoItem.isInitialized) {
            myPhotoItem.refresh()
        }
        PreviewState.launchPreview(activity)
    }

    /**
     * drawerItems must be assigned before loadPhotos, because the buildLayout it triggers calls
     * setupDrawerItems, which reads drawerItems.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        drawerItems = activity.findViewById(R.id.drawerItems)
        loadPhotos()
    }
}
