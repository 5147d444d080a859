/*
 * Fills edit profile for a new user: it checks the first-fill header, types a nickname, picks a
 * birthday in the date picker, and saves. The test then reads the profile back from the local
 * Realm store and from the server. Both must hold the same nickname and birthday millis.
 */
package com.quavarix.mianji.profile

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.ui.user.activity.EditProfileActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class EditProfileTest {

    @Test
    fun firstFillSavesTheTypedNicknameAndPickedBirthday() {
        TestServer.signIn()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        fun text(id: Int) = edit.findViewById<TextView>(id).text.toString()
        // A user without a profile sees the first-fill title, create-account label and photo
        // prompt.
        assertEquals(listOf(R.string.fill_info, R.string.create_account, R.string.take_a_photo_for_yourself).map { edit.getString(it) },
                listOf(text(R.id.titleTextView), text(R.id.saveButton), text(R.id.messageTextView)))

        edit.findViewById<EditText>(R.id.nickNameEditText).setText("Neo")
        edit.findViewById<android.view.View>(R.id.birthdayLayout).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's latest date is no later than now, so a future birthday cannot be picked.
        assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())
        // DatePicker months count from zero, so month 4 shows as 5, and the shown text does not
        // zero-pad month or day.
        picker.updateDate(1990, 4, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the picker's callback before the shown text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("1990-5-7", text(R.id.birthdayTextView))

        edit.findViewById<TextView>(R.id.saveButton).performClick()
        TestServer.waitFor { edit.isFinishing }
        // The expected millis are parsed in the default zone, so they match a birthday stored as
        // local midnight.
        val birth = SimpleDateFormat("yyyy-MM-dd").parse("1990-05-07").time
        val stored = AppApplication.instance.localStore.getCurrentUser(Realm.getDefaultInstance())!!
        // The local store and the server are both checked against the same nickname and millis
        // pair.
        assertEquals("Neo" to birth, stored.nickname to stored.birthdayMillis)
        val onServer = TestServer.call("/user/profile/view", AppApplication.instance.localStore.getString(ticketKey))["user"].asJsonObject
        assertEquals("Neo" to birth, onServer["nickname"].asString to onServer["birthdayMillis"].asLong)
    }
}
