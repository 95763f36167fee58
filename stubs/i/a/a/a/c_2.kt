// Stand-in for the short name the app uses for toastcompat's toast maker: hands on to the
// served me.drakeet.support.toast.ToastCompat.
package i.a.a.a

import android.content.Context
import me.drakeet.support.toast.ToastCompat

object c_2 {
    fun a(context: Context, text: CharSequence, duration: Int): ToastCompat =
        ToastCompat.makeText(context, text, duration)
}
