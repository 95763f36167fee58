/*
 * This activity shows the wallpaper's settings screen as three collapsible sections for sound,
 * snow and lights. It binds the custom controls to values in PrefsStore, and raises PrefsStore's
 * static change flags whenever the user alters something. onCreate loads prefs and reads the theme
 * index and the photo flag (loadingActive), then wires the section headers, lights, snow, sound,
 * toolbar and reset button in that order. The photo flag decides whether snow values come from the
 * per-theme entries keyed by the theme index or from the single MyWall entries. It also hides the
 * lights header and skips all lights binding. PreviewState.settingsOpen is true from the start of
 * onCreate until onDestroy.
 */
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
     * Shared by every ImageButtonView wired through the ripple overload of onButtonClick, so while
     * one button's ripple runs, taps on any of them are dropped, not only repeat taps on the same
     * button.
     */
    private var clickLocked = false

    /**
     * Assigned in onCreate before any of the binding helpers run, and every helper reads it, so
     * calling one earlier would fail on an uninitialized lateinit.
     */
    private lateinit var prefs: PrefsStore

    /**
     * Makes the headers behave as an accordion: opening a section first collapses any other open
     * one, and tapping the open section's header collapses it. The rounded drawable marks the open
     * section, and a transparent background marks closed ones.
     */
    private fun sectionHeaderButtons(loadingActive: Boolean) {
        val soundOptions = findViewById<AppCompatTextView>(ViewIds.soundOptions)
        onButtonClick(soundOptions) {
            // In photo mode the lights header is hidden and never bound, so the lights section is
            // left out of the collapse check.
            if (!loadingActive && findViewById<LinearLayout>(ViewIds.lightsHideable).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.lightsHideable).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.lightsOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
            }
            if (findViewById<LinearLayout>(ViewIds.snowHideable).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
            }

            // Only VISIBLE and GONE are handled, so a section left INVISIBLE by the layout would
            // not react to its header.
            when (findViewById<LinearLayout>(ViewIds.soundHideable).visibility) {
                View.VISIBLE -> {
                    findViewById<LinearLayout>(ViewIds.soundOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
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
                findViewById<LinearLayout>(ViewIds.lightsOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
            }
            if (findViewById<LinearLayout>(ViewIds.soundHideable).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.soundHideable).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.soundOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
            }

            when (findViewById<LinearLayout>(ViewIds.snowHideable).visibility) {
                View.VISIBLE -> {
                    findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.GONE
                }

                View.GONE -> {
                    findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.VISIBLE
                    findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundResource(R.drawable.round_corners_scrollbar)
                }
            }
        }

        // The lights header gets a click handler only for theme wallpapers; in photo mode the
        // header itself is removed.
        if (!loadingActive) {
            val lightsOptions = findViewById<AppCompatTextView>(ViewIds.lightsOptions)
            onButtonClick(lightsOptions) {
                if (findViewById<LinearLayout>(ViewIds.snowHideable).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(ViewIds.snowHideable).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
                }
                if (findViewById<LinearLayout>(ViewIds.soundHideable).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(ViewIds.soundHideable).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.soundOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
                }

                when (findViewById<LinearLayout>(ViewIds.lightsHideable).visibility) {
                    View.VISIBLE -> {
                        findViewById<LinearLayout>(ViewIds.lightsOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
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
     * Does nothing in photo mode. Otherwise each of the three light checkboxes is bound to its
     * layer value for the current theme only if its enabled flag is set, and hidden if not. A
     * toggle only raises that layer's changed flag.
     */
    private fun lightButtons(loadingActive: Boolean, modeValue: Int) {
        if (!loadingActive) {
            if (PrefsStore.isRoofLightsEnabled) {
                val roofLights = findViewById<CheckBoxView>(ViewIds.roofLights)
                roofLights.setMyId(modeValue)
                // layerNames is read by position: 0 for roof, 1 for tree, 2 for windows. The
                // second text entry is left empty.
                roofLights.setText(arrayOf(prefs.layerNames[0], ""))
                roofLights.setMemMB(prefs.roofLayer)
                roofLights.setListener(object : CheckBoxView.Listener {
                    override fun onChanged() {
                        PrefsStore.isRoofLightsChanged = true
                    }
                })
            } else {
                findViewById<CheckBoxView>(ViewIds.roofLights).visibility = View.GONE
            }
            if (PrefsStore.isTreeLightsEnabled) {
                val treeLights = findViewById<CheckBoxView>(ViewIds.treeLights)
                treeLights.setMyId(modeValue)
                treeLights.setText(arrayOf(prefs.layerNames[1], ""))
                treeLights.setMemMB(prefs.treeLayer)
                treeLights.setListener(object : CheckBoxView.Listener {
                    override fun onChanged() {
                        PrefsStore.isTreeLightsChanged = true
                    }
                })
            } else {
                findViewById<CheckBoxView>(ViewIds.treeLights).visibility = View.GONE
            }
            if (PrefsStore.isWindowsLightsEnabled) {
                val windowsLights = findViewById<CheckBoxView>(ViewIds.windowsLights)
                windowsLights.setMyId(modeValue)
                windowsLights.setText(arrayOf(prefs.layerNames[2], ""))
                windowsLights.setMemMB(prefs.windowsLayer)
                windowsLights.setListener(object : CheckBoxView.Listener {
                    override fun onChanged() {
                        PrefsStore.isWindowsLightsChanged = true
                    }
                })
            } else {
                findViewById<CheckBoxView>(ViewIds.windowsLights).visibility = View.GONE
            }
            // With no light layer enabled, the whole lights block, header included, is removed
            // instead of showing an empty section.
            if (!PrefsStore.isWindowsLightsEnabled && !PrefsStore.isTreeLightsEnabled && !PrefsStore.isRoofLightsEnabled) {
                findViewById<LinearLayout>(ViewIds.lightsOptionsLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Overload for ImageButtonView. The tap only starts the ripple, and the action is deferred to
     * onRippleEnd, so the visual feedback always completes before the settings change.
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

            override fun onRippleEnd() {
                // The action runs while the lock is still held, so taps arriving during it are
                // ignored, and the lock is released only after it returns.
                action()
                clickLocked = false
            }
        })
    }


    /**
     * Binds the four snow sliders the same way: set the allowed range, then load either the photo
     * value (setQF/setQI) or the theme value (setQMF/setQMI, with setMyId(modeValue) given first).
     * Every slider change only sets isSnowOptionsChanged. The direction row is wired last.
     */
    private fun snowButtons(loadingActive: Boolean, modeValue: Int) {

        val opacityBar = findViewById<SpaceBarView>(ViewIds.snowOpacity)
        opacityBar.setMyId(modeValue)
        // Opacity is limited to the range 0.3 to 1.0.
        opacityBar.setRange(floatArrayOf(0.3f, 1f))
        if (loadingActive) {
            opacityBar.setQF(prefs.snowOpacityMyWall)
        } else {
            opacityBar.setQMF(prefs.snowOpacity)
        }
        opacityBar.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.isSnowOptionsChanged = true
            }
        })

        val velocityBar = findViewById<SpaceBarView>(ViewIds.snowVelocity)
        velocityBar.setMyId(modeValue)
        // Velocity uses a small range, from 0.0015 to 0.006.
        velocityBar.setRange(floatArrayOf(0.0015f, 0.006f))
        if (loadingActive) {
            velocityBar.setQF(prefs.snowVelocityMyWall)
        } else {
            velocityBar.setQMF(prefs.snowVelocity)
        }
        velocityBar.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.isSnowOptionsChanged = true
            }
        })

        val sizeBar = findViewById<SpaceBarView>(ViewIds.snowSize)
        sizeBar.setMyId(modeValue)
        sizeBar.setRange(floatArrayOf(0.5f, 1.2f))
        if (loadingActive) {
            sizeBar.setQF(prefs.snowSizeMyWall)
        } else {
            sizeBar.setQMF(prefs.snowSize)
        }
        sizeBar.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.isSnowOptionsChanged = true
            }
        })

        val intensityBar = findViewById<SpaceBarView>(ViewIds.snowIntensity)
        intensityBar.setMyId(modeValue)
        // Intensity is the only slider fed through the integer setters, over the range 70 to 900.
        intensityBar.setRange(floatArrayOf(70f, 900f))
        if (loadingActive) {
            intensityBar.setQI(prefs.snowIntensityMyWall)
        } else {
            intensityBar.setQMI(prefs.snowIntensity)
        }
        intensityBar.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.isSnowOptionsChanged = true
            }
        })

        snowDirectionButtons(loadingActive, modeValue)
    }

    /**
     * The five direction buttons are listed left to right, and the stored direction is used
     * directly as an index into this array, so it must stay within 0 to 4. The shared row's title
     * is resized and its exit button is made INVISIBLE, which keeps its space in the layout.
     */
    private fun snowDirectionButtons(loadingActive: Boolean, modeValue: Int) {
        val directionButtons: Array<ImageButtonView> = arrayOf(
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionLeft),
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionSoftLeft),
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionStraight),
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionSoftRight),
            findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionRight)
        )
        run {
            val directionTitle = findViewById<View>(ViewIds.snowDirection).findViewById<AppCompatTextView>(ViewIds.title)
            directionTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        }
        val exitButton = findViewById<View>(ViewIds.snowDirection).findViewById<ImageButtonView>(ViewIds.exit)
        exitButton.visibility = View.INVISIBLE

        if (loadingActive) {
            // Only the stored direction is tinted at startup; the other four keep whatever tint
            // the layout gave them.
            directionButtons[prefs.snowDirectionMyWall.get()].setTintResource(R.color.darkButtons)
            for ((direction, button) in directionButtons.withIndex()) {
                onButtonClick(button) {
                    // The old selection must be read and untinted before the new index is stored.
                    // For example, with direction 2 stored and button 4 tapped, button 2 turns
                    // passive, 4 is saved, and button 4 turns dark.
                    directionButtons[prefs.snowDirectionMyWall.get()].setTintResource(R.color.passiveText)
                    prefs.snowDirectionMyWall.set(direction)
                    directionButtons[direction].setTintResource(R.color.darkButtons)
                    PrefsStore.isSnowOptionsChanged = true
                }
            }
        } else {
            // Theme mode reads and writes the direction slot for modeValue, so each theme keeps
            // its own direction.
            directionButtons[prefs.snowDirection.get(modeValue)].setTintResource(R.color.darkButtons)
            for ((direction, button) in directionButtons.withIndex()) {
                onButtonClick(button) {
                    directionButtons[prefs.snowDirection.get(modeValue)].setTintResource(R.color.passiveText)
                    prefs.snowDirection.set(direction, modeValue)
                    directionButtons[direction].setTintResource(R.color.darkButtons)
                    PrefsStore.isSnowOptionsChanged = true
                }
            }
        }
    }

    /**
     * Wires five melody entries to the single melody preference, with entry i standing for value
     * i. Sound settings are the same in photo and theme mode, so loadingActive is not used here.
     */
    private fun soundButtons() {
        val melodyButtons: Array<RadioCheckBoxView> = arrayOf(
            findViewById(ViewIds.melody0),
            findViewById(ViewIds.melody1),
            findViewById(ViewIds.melody2),
            findViewById(ViewIds.melody3),
            findViewById(ViewIds.melody4)
        )

        // While any melody entry reports isRippling, all selections are ignored.
        fun notAnyRunning(): Boolean {
            for (melodyButton in melodyButtons) {
                if (melodyButton.isRippling) {
                    return false
                }
            }
            return true
        }
        // Each entry is given its index and the shared melody value before refresh, so refresh can
        // draw the entry as selected or not.
        for ((melodyIndex, melodyButton) in melodyButtons.withIndex()) {
            melodyButton.setMyId(melodyIndex)
            melodyButton.setMemI(prefs.melody)
            melodyButton.refresh()
        }
        for ((melodyIndex, melodyButton) in melodyButtons.withIndex()) {
            melodyButton.setListener(object : RadioCheckBoxView.Listener {
                override fun onSelected() {
                    // Example: melody is 1 and entry 3 is tapped while no entry is rippling, so
                    // the value becomes 3 and all five entries are redrawn to move the mark.
                    // Tapping entry 3 again changes nothing and leaves isMelodyChanged untouched.
                    if (notAnyRunning() && prefs.melody.get() != melodyIndex) {
                        prefs.melody.set(melodyIndex)
                        for (i in melodyButtons.indices) {
                            melodyButtons[i].refresh()
                        }
                        PrefsStore.isMelodyChanged = true
                    }
                }
            })
        }
    }

    /**
     * Closing from the toolbar finishes the activity, which ends in onDestroy clearing
     * settingsOpen.
     */
    private fun toolBarButtons() {
        val toolbar = findViewById<SmallToolbarView>(ViewIds.toolbar)
        toolbar.setOnCloseListener(object : SmallToolbarView.OnCloseListener {
            override fun onClose() {
                finish()
            }
        })
    }

    /**
     * Below API 28 the no-action-bar style is forced onto the theme each time getTheme is called;
     * from API 28 on, the base theme is returned as is.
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

        // Set before super.onCreate and cleared in onDestroy, so the flag covers the activity's
        // whole life.
        PreviewState.settingsOpen = true

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        prefs = PrefsStore.get(applicationContext)
        // mV is the theme index passed as modeValue to every per-theme read, write and reset
        // below.
        val mV = prefs.wallpaperThemeIndex
        val loadingActive = prefs.wallpaperIsPhoto

        // These helpers read prefs, so they must come after its assignment; each one only attaches
        // listeners and sets starting values.
        sectionHeaderButtons(loadingActive)

        lightButtons(loadingActive, mV)

        snowButtons(loadingActive, mV)

        soundButtons()

        toolBarButtons()


        val resetSettings = findViewById<ImageButtonView>(ViewIds.resetSettings)
        // Theme mode resets the three light layers and five snow values for theme mV only, leaving
        // other themes unchanged, while photo mode resets the five MyWall snow values. Either way
        // the sliders are then refreshed and the direction tints repainted.
        onButtonClick(resetSettings) {

            // Each light value is captured before reset. Each flag below then receives whether the
            // reset actually changed that layer. For example, a windows layer already at its
            // default gives windowsBefore == new value, so isWindowsLightsChanged = false.
            if (!loadingActive) {
                val windowsBefore = prefs.windowsLayer.get(mV)
                val roofBefore = prefs.roofLayer.get(mV)
                val treeBefore = prefs.treeLayer.get(mV)
                prefs.windowsLayer.reset(mV)
                prefs.roofLayer.reset(mV)
                prefs.treeLayer.reset(mV)

                // Only enabled checkboxes are refreshed, because disabled ones were hidden and
                // never bound to a layer.
                if (PrefsStore.isRoofLightsEnabled) {
                    findViewById<CheckBoxView>(ViewIds.roofLights).refresh()
                }
                if (PrefsStore.isWindowsLightsEnabled) {
                    findViewById<CheckBoxView>(ViewIds.windowsLights).refresh()
                }
                if (PrefsStore.isTreeLightsEnabled) {
                    findViewById<CheckBoxView>(ViewIds.treeLights).refresh()
                }
                PrefsStore.isTreeLightsChanged = treeBefore != prefs.treeLayer.get(mV)
                PrefsStore.isRoofLightsChanged = roofBefore != prefs.roofLayer.get(mV)
                PrefsStore.isWindowsLightsChanged = windowsBefore != prefs.windowsLayer.get(mV)
                prefs.snowSize.reset(mV)
                prefs.snowDirection.reset(mV)
                prefs.snowVelocity.reset(mV)
                prefs.snowOpacity.reset(mV)
                prefs.snowIntensity.reset(mV)
            } else {
                prefs.snowSizeMyWall.reset()
                prefs.snowDirectionMyWall.reset()
                prefs.snowVelocityMyWall.reset()
                prefs.snowOpacityMyWall.reset()
                prefs.snowIntensityMyWall.reset()
            }
            // The sliders are refreshed in both modes, and each re-reads from whichever store it
            // was bound to in snowButtons.
            findViewById<SpaceBarView>(ViewIds.snowSize).refresh()
            findViewById<SpaceBarView>(ViewIds.snowVelocity).refresh()
            findViewById<SpaceBarView>(ViewIds.snowOpacity).refresh()
            findViewById<SpaceBarView>(ViewIds.snowIntensity).refresh()
            // Rebuilt in the same left-to-right order as in snowDirectionButtons, so indices still
            // match stored direction values.
            val directionButtons: Array<ImageButtonView> = arrayOf(
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionLeft),
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionSoftLeft),
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionStraight),
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionSoftRight),
                findViewById<View>(ViewIds.snowDirection).findViewById(ViewIds.directionRight)
            )
            // Every button is set, not only the old and new ones, because the stored index before
            // the reset is no longer at hand; afterwards exactly one button is dark.
            if (loadingActive) {
                for (i in directionButtons.indices) {
                    if (i == prefs.snowDirectionMyWall.get()) {
                        directionButtons[i].setTintResource(R.color.darkButtons)
                    } else {
                        directionButtons[i].setTintResource(R.color.passiveText)
                    }
                }
            } else {
                for (i in directionButtons.indices) {
                    if (i == prefs.snowDirection.get(mV)) {
                        directionButtons[i].setTintResource(R.color.darkButtons)
                    } else {
                        directionButtons[i].setTintResource(R.color.passiveText)
                    }
                }
            }

            // Set without comparing old and new values, unlike the three light flags above.
            PrefsStore.isSnowOptionsChanged = true
        }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, mirroring the order used in onCreate.
        PreviewState.settingsOpen = false
        super.onDestroy()

    }

    /**
     * Overload for the text headers: it uses DebouncedClickListener and does not touch
     * clickLocked, so header taps run their action at once, regardless of any running ripple.
     * Kotlin chooses this overload or the ripple overload by the declared type of the argument.
     */
    private fun onButtonClick(view: AppCompatTextView, action: () -> Unit) {
        view.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                action()
            }
        })
    }

}
