/*
 * Shows a popup of five radio boxes above an anchor for choosing the melody, which is stored as an
 * index in prefs.melody. Every box gets its own index and the same preference, so refreshing all
 * five after a change redraws the whole group. A tap is accepted only when no box is rippling and
 * the index differs from the stored one. An accepted tap writes the index and raises
 * PrefsStore.isMelodyChanged. The close button dismisses the popup after its ripple ends.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.customs.RadioCheckBoxView

class SoundPopup(private val activity: Activity) {

    fun show(anchor: View) {

        // A finishing or destroyed activity has no usable window for the popup, so nothing is
        // built.
        if (activity.isFinishing || activity.isDestroyed) return

        // Nothing is shown until the anchor has been laid out.
        if (anchor.width <= 0) return

        val prefs = PrefsStore.get(activity.applicationContext)
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = layoutInflater.inflate(R.layout.dialog_sidebar_sound, null, false)

        val widthPx = (anchor.width * 0.963f).toInt()
        val offsetX = ((anchor.width - widthPx) * 0.5f).toInt()
        // -282 dp lifts this taller popup well above the anchor's bottom edge; at density 2.0 this
        // is -564 px.
        val offsetY = dpToPx(-282f)

        val popup = PopupWindow(contentView, widthPx, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            animationStyle = R.style.popup_window_animation
            isTouchable = true
            isOutsideTouchable = true
            update(0, 0, widthPx, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        popup.showAsDropDown(anchor, offsetX, offsetY)

        val sound0 = contentView.findViewById<RadioCheckBoxView>(ViewIds.firstSoundOption)
        val sound1 = contentView.findViewById<RadioCheckBoxView>(ViewIds.secondSoundOption)
        val sound2 = contentView.findViewById<RadioCheckBoxView>(ViewIds.thirdSoundOption)
        val sound3 = contentView.findViewById<RadioCheckBoxView>(ViewIds.fourthSoundOption)
        val sound4 = contentView.findViewById<RadioCheckBoxView>(ViewIds.fifthSoundOption)
        val audioTypes: Array<RadioCheckBoxView> = arrayOf(sound0, sound1, sound2, sound3, sound4)
        // True only when no option has isRippling set. Selection is ignored while any option is
        // running.
        val allStopped: () -> Boolean = { audioTypes.none { it.isRippling } }
        // Each box receives its index and the shared preference, then refresh draws its initial
        // state.
        audioTypes.forEachIndexed { index, radioCheckBoxView ->
            radioCheckBoxView.setMyId(index)
            radioCheckBoxView.setMemI(prefs.melody)
            radioCheckBoxView.refresh()
        }
        // Looping over the indices gives each listener its own i, so a tap always stores the index
        // of the box that was tapped.
        for (i in audioTypes.indices) {
            audioTypes[i].setListener(object : RadioCheckBoxView.Listener {
                override fun onSelected() {
                    // Re-selecting the stored index does nothing, so the change flag is not raised
                    // for a tap that changes nothing.
                    if (allStopped() && prefs.melody.get() != i) {
                        prefs.melody.set(i)
                        // All five boxes are refreshed, because the box losing the selection must
                        // redraw as well as the newly chosen one.
                        audioTypes.forEach { item -> item.refresh() }
                        PrefsStore.isMelodyChanged = true
                    }
                }
            })
        }
        contentView.findViewById<ImageButtonView>(ViewIds.closeButton).setOnClickListener(object : ImageButtonView.Listener {
            override fun onRippleEnd() {
                // isShowing skips a popup that an outside touch has already closed.
                if (popup.isShowing) popup.dismiss()
            }
            override fun onClick() {
                if (!contentView.findViewById<ImageButtonView>(ViewIds.closeButton).isRippling) contentView.findViewById<ImageButtonView>(ViewIds.closeButton).startRipple()
            }
        })
    }

    private fun dpToPx(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}
