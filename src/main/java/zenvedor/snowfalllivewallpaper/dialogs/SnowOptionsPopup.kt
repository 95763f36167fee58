/*
 * Shows a fixed-height popup with one slider above an anchor and binds it to the snow setting
 * named by titleRes. show sizes and places the window like the other sidebar popups and wires the
 * close button to dismiss after its ripple. It then picks the slider's range and preference from
 * titleRes. Any change the slider reports raises PrefsStore.isSnowOptionsChanged.
 */
package zenvedor.snowfalllivewallpaper.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.customs.SpaceBarView

class SnowOptionsPopup(private val activity: Activity) {

    @SuppressLint("ClickableViewAccessibility")
    fun show(titleRes: Int, myWall: Boolean, id: Int = 0, anchor: View) {

        // Bulletproof checks
        if (activity.isFinishing || activity.isDestroyed) return
        // An anchor not yet laid out has width 0, which would give a zero-width popup.
        if (anchor.width <= 0) return

        val prefs = PrefsStore.get(activity.applicationContext)
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = layoutInflater.inflate(R.layout.dialog_sidebar_snow_options, null, false)

        val widthPx = (anchor.width * 0.963f).toInt()
        // The height is fixed at 75 dp, unlike the direction and sound popups, which wrap their
        // content.
        val heightPx = dpToPx(75f)
        val offsetX = ((anchor.width - widthPx) * 0.5f).toInt()
        // -81 dp lifts the popup above the anchor's bottom edge; at density 3.0 this is -243 px.
        val offsetY = dpToPx(-81f)

        val popup = PopupWindow(contentView, widthPx, heightPx, false).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            animationStyle = R.style.popup_window_animation
            isTouchable = true
            isOutsideTouchable = true
            update(0, 0, widthPx, heightPx)
        }

        popup.showAsDropDown(anchor, offsetX, offsetY)

        contentView.findViewById<ImageButtonView>(ViewIds.optionsCloseButton).setOnClickListener(object : ImageButtonView.Listener {
            override fun onRippleEnd() {
                if (popup.isShowing) popup.dismiss()
            }
            override fun onClick() {
                if (!contentView.findViewById<ImageButtonView>(ViewIds.optionsCloseButton).isRippling) contentView.findViewById<ImageButtonView>(ViewIds.optionsCloseButton).startRipple()
            }
        })

        val spaceBarView = contentView.findViewById<SpaceBarView>(ViewIds.optionsSpaceBar)
        spaceBarView.setText(activity.getString(titleRes))
        // id is passed before any preference is bound. Only the non-myWall branches below use the
        // keyed setters.
        spaceBarView.setMyId(id)
        // Each title fixes the slider's range: intensity 70 to 900, opacity 0.30 to 1.0, size 0.5
        // to 1.4, and velocity 0.0015 to 0.006. When myWall is true, the single preference is
        // bound through setQI or setQF; otherwise the keyed one is bound through setQMI or setQMF.
        // A titleRes outside these four leaves both the range and the preference unset.
        when (titleRes) {
            R.string.snowIntensity -> {
                spaceBarView.setRange(floatArrayOf(70F, 900F))
                if (myWall) spaceBarView.setQI(prefs.snowIntensityMyWall) else spaceBarView.setQMI(prefs.snowIntensity)
            }
            R.string.snowOpacity -> {
                spaceBarView.setRange(floatArrayOf(0.30F, 1.0F))
                if (myWall) spaceBarView.setQF(prefs.snowOpacityMyWall) else spaceBarView.setQMF(prefs.snowOpacity)
            }
            R.string.snowSize -> {
                spaceBarView.setRange(floatArrayOf(0.5F, 1.4F))
                if (myWall) spaceBarView.setQF(prefs.snowSizeMyWall) else spaceBarView.setQMF(prefs.snowSize)
            }
            R.string.snowVelocity -> {
                spaceBarView.setRange(floatArrayOf(0.0015F, 0.006F))
                if (myWall) spaceBarView.setQF(prefs.snowVelocityMyWall) else spaceBarView.setQMF(prefs.snowVelocity)
            }
        }
        // The listener only raises the shared flag; it writes no preference itself.
        spaceBarView.setListener(object : SpaceBarView.Listener {
            override fun onChanged() {
                PrefsStore.isSnowOptionsChanged = true
            }
        })
    }

    private fun dpToPx(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}
