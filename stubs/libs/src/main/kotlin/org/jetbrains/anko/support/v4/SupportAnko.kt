// Stand-in for Anko's support-v4 helpers (org.jetbrains.anko.support.v4): only what the app calls.
package org.jetbrains.anko.support.v4

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v4.app.Fragment

val Fragment.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(activity)
