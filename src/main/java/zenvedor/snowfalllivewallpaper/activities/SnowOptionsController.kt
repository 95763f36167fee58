/*
 * Connects the settings screen's option buttons to their actions and sets up the light-option rows
 * from a decoded config. applyLightOptions reads three light names from a SnowConfig, writes them
 * into the prefs layer names and hides or restyles the matching buttons. bindSnowOptions attaches
 * a listener to each button through bindHoldAction; those listeners open popups, toggle or reset
 * prefs entries for the given value, and raise PrefsStore change flags. One busy flag is shared by
 * every bound button, so only one press is handled from click to ripple end.
 */
package zenvedor.snowfalllivewallpaper.activities

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import zenvedor.snowfalllivewallpaper.dialogs.SnowDirectionPopup
import zenvedor.snowfalllivewallpaper.dialogs.SnowOptionsPopup
import zenvedor.snowfalllivewallpaper.dialogs.SoundPopup

class SnowOptionsController(private val activity: Activity) {

    /**
     * Busy flag shared by every button bound through this controller, not kept per button: while
     * one button's ripple is playing, presses on any other bound button are dropped too.
     */
    private var actionRunning = false

    // Runs the action once the button's ripple ends; further presses are ignored until then.
    private fun bindHoldAction(button: ImageButtonView, action: () -> Unit) {
        button.listener = object : ImageButtonView.Listener {
            override fun onClick() {
                // A press that arrives while the flag is set starts no ripple, and so triggers no
                // second onRippleEnd and no second run of the action.
                if (!actionRunning) {
                    actionRunning = true
                    button.startRipple()
                }
            }

            override fun onRippleEnd() {
                action()
                // Cleared only after the action returns, so a press made from inside the action is
                // still ignored.
                actionRunning = false
            }
        }
    }

