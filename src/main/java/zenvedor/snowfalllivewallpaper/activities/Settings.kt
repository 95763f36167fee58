package zenvedor.snowfalllivewallpaper.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.DebouncedClickListener
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.customs.CheckBoxView
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.customs.RadioCheckBoxView
import zenvedor.snowfalllivewallpaper.customs.SmallToolbarView
import zenvedor.snowfalllivewallpaper.customs.SpaceBarView

class Settings : Activity() {

    /**
     * One lock shared by every ImageButtonView on this screen. While any button's ripple is
     * running, clicks on all the others are ignored too.
     */
    private var clickLocked = false

    private lateinit var prefs: PrefsStore

    /**
     * Makes the three section headers an accordion. Opening one section collapses whichever other
     * section is open, so at most one is expanded. In loading mode the lights header is hidden and
     * the lights section is never touched.
     */
    private fun bigButtonAnimations(loadingActive: Boolean) {
        val soundOptions = findViewById<AppCompatTextView>(ViewIds.soundOptions)
        onButtonClick(soundOptions) {
            if (!loadingActive && findViewById<LinearLayout>(ViewIds.lightsHideable).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.lightsHideable).visibility = View.GONE
                // A fully transparent colour removes the rounded background. Only an expanded
                // section gets R.drawable.round_corners_scrollbar.
                findViewById<LinearLayout>(ViewIds.lightsOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
            }
            if (findViewById<LinearLayout>(ViewIds.snowHideable).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
            }

            when (findViewById<LinearLayout>(ViewIds.soundHideable).visibility) {
                View.VISIBLE -> {
                    findViewById<LinearLayout>(ViewIds.soundOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
                    findViewById<LinearLayout>(ViewIds.soundHideable).visibility = View.GONE
                }

                View.GONE -> {
                    findViewById<LinearLayout>(ViewIds.soundHideable).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.soundOptionsLayout).setBackgroundResource(R.drawable.round_corners_scrollbar)
                }
            }
        }

        val snowOptions = findViewById<AppCompatTextView>(ViewIds.snowOptions)
        onButtonClick(snowOptions) {
            if (!loadingActive && findViewById<LinearLayout>(ViewIds.lightsHideable).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.lightsHideable).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.lightsOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
            }
            if (findViewById<LinearLayout>(ViewIds.soundHideable).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.soundHideable).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.soundOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
            }

