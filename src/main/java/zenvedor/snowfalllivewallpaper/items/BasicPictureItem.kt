/*
 * Binds one basic picture as a card in a Groupie grid. It sizes the card, title and like button
 * from itemHeight and scale, loads the preview through Glide, and opens ShowPreview on tap. All
 * shared state lives in dataStore: basicPics, indexed by position, supplies the picture's id, name
 * and counters, and prefix flags keyed by that id record likes and which server increments were
 * already sent. The picture id plus 1000 names the preview file and is the id passed to
 * WallpaperServer. The nested LikeListener reads the item's dataStore and position to toggle the
 * like state.
 */
package zenvedor.snowfalllivewallpaper.items

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item

import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.activities.ShowPreview
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.WallpaperServer
import zenvedor.snowfalllivewallpaper.customs.CardRelativeLayout
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView

/**
 * position is an index into dataStore.basicPics. bind and LikeListener use it, not the adapter
 * position that bind receives.
 */
internal class BasicPictureItem(
    private val title: String,
    private val activity: Activity,
    private val scale: Float,
    private val itemHeight: Float,
    private val spanCount: Int,
    private val dataStore: PrefsStore,
    private val position: Int
) : Item() {
    private val elevationSupported = Build.VERSION.SDK_INT >= 21

    /**
     * Scales a design size linearly by scale: getPx(10f) with scale 1000 gives 10 × 0.0022 × 1000
     * = 22 px.
     */
    private fun getPx(size: Float): Float = size * 0.00220f * scale

    /**
     * Gives each item an equal share of the row: 6 total spans with spanCount 2 gives 3 spans, so
     * two items per row. Integer division drops any remainder.
     */
    override fun getSpanSize(totalSpanSize: Int, position: Int): Int = totalSpanSize / spanCount

    @SuppressLint("NewApi")
    override fun bind(holder: GroupieViewHolder, position: Int) {
        // Clears any drawable a recycled view still shows from an earlier bind.
        holder.itemView.findViewById<ImageView>(ViewIds.previewImage).setImageDrawable(null)

        // Local id 5 becomes 1005, and the default preview path then ends in 1005.jpg.
        val id = dataStore.basicPics[this.position].id + 1000
        val path = dataStore.serverPreviewPath.get() + id + ".jpg"

        holder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
            .setCornerRadius(getPx(10f))

        holder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
            .setMargin(0f)
        // Elevation is applied only on API 21 and later. Older devices get rounded corners from
        // the Glide transform further down instead.
        if (elevationSupported)
            holder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
                .setElevation(10f)

        holder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView).layoutParams.height = itemHeight.toInt()

        // The background's corner radius is getPx(11f), slightly larger than the card's
        // getPx(10f).
        GradientDrawable().apply {
            setColor(ResourcesCompat.getColor(holder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView).resources, R.color.brightColor, null))
            cornerRadius = getPx(11f)
        }
            .also {
                holder.itemView.findViewById<CardRelativeLayout>(ViewIds.cardView)
                    .background = it
            }
        holder.itemView.findViewById<TextView>(ViewIds.nameText)
            .apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    // Title margin and text size follow itemHeight: with 400 px the margin is 16
                    // px and the text 18 px.
                    marginStart = (itemHeight * 0.04F).toInt()
                }
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.045f)
            }

        holder.itemView.findViewById<ImageButtonView>(ViewIds.likeButton)
            .apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    // A square button 15% of itemHeight: 400 px gives 60 × 60 with a −6 px end
                    // margin.
                    width = (itemHeight * 0.15f).toInt()
                    height = (itemHeight * 0.15f).toInt()
                    marginEnd = -(itemHeight * 0.015f).toInt()
                }

                // The icon reflects the stored like flag, keyed by the local id rather than the
                // +1000 id.
                setImageResource(
                    if (dataStore.getPrefBoolean(dataStore.likedBasicPrefix, dataStore.basicPics[this@BasicPictureItem.position].id))
                        R.drawable.like
                    else R.drawable.dislike
                )
                // The listener receives the button itself, this item and the +1000 id.
                setListener(
                    LikeListener(
                        this,
                        this@BasicPictureItem,
                        id
                    )
                )
            }

        holder.itemView.findViewById<ImageView>(ViewIds.previewImage).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    PreviewState.apply {
                        tickCloseTimer()
                        // previewOpen stops a second launch while a preview is already open, and
                        // launchHoldOffUntil ignores taps until that uptime has passed.
                        if (!previewOpen && SystemClock.uptimeMillis() > launchHoldOffUntil) {
                            previewOpen = true
                            // The download increment goes to the server at most once per picture
                            // id. The local count rises with it, then the flag is stored.
                            if (!dataStore.getPrefBoolean(
                                    dataStore.alreadyDownlBasicPrefix,
                                    dataStore.basicPics[this@BasicPictureItem.position].id
                                )
                            ) {
                                WallpaperServer(activity.applicationContext)
                                    .sendIncrement(WallpaperServer.downloadsRequestType, id)
                                dataStore.basicPics[this@BasicPictureItem.position].downloads =
                                    dataStore.basicPics[this@BasicPictureItem.position].downloads + 1
                                dataStore.setPrefBoolean(
                                    dataStore.alreadyDownlBasicPrefix,
                                    dataStore.basicPics[this@BasicPictureItem.position].id,
                                    true
                                )
                            }
                            // Extras carry the local id and name. CLEAR_TOP is set, and request
                            // code 1 returns the result to the hosting activity.
                            Intent().apply {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                putExtra("picType", "basic")
                                putExtra("picID", dataStore.basicPics[this@BasicPictureItem.position].id)
                                putExtra("name", dataStore.basicPics[this@BasicPictureItem.position].name)
                                setClass(activity, ShowPreview::class.java)
                                activity.startActivityForResult(this, 1)
                            }
                        }
                    }
                }
            })

        // A stored link that is not a single space is reused. Otherwise path is loaded, and it is
        // saved only once it loads.
        val linkExists = dataStore.getPreviewLink(id.toString()) != " "
        val finalLink = if (linkExists) dataStore.getPreviewLink(id.toString()) else path
        // The branches differ only in the extra transform step sized at 1.9% of itemHeight, applied when
        // elevation is unavailable.
        if (elevationSupported)
            Glide.with(activity).load(finalLink)
                .placeholder(ColorDrawable(ResourcesCompat.getColor(activity.resources, R.color.mainBack, null)))
                .also { it.transition(DrawableTransitionOptions.withCrossFade(100)) }
                .error(R.drawable.placeholder)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide still deliver the drawable to the ImageView.
                        if (!linkExists) dataStore.savePreviewLink(id.toString(), path)
                        return false
                    }

                    // Returning false leaves the failure to Glide, which shows the error drawable.
                    override fun onLoadFailed(
                        exception: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean = false
                }).into(holder.itemView.findViewById<ImageView>(ViewIds.previewImage))
        else
            Glide.with(activity)
                .load(finalLink)
                .transform(RoundedCorners((itemHeight * 0.019f).toInt()))
                .placeholder(ColorDrawable(ResourcesCompat.getColor(activity.resources, R.color.mainBack, null)))
                .also { it.transition(DrawableTransitionOptions.withCrossFade(100)) }
                .error(R.drawable.placeholder)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (!linkExists) dataStore.savePreviewLink(id.toString(), path)
                        return false
                    }

                    override fun onLoadFailed(
                        exception: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean = false
                }).into(holder.itemView.findViewById<ImageView>(ViewIds.previewImage))
    }

    override fun getLayout(): Int = R.layout.item_basic

    /**
     * Toggles the like state of the picture at bpi.position. serverId is the +1000 id and is used
     * only for the server increment.
     */
    internal class LikeListener(
        private val likeButton: ImageButtonView,
        private val bpi: BasicPictureItem,
        private val serverId: Int
    ) : ImageButtonView.Listener {
        override fun onClick() {
            likeButton.startRipple()
            // The stored like flag decides the branch, so each tap flips flag, icon and local
            // count together.
            if (bpi.dataStore.getPrefBoolean(
                    bpi.dataStore.likedBasicPrefix,
                    bpi.dataStore.basicPics[bpi.position].id
                )
            ) {
                bpi.dataStore.setPrefBoolean(
                    bpi.dataStore.likedBasicPrefix,
                    bpi.dataStore.basicPics[bpi.position].id,
                    false
                )
                likeButton.setImageResource(R.drawable.dislike)
                // Only the local count drops; alreadyLikedBasicPrefix stays set, so liking again
                // later does not resend.
                bpi.dataStore.basicPics[bpi.position].likes--
            } else {
                bpi.dataStore.setPrefBoolean(
                    bpi.dataStore.likedBasicPrefix,
                    bpi.dataStore.basicPics[bpi.position].id,
                    true
                )
                likeButton.setImageResource(R.drawable.like)
                bpi.dataStore.basicPics[bpi.position].likes++
                if (!bpi.dataStore.getPrefBoolean(
                        bpi.dataStore.alreadyLikedBasicPrefix,
                        bpi.dataStore.basicPics[bpi.position].id
                    )
                ) {
                    // Sent only the first time this picture is liked on the device. The
                    // alreadyLiked flag is set right after and never cleared here.
                    WallpaperServer(bpi.activity.applicationContext)
                        .sendIncrement(WallpaperServer.likesRequestType, serverId)
                    bpi.dataStore.setPrefBoolean(
                        bpi.dataStore.alreadyLikedBasicPrefix,
                        bpi.dataStore.basicPics[bpi.position].id,
                        true
                    )
                }
            }
        }

        /**
         * Does nothing; onClick has already changed the state.
         */
        override fun onRippleEnd() {}
    }
}