    /**
     * Takes the first three entries of lightOptionNames as roof, tree and window lights, in that
     * order, with the literal string "null" meaning the light is off. For example, ["Glow",
     * "null", "Decor"] gives the roof the glow image, hides the tree button and label and stores
     * "null" in layerNames[1], and gives the windows the decor image. A name other than Glow or
     * Decor still sets the label text and layer name but leaves the button image unchanged.
     */
    fun applyLightOptions(config: SnowConfig) {
        config.run {
            val prefs = PrefsStore.get(activity.applicationContext)

            // These PrefsStore flags are written before the branches below, which read them back
            // to pick between hiding and restyling each row.
            PrefsStore.isRoofLightsEnabled = lightOptionNames[0] != "null"
            PrefsStore.isTreeLightsEnabled = lightOptionNames[1] != "null"
            PrefsStore.isWindowsLightsEnabled = lightOptionNames[2] != "null"

            if (!PrefsStore.isRoofLightsEnabled){
                activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.roofLights).visibility = View.GONE
                activity.findViewById<AppCompatTextView>(zenvedor.snowfalllivewallpaper.ViewIds.roofLightsText).visibility = View.GONE
                prefs.layerNames[0] = "null"
            } else {
                prefs.layerNames[0] = lightOptionNames[0]
                activity.findViewById<AppCompatTextView>(zenvedor.snowfalllivewallpaper.ViewIds.roofLightsText).text = lightOptionNames[0]
                if (lightOptionNames[0] == "Glow")
                    activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.roofLights).setImageRes(R.drawable.lights_glow)
                else if (lightOptionNames[0] == "Decor")
                    activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.roofLights).setImageRes(R.drawable.lights_decor)
            }
            if (!PrefsStore.isTreeLightsEnabled){
                activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.treeLights).visibility = View.GONE
                activity.findViewById<AppCompatTextView>(zenvedor.snowfalllivewallpaper.ViewIds.treeLightsText).visibility = View.GONE
                prefs.layerNames[1] = "null"
            } else {
                prefs.layerNames[1] = lightOptionNames[1]
                activity.findViewById<AppCompatTextView>(zenvedor.snowfalllivewallpaper.ViewIds.treeLightsText).text = lightOptionNames[1]
                if (lightOptionNames[1] == "Glow")
                    activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.treeLights).setImageRes(R.drawable.lights_glow)
                else if (lightOptionNames[1] == "Decor")
                    activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.treeLights).setImageRes(R.drawable.lights_decor)
            }
            if (!PrefsStore.isWindowsLightsEnabled){
                activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.windowLights).visibility = View.GONE
                activity.findViewById<AppCompatTextView>(zenvedor.snowfalllivewallpaper.ViewIds.windowLightsText).visibility = View.GONE
                prefs.layerNames[2] = "null"
            } else {
                prefs.layerNames[2] = lightOptionNames[2]
                activity.findViewById<AppCompatTextView>(zenvedor.snowfalllivewallpaper.ViewIds.windowLightsText).text = lightOptionNames[2]
                if (lightOptionNames[2] == "Glow")
                    activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.windowLights).setImageRes(R.drawable.lights_glow)
                else if (lightOptionNames[2] == "Decor")
                    activity.findViewById<ImageButtonView>(zenvedor.snowfalllivewallpaper.ViewIds.windowLights).setImageRes(R.drawable.lights_decor)
            }
            // The whole light options layout is hidden only when all three lights are off; if even
            // one light is on, the layout stays visible.
            if (!PrefsStore.isRoofLightsEnabled && !PrefsStore.isTreeLightsEnabled && !PrefsStore.isWindowsLightsEnabled)
                activity.findViewById<LinearLayout>(zenvedor.snowfalllivewallpaper.ViewIds.lightOptionsLayout).visibility = View.GONE
        }
    }

    /**
     * value is captured by every listener below and passed unchanged to the popups and to the
     * toggle, get and reset calls on prefs. This method only binds listeners, so nothing runs
     * until a button's ripple ends.
     */
    fun bindSnowOptions(value: Int) {

        val prefs = PrefsStore.get(activity.applicationContext)

        bindHoldAction(activity.findViewById(zenvedor.snowfalllivewallpaper.ViewIds.snow_options)) {
            // The snow and light panels act as an accordion. Opening or closing the snow panel
            // first collapses the lights panel and clears its background, so the two panels are
            // never expanded together.
            if (activity.findViewById<LinearLayout>(ViewIds.lightsHideable).visibility == View.VISIBLE) {
                activity.findViewById<LinearLayout>(ViewIds.lightsHideable).visibility = View.GONE
                activity.findViewById<LinearLayout>(ViewIds.lightOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
            }
            // Only VISIBLE and GONE are handled; if the panel is INVISIBLE, this press changes
            // nothing. The rounded background is applied only while the panel is expanded.
            when(activity.findViewById<LinearLayout>(zenvedor.snowfalllivewallpaper.ViewIds.snowHideable).visibility) {
                View.VISIBLE -> {
                    activity.findViewById<LinearLayout>(zenvedor.snowfalllivewallpaper.ViewIds.snowOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
                    activity.findViewById<LinearLayout>(zenvedor.snowfalllivewallpaper.ViewIds.snowHideable).visibility = View.GONE
                }
                View.GONE -> {
                    activity.findViewById<LinearLayout>(zenvedor.snowfalllivewallpaper.ViewIds.snowHideable).visibility = View.VISIBLE
                    activity.findViewById<LinearLayout>(zenvedor.snowfalllivewallpaper.ViewIds.snowOptionsLayout).setBackgroundResource(R.drawable.round_corners_scrollbar)
                }
            }
        }

        bindHoldAction(activity.findViewById(zenvedor.snowfalllivewallpaper.ViewIds.lights_options)) {
            // Mirrors the snow button: the snow panel is collapsed first, then the lights panel is
            // toggled.
            if (activity.findViewById<LinearLayout>(ViewIds.snowHideable).visibility == View.VISIBLE) {
                activity.findViewById<LinearLayout>(zenvedor.snowfalllivewallpaper.ViewIds.snowHideable).visibility = View.GONE
                activity.findViewById<LinearLayout>(ViewIds.snowOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
            }
            when(activity.findViewById<LinearLayout>(zenvedor.snowfalllivewallpaper.ViewIds.lightsHideable).visibility) {
                View.VISIBLE -> {
                    activity.findViewById<LinearLayout>(ViewIds.lightsHideable).visibility = View.GONE
                    activity.findViewById<LinearLayout>(ViewIds.lightOptionsLayout).setBackgroundColor(Color.TRANSPARENT)
                }
                View.GONE -> {
                    activity.findViewById<LinearLayout>(ViewIds.lightsHideable).visibility = View.VISIBLE
                    activity.findViewById<LinearLayout>(ViewIds.lightOptionsLayout).setBackgroundResource(R.drawable.round_corners_scrollbar)
                }
            }
        }

        bindHoldAction(activity.findViewById(ViewIds.snowSize)) {
            // The size, intensity, opacity and velocity buttons share SnowOptionsPopup and differ
            // only in the string resource passed as the first argument. Each one also gets the
            // preview card view.
            SnowOptionsPopup(activity).show(R.string.snowSize, false,value, activity.findViewById(ViewIds.showPreviewCard))
        }

        bindHoldAction(activity.findViewById(ViewIds.snow_intensity)) {
            SnowOptionsPopup(activity).show(R.string.snowIntensity, false, value, activity.findViewById(ViewIds.showPreviewCard))
        }

        bindHoldAction(activity.findViewById(ViewIds.snow_direction)) {
            SnowDirectionPopup(activity).showPopup(false, value, activity.findViewById(ViewIds.showPreviewCard))
        }

        bindHoldAction(activity.findViewById(ViewIds.snow_opacity)) {
            SnowOptionsPopup(activity).show(R.string.snowOpacity, false, value, activity.findViewById(ViewIds.showPreviewCard))
        }

        bindHoldAction(activity.findViewById(ViewIds.snow_velocity)) {
            SnowOptionsPopup(activity).show(R.string.snowVelocity, false, value, activity.findViewById(ViewIds.showPreviewCard))
        }

        bindHoldAction(activity.findViewById(ViewIds.volume)) {
            SoundPopup(activity).show(activity.findViewById(ViewIds.showPreviewCard))
        }

        // Each light toggle raises only its own change flag; the flag is set even when the toggle
        // lands back on an earlier state.
        bindHoldAction(activity.findViewById(ViewIds.roofLights)) {
            prefs.roofLayer.toggle(value)
            PrefsStore.isRoofLightsChanged = true
        }

        bindHoldAction(activity.findViewById(ViewIds.treeLights)) {
            prefs.treeLayer.toggle(value)
            PrefsStore.isTreeLightsChanged = true
        }

        bindHoldAction(activity.findViewById(ViewIds.windowLights)) {
            prefs.windowsLayer.toggle(value)
            PrefsStore.isWindowsLightsChanged = true
        }

        bindHoldAction(activity.findViewById(ViewIds.resetAll)) {
            // The three light layer values are read before any reset, so afterwards each light's
            // change flag is raised only if its reset actually changed the stored value.
            val windowsBefore = prefs.windowsLayer.get(value)
            val roofBefore = prefs.roofLayer.get(value)
            val treeBefore = prefs.treeLayer.get(value)
            prefs.windowsLayer.reset(value)
            prefs.roofLayer.reset(value)
            prefs.treeLayer.reset(value)
            prefs.snowSize.reset(value)
            prefs.snowDirection.reset(value)
            prefs.snowVelocity.reset(value)
            prefs.snowOpacity.reset(value)
            prefs.snowIntensity.reset(value)
            // The snow change flag is raised every time, without comparing before and after values
            // the way the light flags are.
            PrefsStore.isSnowOptionsChanged = true
            PrefsStore.isTreeLightsChanged = treeBefore != prefs.treeLayer.get(value)
            PrefsStore.isRoofLightsChanged = roofBefore != prefs.roofLayer.get(value)
            PrefsStore.isWindowsLightsChanged = windowsBefore != prefs.windowsLayer.get(value)
        }
    }
}
