/*
 * Home screen that reports user actions to its host through setFragmentResult under "requestKey",
 * where the "bundleKey" value names the event. The three buttons share one busy flag through
 * bindClickAction, so only one action runs at a time, and each action fires when its ripple ends.
 * On view creation it builds a BillingManager whose third callback hides the ad-free button, and
 * it sends "onViewReady" last.
 */
package zenvedor.snowfalllivewallpaper.pics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.transition.TransitionInflater
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.BillingManager
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.customs.ImageButtonView
import zenvedor.snowfalllivewallpaper.dialogs.GeneralInfoDialog
import zenvedor.snowfalllivewallpaper.dialogs.PurchaseDialog

class MainFragment : Fragment(R.layout.activity_main) {

    private lateinit var activity: Activity

    /**
     * Set on a tap and cleared after the action runs. It is shared by every button bound through
     * bindClickAction.
     */
    private var busy: Boolean = false


    /**
     * No-op callbacks passed to BillingManager for the results this screen ignores.
     */
    private object EmptyStringAction : (String) -> Unit {
        override fun invoke(p1: String) { }
    }

    private object EmptyVoidAction : () -> Unit {
        override fun invoke() { }
    }




    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fade transition played when this fragment enters.
        enterTransition = TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.fade)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs = PrefsStore.get(activity.applicationContext)

        val startButton = requireView().findViewById<ImageButtonView>(ViewIds.button)
        bindClickAction(startButton) {
            setFragmentResult("requestKey", bundleOf("bundleKey" to "onStartClick"))
        }

        val infoButton = requireView().findViewById<ImageButtonView>(ViewIds.infoMain)
        bindClickAction(infoButton) {
            GeneralInfoDialog(activity).show {}
        }

        // the third callback hides the ad-free button
        BillingManager(activity, EmptyVoidAction, {
            // Uses the safe call because the callback may arrive after the view is gone, in which
            // case nothing happens.
            view?.findViewById<ImageButtonView>(ViewIds.adFreeMain)?.visibility = View.GONE
        }, EmptyStringAction)

        val adFreeButton = requireView().findViewById<ImageButtonView>(ViewIds.adFreeMain)
        bindClickAction(adFreeButton) {
            // The purchase dialog opens only when billingState equals levelThree. In any other
            // state the tap just plays the ripple.
            if (prefs.billingState.get() == prefs.levelThree) {
                // After the dialog finishes, hides the button and asks the host for
                // "onRestartApp".
                PurchaseDialog().show(activity) { requireView().findViewById<ImageButtonView>(ViewIds.adFreeMain).visibility = View.GONE
                    setFragmentResult("requestKey", bundleOf("bundleKey" to "onRestartApp"))
                }
            }
        }

        // Sent after all listeners are in place, so the host sees a fully wired screen.
        setFragmentResult("requestKey", bundleOf("bundleKey" to "onViewReady"))
    }

//----------------------------------------------- helpers ------------------------------------------------------------

    private fun bindClickAction(button: ImageButtonView, action: () -> Unit) {
        button.setListener(object : ImageButtonView.Listener {
            override fun onClick() {
                if (!busy) {
                    busy = true
                    button.startRipple()
                }
            }

            override fun onRippleEnd() {
                // busy is cleared only after the action returns, so buttons tapped during the
                // action are ignored.
                action.invoke()
                busy = false
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
