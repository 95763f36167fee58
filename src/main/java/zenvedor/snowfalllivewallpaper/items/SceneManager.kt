package zenvedor.snowfalllivewallpaper.items

import android.app.Activity
import com.xwray.groupie.Section
import java.io.File
import zenvedor.snowfalllivewallpaper.core.PreviewState

// Shows either the item with the picked photo or the placeholder item
class SceneManager(
    private val activity: Activity,
    cardWidth: Float,
    imageWidth: Float,
    cardHeight: Float
) {

    private val passiveWallpaperItem3: PassiveWallpaperItem
    private val passiveWallpaperItem1: ActiveWallpaperItem

    /**
     * Stays 0 and serves as the idle value of photoPickState, so refresh does nothing until a
     * callback sets IMAGE_PICK_1.
     */
    private var mImagePickerState = 0

    val navigator = Section()

    // Value of photoPickState that asks for the shown item to be rebuilt
    private val IMAGE_PICK_1 = 1

    init {
        // Starts from the idle value so a photoPickState left in PreviewState does not
        // cause a rebuild on the first refresh.
        PreviewState.photoPickState = mImagePickerState

        // Create app wallpaper item
        passiveWallpaperItem3 = PassiveWallpaperItem(
            activity, imageWidth * 1.19f, {
                // Only raises the flag; the items are swapped on the next refresh call.
                PreviewState.photoPickState = IMAGE_PICK_1
            })

        // Create active item
        passiveWallpaperItem1 = ActiveWallpaperItem(
            activity,
            cardWidth,
            cardHeight,
            {
                navigator.clear();
                navigator.add(passiveWallpaperItem3);


                // Delete the picked photo and the drawing made on it
                File(activity.filesDir, "myPhoto0.png").delete()
                // With the photo gone, a later construction or refresh finds no file and shows the
                // placeholder item.
                File(activity.filesDir, "drawing.png").delete()

            },
            {
                PreviewState.photoPickState = IMAGE_PICK_1
            })

        // Decide which wallpaper item to add
        if(File(activity.filesDir, "myPhoto0.png").exists()){
            // The photo file alone picks the starting item.
            navigator.add(passiveWallpaperItem1)

        }else{
            navigator.add(passiveWallpaperItem3)

        }
    }

    fun refresh(){
        // Each request is handled once, because the flag is set back to idle at the end.
        if(PreviewState.photoPickState == IMAGE_PICK_1){

            // Check if a picked photo exists

            if(File(activity.filesDir, "myPhoto0.png").exists()){

                // Reload the active item
                navigator.clear()
                // The file may have been replaced since the last load, so the image is read again
                // before the item is shown.
                passiveWallpaperItem1.loadImage()
                navigator.add(passiveWallpaperItem1)

            }else{
                navigator.clear()
                navigator.add(passiveWallpaperItem3)

            }



            PreviewState.photoPickState = mImagePickerState
        }
    }
}
