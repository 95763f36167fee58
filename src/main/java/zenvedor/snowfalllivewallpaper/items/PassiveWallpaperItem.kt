/*
 * Fills a full row with a message and a pick-photo area that opens PhotoCropperActivity when no
 * own wallpaper exists. bind offsets the message from topMarginScale and wires the tap through the
 * shared PreviewState guard, calling activityStarted after a launch.
 */
package zenvedor.snowfalllivewallpaper.items

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.simpleimagepick.PhotoCropperActivity

class PassiveWallpaperItem(
    private val activity: Activity,
    private val topMarginScale: Float,
    private val activityStarted: () -> Unit
) : Item() {

    /**
     * The whole span count, so the item fills a full row.
     */
    override fun getSpanSize(totalSpanSize: Int, position: Int): Int {
        return totalSpanSize
    }

    override fun getLayout(): Int = R.layout.item_my_wallpaper_passive

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // The top margin is 14% of topMarginScale, e.g. 1000 gives 140 px.
        viewHolder.itemView.findViewById<AppCompatTextView>(ViewIds.messageText).
        also { ((it.layoutParams as LinearLayout.LayoutParams)).topMargin=(topMarginScale*0.14f).toInt() }

        viewHolder.itemView.findViewById<LinearLayout>(ViewIds.pickPhotoLayout).setOnClickListener {
            PreviewState.tickCloseTimer()

            // The same guard as the other items applies: nothing opens while a preview is open or
            // before launchHoldOffUntil, and the flag is set first.
            if (!PreviewState.previewOpen) {
                if (SystemClock.uptimeMillis() > PreviewState.launchHoldOffUntil) {
                    PreviewState.previewOpen = true
                    val intent = Intent()
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Passes caller = "noWallpaper" as a string extra; unlike the other cards this
                    // uses startActivity, so no result comes back.
                    intent.putExtra("caller", "noWallpaper")
                    intent.setClass(
                        activity,
                        PhotoCropperActivity::class.java
                    )
                    activity.startActivity(
                        intent
                    )
                    activityStarted.invoke()
                }
            }
        }
    }
}
