/*
 * Edits the current user's nickname, birthday and avatar, then sends them to the server. onCreate
 * loads the user from Realm and seeds the pending fields, onResume redraws the header and form,
 * and the save button chains uploadAvatar into saveProfile. A local avatar image is uploaded first
 * and its returned id passed on; with no local image the profile is saved directly. On success the
 * returned user is stored locally and the screen closes, and finish posts a sticky event while the
 * profile is still incomplete.
 */
package com.quavarix.mianji.ui.user.activity

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.DatePicker
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.common.result.UploadImageResult
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.data.user.result.UserResult
import com.quavarix.mianji.event.FinishEditProfileIncompleteEvent
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ProgressFileRequestBody
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.media.activity.CameraActivity
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.util.loadImage
import com.quavarix.mianji.util.setOnClick
import io.realm.RealmChangeListener
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_edit_profile.*
import kotlinx.android.synthetic.main.activity_edit_profile.view.*
import org.greenrobot.eventbus.EventBus
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class EditProfileActivity : BaseActivity() {

    /**
     * Formats birthdayMillis for display and parses the picked date back to millis, so only the
     * day is kept and the time of day is lost.
     */
    val timeFormat by lazy { SimpleDateFormat("yyyy-MM-dd") }

    companion object {
        fun start(context: Context){
            val starter = Intent(context, EditProfileActivity::class.java)
            context.startActivity(starter)
            BaseActivity.pendingTransition(context)
        }
    }

    /**
     * Holo light below Lollipop, Material light dialog from Lollipop on; used only by the birthday
     * picker.
     */
    val dialogStyle by lazy {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) AlertDialog.THEME_HOLO_LIGHT else android.R.style.Theme_Material_Light_Dialog
    }

    private var userModel: UserModel? = null
    /**
     * Pending edits kept apart from userModel, so what the user has entered survives redraws;
     * these are the values saveProfile sends.
     */
    var nickname : String? = null
    private var signature : String? = null
    var birthdayMillis : Long? = null
    var avatarUrl : String? = null
    var birthdayPicker: DatePickerDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPendingTransition(R.anim.left_in, R.anim.right_out)
        setContentView(R.layout.activity_edit_profile)
        userModel = localStore.getCurrentUser(getRealm())
        // Copies a value from the stored user only while the pending field is still null, so later
        // Realm updates never overwrite an edit already made.
        userModel?.addChangeListener(object: RealmChangeListener<UserModel>{
            override fun onChange(element: UserModel?) {
                nickname = nickname ?: element?.nickname
                birthdayMillis = birthdayMillis ?: element?.birthdayMillis
            }
        })
        nickname = userModel?.nickname
        birthdayMillis = userModel?.birthdayMillis
        // Called once here rather than in onResume, so click handlers and the TextWatcher are not
        // added again on every resume.
        bindListeners()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from another screen such as CameraActivity redraws
        // the header, avatar and form from the current state.
        bindHeader()
        renderProfile()
    }

    override fun onDestroy() {
        // Detaches the listener added in onCreate, so it no longer runs once the activity is gone.
        userModel?.removeAllChangeListeners()
        super.onDestroy()
    }

    /**
     * Header texts depend on profileIncomplete: account-creation wording for a new profile, edit
     * wording otherwise; with no user the layout's own texts stay.
     */
    fun bindHeader(){
        with(userHeaderLayout){
            userNameTextView.visibility = View.INVISIBLE
            userInfoLayout.visibility = View.INVISIBLE
            openCameraImageView.visibility = View.VISIBLE
            messageTextView.visibility = View.VISIBLE
        }
        userModel?.let {
            if (it.profileIncomplete){
                titleBarLayout.titleTextView.text = getString(R.string.fill_info)
                saveButton.text = getString(R.string.create_account)
                userHeaderLayout.messageTextView.text = getString(R.string.take_a_photo_for_yourself)
            }else{
                titleBarLayout.titleTextView.text = getString(R.string.edit_profile)
                saveButton.text = getString(R.string.save)
                userHeaderLayout.messageTextView.text = getString(R.string.change_avatar_need_auth_again)
            }
        }
        titleBarLayout.backLayout.setOnClick { _ -> finish()}
        titleBarLayout.backImageView.setImageResource(R.mipmap.back_chevron)
    }

    fun renderProfile(){
        with(userHeaderLayout){
            userInfoTextView.text = getString(R.string.change_avatar_to_auth)
            var imagePath = userModel?.avatarImage?.localImagePath ?: ""
            // A non-empty local path is the same file uploadAvatar will upload, so it is loaded
            // from disk; otherwise appLoad shows the stored avatar image with the default avatar
            // as fallback.
            if (imagePath.isNullOrEmpty()) {
                avatarImageView.appLoad(userModel?.avatarImage, ImageSizeConstants.SQUARE_BIG_SIZE, R.mipmap.default_avatar)
            } else {
                avatarImageView.loadImage(userModel?.avatarImage?.localImagePath, ImageSizeConstants.SQUARE_BIG_SIZE)
            }
        }
        nickNameEditText.setText(nickname)
        // Puts the cursor after the restored text; position 0 when nickname is null.
        nickNameEditText.setSelection(nickname?.length ?: 0)
        // With no birthday yet the text view keeps its layout text.
        birthdayMillis?.let {
            birthdayTextView.text = timeFormat.format(it)
        }
    }

    fun bindListeners(){
        with(titleBarLayout){
            backImageView.setOnClick { finish() }
        }
        with(userHeaderLayout){
            avatarImageView.setOnClick {
                CameraActivity.start(this@EditProfileActivity)
            }
        }
        saveButton.setOnClick{
            // Reads the field once more right before saving, although the TextWatcher below
            // already keeps nickname in step.
            nickname = nickNameEditText.text.toString()
            uploadAvatar()
        }
        nickNameEditText.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(editable: Editable?) {
                nickname = nickNameEditText.text.toString()
            }

            override fun beforeTextChanged(cs: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        birthdayLayout.setOnClick {
            // A new dialog is built on each tap and opens at year 2014, month index 1 (February),
            // day 1, not at the saved birthday.
            birthdayPicker = DatePickerDialog(this@EditProfileActivity, dialogStyle, object: DatePickerDialog.OnDateSetListener{
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                    // DatePicker months start at 0, hence month + 1: year 1990, month 4, day 7
                    // gives "1990-5-7", parsed as midnight of 7 May 1990 in the device's time
                    // zone, while renderProfile later shows it as "1990-05-07".
                    var birthdayStr = "${year}-${month + 1}-${day}"
                    birthdayMillis = timeFormat.parse(birthdayStr).time
                    birthdayTextView.text = birthdayStr
                }

            }, 2014, 1, 1)
            // Stops future dates from being picked.
            birthdayPicker?.datePicker?.maxDate = System.currentTimeMillis()
            birthdayPicker?.show()
        }
    }

    /**
     * 上传头像并保存
     */
    fun uploadAvatar(){
        val imagePath = userModel?.avatarImage?.localImagePath ?: ""
        // With no local image there is nothing to upload, so only the profile is saved and
        // avatarUrl keeps its current value.
        if (imagePath.isNullOrEmpty()){
            saveProfile()
            return
        }
        var requestFile = imagePath.removePrefix("file://")
        networkStore.uploadService
           .uploadImage(ProgressFileRequestBody(requestFile))
           .flatMap(ResultToObservable())
           .observeOn(AndroidSchedulers.mainThread())
           .subscribe(object : Action1<UploadImageResult> {
               override fun call(result: UploadImageResult) {
                   // The uploaded image's id is what modifyProfile later receives as avatarUrl; if
                   // the upload fails, ErrorHandler gets the error and the profile is not saved.
                   avatarUrl = result.image.id
                   saveProfile()
               }
           }, Action1<Throwable> { ErrorHandler.handle(it) })
           .let { addSubscription(it) }
    }

    /**
     * 保存并修改用户资料
     */
    fun saveProfile(){
        // Sends all pending fields in one call; the returned user is written to the local store
        // before the screen closes, and on failure the screen stays open.
        networkStore.userService
           .modifyProfile(nickname, avatarUrl, signature, birthdayMillis)
           .flatMap(ResultToObservable())
           .observeOn(AndroidSchedulers.mainThread())
           .subscribe(object : Action1<UserResult> {
               override fun call(result: UserResult) {
                   localStore.saveRealmModel(result.user)
                   finish()
               }
           }, Action1<Throwable> { ErrorHandler.handle(it) })
           .let { addSubscription(it) }
    }

    override fun finish() {
        // Because finish is overridden, every exit path (back buttons or a successful save) posts
        // the event while the profile is incomplete; a null user counts as complete.
        if (userModel?.profileIncomplete ?: false) {
            EventBus.getDefault().postSticky(FinishEditProfileIncompleteEvent())
        }
        super.finish()
    }
}
