/*
 * Helpers shared by the profile tests. cachedConstants reads back the ConstantsResult JSON that
 * MainActivity stores in default shared preferences, under the constants key joined by a dash to
 * the class name. openMain builds the main screen and then polls for that entry, so callers can
 * unwrap cachedConstants() with !! afterwards.
 */
package com.quavarix.mianji.profile

import com.google.gson.Gson
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.network.AppCache
import com.quavarix.mianji.ui.main.activity.MainActivity
import org.robolectric.Robolectric

/** The constants as MainActivity caches them for the other screens, or null before it has. */
fun cachedConstants(): ConstantsResult? = Gson().fromJson(AppCache().defaultSharedPreferences
        .getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null), ConstantsResult::class.java)

/** Opens the main screen, as a signed-in start does, until it has cached the constants. */
fun openMain(): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Polls instead of assuming that setup() already left the constants cached; the activity is
    // returned only once they are readable.
    TestServer.waitFor { cachedConstants() != null }
    return main
}
