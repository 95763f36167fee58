package zenvedor.snowfalllivewallpaper.items

import android.app.Activity
import com.xwray.groupie.Section
import java.io.File
import zenvedor.snowfalllivewallpaper.core.PreviewState

// Shows either the item with the picked photo or the placeholder item
class SceneManager(
    private val activity: Activity,
    scale: Float,
    gridItemHeight: Float,
    screenHeight: Float
) {

    private val passiveItem: PassiveWallpaperItem
    private val activeItem: ActiveWallpaperItem

    /**
     * Stays 0 and serves as the idle value of photoPickState, so refresh does nothing until a
     * callback sets IMAGE_PICK_1.
     */
    private var mImagePickerState = 0

    val section = Section()

    // Value of photoPickState that asks for the shown item to be rebuilt
    private val IMAGE_PICK_1 = 1

    init {
        // Starts from the idle value so a photoPickState left in PreviewState does not
        // cause a rebuild on the first refresh.
        PreviewState.photoPickState = mImagePickerState

        // Create app wallpaper item
        passiveItem = PassiveWallpaperItem(
            activity, gridItemHeight * 1.19f, {
                // Only raises the flag; the items are swapped on the next refresh call.
                PreviewState.photoPickState = IMAGE_PICK_1
            })

        // Create active item
        activeItem = ActiveWallpaperItem(
            activity,
            scale,
            screenHeight,
            {
                section.clear();
                section.add(passiveItem);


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
            section.add(activeItem)

        }else{
            section.add(passiveItem)

        }
    }

    fun refresh(){
        // Each request is handled once, because the flag is set back to idle at the end.
        if(PreviewState.photoPickState == IMAGE_PICK_1){

            // Check if a picked photo exists

            if(File(activity.filesDir, "myPhoto0.png").exists()){

                // Reload the active item
                section.clear()
                // The file may have been replaced since the last load, so the image is read again
                // before the item is shown.
                activeItem.loadImage()
                section.add(activeItem)

            }else{
                section.clear()
                section.add(passiveItem)

            }



            PreviewState.photoPickState = mImagePickerState
        }
    }
}