            when (findViewById<LinearLayout>(ViewIds.snowHideable).visibility) {
                View.VISIBLE -> {
                    findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
                    findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.GONE
                }

                View.GONE -> {
                    findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundResource(R.drawable.round_corners_scrollbar)
                }
            }
        }

        if (!loadingActive) {
            val lightsOptions = findViewById<AppCompatTextView>(ViewIds.lightsOptions)
            onButtonClick(lightsOptions) {
                if (findViewById<LinearLayout>(ViewIds.snowHideable).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
                }
                if (findViewById<LinearLayout>(ViewIds.soundHideable).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(ViewIds.soundHideable).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.soundOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
                }

                when (findViewById<LinearLayout>(ViewIds.lightsHideable).visibility) {
                    View.VISIBLE -> {
                        findViewById<LinearLayout>(ViewIds.lightsOptionsLayout).setBackgroundColor(Color.parseColor("#00000000"))
                        findViewById<LinearLayout>(ViewIds.lightsHideable).visibility = View.GONE
                    }

                    View.GONE -> {
                        findViewById<LinearLayout>(ViewIds.lightsHideable).visibility = View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.lightsOptionsLayout).setBackgroundResource(R.drawable.round_corners_scrollbar)
                    }
                }
            }
        } else {
            findViewById<TextView>(ViewIds.lightsOptions).visibility = View.GONE
        }
    }

    /**
     * Does nothing in loading mode. Otherwise each light checkbox appears only when its own flag
     * is set, and each reads its label from prefs.layerNames[0..2], so at least three names are
     * required.
     */
    private fun lightButtons(loadingActive: Boolean, modeValue: Int) {
        if (!loadingActive) {
            if (PrefsStore.isRoofLightsEnabled) {
                val l0 = findViewById<CheckBoxView>(ViewIds.roofLights)
                l0.setMyId(modeValue)
                l0.setText(arrayOf(prefs.layerNames[0], ""))
                l0.setMemMB(prefs.roofLayer)
                l0.setListener(object : CheckBoxView.Listener {
                    override fun onChanged() {
                        PrefsStore.isLiveWallpaperSet = true
                    }
                })
            } else {
                val l0 = findViewById<CheckBoxView>(ViewIds.roofLights)
                l0.visibility = View.GONE
            }
            if (PrefsStore.isTreeLightsEnabled) {
                val l1 = findViewById<CheckBoxView>(ViewIds.treeLights)
                l1.setMyId(modeValue)
                l1.setText(arrayOf(prefs.layerNames[1], ""))
                l1.setMemMB(prefs.treeLayer)
                val l01 = findViewById<CheckBoxView>(ViewIds.treeLights)
                l01.setListener(object : CheckBoxView.Listener {
                    override fun onChanged() {
                        PrefsStore.eeaConsent = true
                    }
                })
            } else {
                val l1 = findViewById<CheckBoxView>(ViewIds.treeLights)
                l1.visibility = View.GONE
            }
            if (PrefsStore.isPersonalizeFlag) {
                val l2 = findViewById<CheckBoxView>(ViewIds.windowsLights)
                l2.setMyId(modeValue)
                l2.setText(arrayOf(prefs.layerNames[2], ""))
                l2.setMemMB(prefs.windowsLayerPref)
                val l02 = findViewById<CheckBoxView>(ViewIds.windowsLights)
                l02.setListener(object : CheckBoxView.Listener {
                    override fun onChanged() {
                        PrefsStore.premiumUnlocked = true
                    }
                })
            } else {
                val l1 = findViewById<CheckBoxView>(ViewIds.windowsLights)
                l1.visibility = View.GONE
            }
            // With none of the three checkboxes shown, the whole lights block is hidden rather
            // than left empty.
            if (!PrefsStore.isPersonalizeFlag && !PrefsStore.isTreeLightsEnabled && !PrefsStore.isRoofLightsEnabled) {
                val lO = findViewById<LinearLayout>(ViewIds.lightsOptionsLayout)
                lO.visibility = View.GONE
            }
        }
    }

    /**
     * ImageButtonView clicks go through the shared ripple lock. The action runs in onRippleEnd,
     * after the ripple, not on the tap itself.
     */
    private fun onButtonClick(button: ImageButtonView, action: () -> Unit) {
        button.setListener(object : ImageButtonView.Listener {
            override fun onClick() {
                // Further clicks are ignored until the ripple of this one has finished.
                if (!clickLocked) {
                    clickLocked = true
                    button.startRipple()
                }
            }

            // The action runs before the lock is released. A tap made from inside the action is
            // therefore still ignored.
            override fun onRippleEnd() {
                action()
                clickLocked = false
            }
        })
    }


    /**
     * In loading mode each slider is bound to a MyWall preference. Otherwise it is bound to the
     * per-mode preference, with the mode given through setMyId. Ranges are min/max pairs; for
     * example opacity runs from 0.3 to 1.
     */
    private fun snowButtons(loadingActive: Boolean, modeValue: Int) {

        val sb1 = findViewById<SpaceBarView>(ViewIds.snowOpacity)
        sb1.setMyId(modeValue)
        sb1.setRange(floatArrayOf(0.3f, 1f))
        if (loadingActive) {
            sb1.setQF(prefs.snowOpacityMyWallPref)
        } else {
            sb1.setQMF(prefs.snowOpacityPref)
        }
        sb1.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.setAdsEnabled(true)
            }
        })

        val sb2 = findViewById<SpaceBarView>(ViewIds.snowVelocity)
        sb2.setMyId(modeValue)
        sb2.setRange(floatArrayOf(0.0015f, 0.006f))
        if (loadingActive) {
            sb2.setQF(prefs.snowVelocityMyWallPref)
        } else {
            sb2.setQMF(prefs.snowVelocityPref)
        }
        sb2.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.setAdsEnabled(true)
            }
        })

        val sb3 = findViewById<SpaceBarView>(ViewIds.snowSize)
        sb3.setMyId(modeValue)
        sb3.setRange(floatArrayOf(0.5f, 1.2f))
        if (loadingActive) {
            sb3.setQF(prefs.snowSizeMyWallPref)
        } else {
            sb3.setQMF(prefs.snowSizePref)
        }
        sb3.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.setAdsEnabled(true)
            }
        })

        val sb4 = findViewById<SpaceBarView>(ViewIds.snowIntensity)
        sb4.setMyId(modeValue)
        sb4.setRange(floatArrayOf(70f, 900f))
        if (loadingActive) {
            sb4.setQI(prefs.snowIntensityMyWallPref)
        } else {
            sb4.setQMI(prefs.snowIntensityPref)
        }
        sb4.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.setAdsEnabled(true)
            }
        })

        snowDirectionButtons(loadingActive, modeValue)
    }

    private fun snowDirectionButtons(loadingActive: Boolean, modeValue: Int) {
        // The array order is the stored direction index: 0 left, 1 soft left, 2 straight, 3 soft
        // right, 4 right. A stored value outside 0..4 throws when indexing.
        val digm: Array<ImageButtonView> = arrayOf(
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionLeft),
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionSoftLeft),
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionStraight),
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionSoftRight),
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionRight)
        )
        run {
            val dv = findViewById<View>(ViewIds.snowDirection).findViewById<AppCompatTextView>(ViewIds.title)
            dv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        }
        val dv1 = findViewById<View>(ViewIds.snowDirection).findViewById<ImageButtonView>(ViewIds.exit)
        // INVISIBLE rather than GONE, so the hidden exit button keeps its space in the title row.
        dv1.visibility = View.INVISIBLE

        if (loadingActive) {
            // Only the stored direction is tinted dark. The other buttons keep their tint from the
            // layout.
            digm[prefs.snowDirectionMyWallPref.get()].setTintResource(R.color.darkButtons)
            for ((h2, v) in digm.withIndex()) {
                onButtonClick(v) {
                    // Order matters here. The old index must be read and un-tinted before the new
                    // one is stored; after set() it would point at the new button and the old tint
                    // would stay.
                    digm[prefs.snowDirectionMyWallPref.get()].setTintResource(R.color.passiveText)
                    prefs.snowDirectionMyWallPref.set(h2)
                    digm[h2].setTintResource(R.color.darkButtons)
                    PrefsStore.setAdsEnabled(true)
                }
            }
        } else {
            digm[prefs.snowDirectionPref.get(modeValue)].setTintResource(R.color.darkButtons)
            for ((h2, v) in digm.withIndex()) {
                onButtonClick(v) {
                    digm[prefs.snowDirectionPref.get(modeValue)].setTintResource(R.color.passiveText)
                    prefs.snowDirectionPref.set(h2, modeValue)
                    digm[h2].setTintResource(R.color.darkButtons)
                    PrefsStore.setAdsEnabled(true)
                }
            }
        }
    }

    private fun soundButtons() {
        val r0 = findViewById<RadioCheckBoxView>(ViewIds.melody0)
        val r1 = findViewById<RadioCheckBoxView>(ViewIds.melody1)
        val r2 = findViewById<RadioCheckBoxView>(ViewIds.melody2)
        val r3 = findViewById<RadioCheckBoxView>(ViewIds.melody3)
        val r4 = findViewById<RadioCheckBoxView>(ViewIds.melody4)
        val rw: Array<RadioCheckBoxView> = arrayOf(r0, r1, r2, r3, r4)

        // While any melody entry reports onRun, all selections are ignored.
        fun notAnyRunning(): Boolean {
            for (r in rw) {
                if (r.onRun) {
                    return false
                }
            }
            return true
        }
        // All five entries share prefs.melody, and each is told its own index.
        for ((h, j) in rw.withIndex()) {
            j.setMyId(h)
            j.setMemI(prefs.melody)
            j.refresh()
        }
        for ((h, j) in rw.withIndex()) {
            j.setListener(object : RadioCheckBoxView.Listener {
                override fun onSelected() {
                    // Re-selecting the current melody does nothing, so the notify flag is set only
                    // on a real change.
                    if (notAnyRunning() && prefs.melody.get() != h) {
                        prefs.melody.set(h)
                        // Every entry is refreshed so that only the newly stored index shows as
                        // selected.
                        for (i in rw.indices) {
                            rw[i].refresh()
                        }
                        PrefsStore.notifyEnabled = true
                    }
                }
            })
        }
    }

    private fun toolBarButtons() {
        val toolbar = findViewById<SmallToolbarView>(ViewIds.toolbar)
        toolbar.setOnCloseListener(object : SmallToolbarView.OnCloseListener {
            override fun onClose() {
                finish()
            }
        })
    }

    /**
     * Below API 28 the style is applied on every call, and force=true lets its attributes override
     * the base theme.
     */
    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            theme.applyStyle(R.style.AppTheme_WithNoActionBar, true)
        }
        return theme
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate so the flag is already up while the activity is being created.
        // onDestroy clears it, so it stays true for this activity's whole lifetime.
        PreviewState.controller.settingsOpen = true

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Must be assigned before the setup calls below, which all read prefs. Reading the
        // lateinit field earlier would throw.
        prefs = PrefsStore.get(applicationContext)
        // Read once. Every click handler below captures these two values, so a mode change made
        // while this screen is open is not seen.
        val mV = prefs.currentModeValue
        val loadingActive = prefs.loadingActive

        bigButtonAnimations(loadingActive)

        lightButtons(loadingActive, mV)

        snowButtons(loadingActive, mV)

        soundButtons()

        toolBarButtons()


        val resetSettings = findViewById<ImageButtonView>(ViewIds.resetSettings)
        onButtonClick(resetSettings) {

            // Each light value is captured before reset. Each flag below then receives whether the
            // reset actually changed that layer. For example, a windows layer already at its
            // default gives tmpW == new value, so premiumUnlocked = false.
            if (!loadingActive) {
                val tmpW = prefs.windowsLayerPref.get(mV)
                val tmpP = prefs.roofLayer.get(mV)
                val tmpR = prefs.treeLayer.get(mV)
                prefs.windowsLayerPref.reset(mV)
                prefs.roofLayer.reset(mV)
                prefs.treeLayer.reset(mV)

                // Only checkboxes that lightButtons configured are refreshed. Hidden ones were
                // never bound.
                if (PrefsStore.isRoofLightsEnabled) {
                    val l0 = findViewById<CheckBoxView>(ViewIds.roofLights)
                    l0.refresh()
                }
                if (PrefsStore.isPersonalizeFlag) {
                    val l1 = findViewById<CheckBoxView>(ViewIds.windowsLights)
                    l1.refresh()
                }
                if (PrefsStore.isTreeLightsEnabled) {
                    val l2 = findViewById<CheckBoxView>(ViewIds.treeLights)
                    l2.refresh()
                }
                PrefsStore.eeaConsent = tmpR != prefs.treeLayer.get(mV)
                PrefsStore.isLiveWallpaperSet = tmpP != prefs.roofLayer.get(mV)
                PrefsStore.premiumUnlocked = tmpW != prefs.windowsLayerPref.get(mV)
                prefs.snowSizePref.reset(mV)
                prefs.snowDirectionPref.reset(mV)
                prefs.snowVelocityPref.reset(mV)
                prefs.snowOpacityPref.reset(mV)
                prefs.snowIntensityPref.reset(mV)
            } else {
                // Loading mode resets only the MyWall snow values. The per-mode values and the
                // light layers are left as they are.
                prefs.snowSizeMyWallPref.reset()
                prefs.snowDirectionMyWallPref.reset()
                prefs.snowVelocityMyWallPref.reset()
                prefs.snowOpacityMyWallPref.reset()
                prefs.snowIntensityMyWallPref.reset()
            }
            // Sliders re-read their bound preference after the reset, in both branches.
            findViewById<SpaceBarView>(ViewIds.snowSize).refresh()
            findViewById<SpaceBarView>(ViewIds.snowVelocity).refresh()
            findViewById<SpaceBarView>(ViewIds.snowOpacity).refresh()
            findViewById<SpaceBarView>(ViewIds.snowIntensity).refresh()
            // Same order as in snowDirectionButtons. All five are re-tinted because the previously
            // selected index has already been overwritten by the reset.
            val digm: Array<ImageButtonView> = arrayOf(
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionLeft),
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionSoftLeft),
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionStraight),
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionSoftRight),
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionRight)
            )
            if (loadingActive) {
                for (i in digm.indices) {
                    if (i == prefs.snowDirectionMyWallPref.get()) {
                        digm[i].setTintResource(R.color.darkButtons)
                    } else {
                        digm[i].setTintResource(R.color.passiveText)
                    }
                }
            } else {
                for (i in digm.indices) {
                    if (i == prefs.snowDirectionPref.get(mV)) {
                        digm[i].setTintResource(R.color.darkButtons)
                    } else {
                        digm[i].setTintResource(R.color.passiveText)
                    }
                }
            }

            // Set after every reset, whether or not any value changed.
            PrefsStore.setAdsEnabled(true)
        }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, mirroring the order used in onCreate.
        PreviewState.controller.settingsOpen = false
        super.onDestroy()

    }

    /**
     * Text headers use DebouncedClickListener rather than the ripple lock. The lock and the
     * debounce do not block each other.
     */
    private fun onButtonClick(view: AppCompatTextView, action: () -> Unit) {
        view.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                action()
            }
        })
    }

}
