/*
 * Shows a chat options menu that covers the activity content and reports which option the user
 * picks. show() swaps in a new instance over android.R.id.content, adds the swap to the back
 * stack, and returns the fragment so the caller can set listener. Each option first pops that
 * back-stack entry and then calls the matching Listener method; cancel only pops.
 */
package com.quavarix.mianji.ui.chat.activity

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.R
import com.quavarix.mianji.ui.BaseFragment
import com.quavarix.mianji.util.setOnClick
import kotlinx.android.synthetic.main.fragment_chat_menu.*

class ChatMenuFragment : BaseFragment() {
    interface Listener {
        fun onPhotoPicker()
        fun onVideoCall()
        fun onReport()
    }

    // When this is null, the option buttons only close the menu.
    var listener: Listener? = null

    companion object {
        fun show(activity: FragmentActivity): ChatMenuFragment {
            val fragment = ChatMenuFragment()
            activity.supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.inputmethod_type_dialog,0,0, R.anim.inputmethod_type_dialog_close)
                    .addToBackStack(null)
                    .replace(android.R.id.content, fragment)
                    .commit()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_chat_menu, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        photoPickerTextView.setOnClick {
            // Closing comes first by undoing the back-stack entry that show() added, so the menu
            // is already leaving when the listener reacts.
            activity.onBackPressed()
            listener?.onPhotoPicker()
        }
        videoCallTextView.setOnClick {
            activity.onBackPressed()
            listener?.onVideoCall()
        }
        reportTextView.setOnClick {
            activity.onBackPressed()
            listener?.onReport()
        }
        cancelTextView.setOnClick {
            activity.onBackPressed()
        }
    }

    // Only calls super; there is no listener cleanup here.
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
