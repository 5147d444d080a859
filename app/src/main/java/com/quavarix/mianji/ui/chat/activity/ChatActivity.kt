/*
 * Runs a one-to-one chat screen on top of Realm: the session named by the intent extra is loaded
 * or created, and its messages feed a RecyclerView through a live query that redraws and scrolls
 * on every change. Outgoing text and images are sent optimistically. A temporary "sending" message
 * is written first, the network call runs, and on success the server copy replaces it by matching
 * its tempKey; on failure the temporary message is marked failed so its error icon can trigger a
 * resend. The lazy properties form a chain (adapter → results → session → remote user), so the
 * first access in setupViews builds all of them. Pausing the screen clears the session's unread
 * count.
 */
package com.quavarix.mianji.ui.chat.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.sessionIdKey
import com.quavarix.mianji.constants.currentUserIdKey
import com.quavarix.mianji.constants.image as imageType
import com.quavarix.mianji.constants.redEnvelopeRequestAccept
import com.quavarix.mianji.constants.text as textType
import com.quavarix.mianji.constants.failure
import com.quavarix.mianji.constants.sending
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.data.chat.model.SessionModel
import com.quavarix.mianji.data.chat.result.ChatMessageResult
import com.quavarix.mianji.data.common.result.UploadImageResult
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.event.OpenWebViewEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ProgressFileRequestBody
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.media.MediaItem
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.chat.adapter.ChatMessageAdapter
import com.quavarix.mianji.ui.media.activity.ViewImageActivity
import com.quavarix.mianji.ui.media.picker.MediaPickerFragment
import com.quavarix.mianji.ui.user.activity.GetRedEnvelopeActivity
import com.quavarix.mianji.ui.user.activity.OtherUserProfileActivity
import com.quavarix.mianji.ui.video.activity.VideoCallRequestActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.util.StoragePaths
import com.quavarix.mianji.util.hideKeyboard
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.c.KeyboardVisibilityListener
import com.quavarix.mianji.view.widget.AppDialog
import com.quavarix.mianji.view.widget.ReportListLayout
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort
import java.io.File
import java.io.FileOutputStream
import kotlinx.android.synthetic.main.activity_chat.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.clipboardManager

/**
 * Chat screen for the session whose id arrives under sessionIdKey; the same id is used as the
 * other user's id and as the send target.
 */
class ChatActivity : BaseActivity() {

    /**
     * Messages in creation order; every change, including one that empties the result, refreshes
     * the whole list and jumps to the newest message.
     */
    val chatMessageResult: RealmResults<ChatMessageModel>  by lazy {
        // Ascending by creation time, so the newest message is the last adapter position that
        // scrollToBottom targets.
        val realmResult = session.messages.sort("createTimeMillis")
        // The listener stays registered for the lifetime of the lazy value, so writes made from
        // any Realm instance in this class show up here.
        realmResult.addChangeListener(RealmChangeListener<RealmResults<ChatMessageModel>> {
                chatAdapter.notifyDataSetChanged()
                scrollToBottom()
        })
        return@lazy realmResult
    }

    /**
     * Wraps the live results directly, so the adapter never holds its own copy of the messages.
     */
    val chatAdapter: ChatMessageAdapter by lazy {
        ChatMessageAdapter(chatMessageResult)
    }

    /**
     * May be null if the extra is missing; later queries and sends pass it through unchanged.
     */
    val sessionId by lazy {
        intent.getStringExtra(sessionIdKey)
    }

    val remoteUser: UserModel? by lazy {
        getRealm().run {
            // Skips the lookup when there is no id, so the title, report view and video call all
            // see a null user.
            if (sessionId.isNullOrEmpty())
                return@run null
            where(UserModel::class.java).equalTo("id", sessionId).findFirst()
        }
    }

    val session: SessionModel by lazy {
        getRealm().run {
            // Reuses an existing session; otherwise a new one is created in a transaction, stamped
            // with the current time and linked to remoteUser.
            var result = where(SessionModel::class.java).equalTo("id", sessionId).findFirst()
            if (result == null) {
                executeTransaction {
                    getRealm().createObject(SessionModel::class.java).apply {
                        id = sessionId
                        createTimeMillis = System.currentTimeMillis()
                        user = remoteUser
                    }.let {
                        result = it
                    }
                }
            }
            return@run result
        }
    }

    /**
     * Refers to reportView and reportView refers back to it; both are lazy, so the cycle resolves
     * only when the dialog is first shown.
     */
    val reportDialog: AppDialog by lazy {
        AppDialog.from(window).withContent(reportView)
    }

    val reportView: ReportListLayout by lazy {
        ReportListLayout(this, remoteUser?.id).apply {
            // Runs after a report is submitted, closing the dialog that hosts the list.
            reportCallback = {
                reportDialog.dismiss()
            }
        }
    }

    /**
     * Shown by onVideoCall when the other user has not written recently; confirming sends a fixed
     * text message instead of starting a call.
     */
    val confirmSendVideoCallDialog: AppDialog by lazy {
        AppDialog.from(window)
                .withContentLayout(R.layout.layout_confirm_or_cancel_vertical_dialog)
                .bindEvents(mutableMapOf(
                        R.id.cancelButton to { dialog: AppDialog ->
                            dialog.dismiss()
                        },
                        R.id.confirmButton to { dialog: AppDialog ->
                            sendText("视频一下？")
                            dialog.dismiss()
                        }))
                .bindTexts(mutableMapOf(
                        R.id.confirmButton to "发送“视频一下”？",
                        R.id.titleTextView to "近期没有会话，无法发起视频聊天"))
    }

    /**
     * The tag holds the long-pressed message, and copyMessage and deleteMessage read it back from
     * there.
     */
    val messageMenuDialog: AppDialog by lazy {
        AppDialog.from(window)
                .withContentLayout(R.layout.layout_chat_message_menu)
                .bindEvents(mutableMapOf(
                        R.id.copyTextView to { dialog: AppDialog ->
                            copyMessage(dialog)
                        },
                        R.id.deleteTextView to { dialog: AppDialog ->
                            deleteMessage(dialog)
                        }))
    }

    /**
     * Image messages get only a delete action, because there is no text to copy.
     */
    val imageMessageMenuDialog: AppDialog by lazy {
        AppDialog.from(window)
                .withContentLayout(R.layout.layout_chat_image_message_menu)
                .bindEvents(mutableMapOf(
                        R.id.deleteTextView to { dialog: AppDialog ->
                            deleteMessage(dialog)
                        }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPendingTransition(R.anim.left_in, R.anim.right_out)
        setContentView(R.layout.activity_chat)
        setupViews()
        bindListeners()
    }

    /**
     * Touching remoteUser and chatAdapter here triggers the whole lazy chain, including creating
     * the session if it does not exist yet.
     */
    fun setupViews() {
        (titleBarLayout.findViewById(R.id.titleTextView) as TextView).text = remoteUser?.nickname
        messageRecyclerView.run {
            layoutManager = LinearLayoutManager(this@ChatActivity)
            adapter = chatAdapter
        }
        scrollToBottom()

        // A null user or a null canReply is treated as replyable, so the input row is shown.
        if (remoteUser?.canReply ?: true) {
            sendLayout.visibility = View.VISIBLE
        } else {
            sendLayout.visibility = View.GONE
        }

        // INVISIBLE keeps the icon's space in the title bar for official users, while others get
        // the profile icon.
        if (remoteUser?.officialUser ?: false) {
            (titleBarLayout.findViewById(R.id.menuImageView) as ImageView).visibility = View.INVISIBLE
        } else {
            (titleBarLayout.findViewById(R.id.menuImageView) as ImageView).setImageResource(R.mipmap.profile_icon_red)
        }

        (titleBarLayout.findViewById(R.id.backImageView) as ImageView).setImageResource(R.mipmap.back_chevron)

        // Tapping the error icon on a failed message deletes it and sends its content again as a
        // new message.
        chatAdapter.holderConfig.clickListeners[R.id.errorIconImageView] = {
            if (it is ChatMessageModel) {
                resendMessage(it.id)
            }
        }
        chatAdapter.holderConfig.clickListeners[R.id.imageCoverLayout] = {
            if (it is ChatMessageModel) {
                // Opens the viewer only for messages that carry a server image id; temporary
                // local-only images have none.
                it.image?.id?.let {
                    ViewImageActivity.start(this, it)
                }
            }
        }

        // Each long-press stores the tapped item as the dialog tag before attaching, so the menu
        // actions act on that message.
        chatAdapter.holderConfig.longClickListeners[R.id.textMessageTextView] = {
            messageMenuDialog.tag = it
            messageMenuDialog.attachToParent()
        }

        chatAdapter.holderConfig.longClickListeners[R.id.imageCoverLayout] = {
            imageMessageMenuDialog.tag = it
            imageMessageMenuDialog.attachToParent()
        }

        // Row taps matter only for red-envelope acceptance messages, which open the claim screen
        // with the sender's id and price.
        chatAdapter.holderConfig.clickListener = {
            if (it is ChatMessageModel) {
                if (it.type == redEnvelopeRequestAccept) {
                    GetRedEnvelopeActivity.start(this, it.sender?.id, it.redEnvelopeRedEnvelopeRequestPrice)
                }
            }
        }
    }

    fun bindListeners() {
        (titleBarLayout.findViewById(R.id.menuLayout) as RelativeLayout).setOnClick {
            OtherUserProfileActivity
                    .start(this, remoteUser?.id, true)
        }

        (titleBarLayout.findViewById(R.id.backLayout) as RelativeLayout).setOnClick {
            finish()
        }

        messageEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty input shows the image/menu button and hides send, so only one of the two
                // is visible at a time.
                if (text.isNullOrEmpty()) {
                    sendImageButton.visibility = View.VISIBLE
                    sendButton.visibility = View.INVISIBLE
                } else {
                    sendButton.visibility = View.VISIBLE
                    sendImageButton.visibility = View.INVISIBLE
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        sendButton.setOnClick {
            // Whitespace-only input is ignored, and the field is cleared only when something is
            // actually sent.
            val text = messageEditText.text.toString().trim()
            if (text.isNotEmpty()) {
                messageEditText.text.clear()
                sendText(text)
            }
        }

        // Despite its name, this button opens the chat menu with photo, report and video call
        // actions.
        sendImageButton.setOnClick {
            hideKeyboard(messageEditText)

            ChatMenuFragment.show(this).apply {
                listener = object : ChatMenuFragment.Listener {
                    override fun onPhotoPicker() {
                        pickMedia()
                    }

                    override fun onReport() {
                        reportDialog.attachToParent()
                    }

                    override fun onVideoCall() {
                        // Nothing happens when the user is unknown or no message came from the
                        // other side.
                        remoteUser?.id?.let { userId ->
                            if (chatMessageResult.size > 0) {
                                // Walks newest first and stops at the first message whose sender
                                // is not the current user; the return exits onVideoCall.
                                for (message in chatMessageResult.sort("createTimeMillis", Sort.DESCENDING)) {
                                    message.sender?.let {
                                        if (it.me.not()) {
                                            val now = System.currentTimeMillis()
                                            // The cutoff is 300,000 ms: a last incoming message 6
                                            // minutes old (360,000 ms) shows the confirm dialog,
                                            // while one 2 minutes old starts the call request.
                                            if (now - message.createTimeMillis > 1000 * 60 * 5) {
                                                confirmSendVideoCallDialog.attachToParent()
                                            } else {
                                                VideoCallRequestActivity.start(this@ChatActivity, true, userId = userId)
                                            }
                                            return
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        messageRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // A negative dy means the list moved toward older messages, which dismisses the
                // keyboard.
                if (dy < 0) {
                    this@ChatActivity.hideKeyboard(messageEditText)
                }
            }
        })

        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object : KeyboardVisibilityListener(window, rootLayout) {
            override fun onKeyboardShown() {
                // Keeps the newest message visible after the keyboard shrinks the window.
                scrollToBottom()
            }

            override fun onKeyboardHidden() {

            }
        })
    }

    fun scrollToBottom() {
        // With an empty list this is -1, and no scroll is attempted.
        val lastPosition = chatAdapter.itemCount - 1
        if (lastPosition >= 0) {
            messageRecyclerView.scrollToPosition(lastPosition)
        }
    }

    fun sendText(text: String) {
        // The temporary message's id goes to the server as the temp key, which comes back as
        // tempKey on the result.
        val message = createTempMessage(text = text)
        networkStore.chatService
                .sendText(text, sessionId, message.id)
                .flatMap(ResultToObservable<ChatMessageResult>())
                .subscribe({
                    val remoteMessage = it.list[0]
                    // The callback opens and closes its own Realm instance rather than using the
                    // activity's.
                    Realm.getDefaultInstance().run {
                        executeTransaction {
                            // Swaps the temporary message for the server copy in a single
                            // transaction, so the list changes once; the session time is moved
                            // forward to the sent message.
                            val localMessage = it.where(ChatMessageModel::class.java).equalTo("id", remoteMessage.tempKey).findFirst()
                            localMessage?.deleteFromRealm()
                            val session = it.where(SessionModel::class.java).equalTo("id", sessionId).findFirst()
                            session!!.messages.add(remoteMessage)
                            session.createTimeMillis = remoteMessage.createTimeMillis
                        }
                        close()
                    }
                }, {
                    runOnUiThread {
                        ErrorHandler.handle(it)
                    }

                    // The temporary message stays in the list with a failure state, which shows
                    // the error icon that resendMessage handles.
                    markMessageFailed(message.id)
                })
    }

    fun sendImage(mediaPath: String) {
        val message = createTempMessage(localImagePath = mediaPath)

        val path = mediaPath.removePrefix("file://")

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        // Integer sampling for wide images: a 3000 px width gives 3000 / 1242 = 2, decoding at
        // about 1500 px; widths of 1242 or less decode at full size.
        if (options.outWidth > 1242) {
            options.inSampleSize = options.outWidth / 1242
        }

        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(path, options)
        // An unreadable file fails the temporary message immediately, without any upload.
        if (bitmap == null) {
            markMessageFailed(message.id)
            return
        }

        val dirPath = StoragePaths.ensureImageDir()?.path
        // The re-encoded copy is named with the current time in the app image directory and saved
        // as JPEG at quality 90.
        val imagePath = dirPath + File.separator + System.currentTimeMillis() + StoragePaths.jpegExtension
        val imageFile = File(imagePath)
        val outputStream = FileOutputStream(imageFile)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        outputStream.close()

        val fileRequestBody = ProgressFileRequestBody(imagePath)

        // Uploads the file first, then sends a chat message that refers to the returned image id;
        // a failure in either step reaches the error branch.
        networkStore.uploadService
                .uploadImage(fileRequestBody)
                .flatMap(ResultToObservable<UploadImageResult>())
                .flatMap { networkStore.chatService.sendImage(imageId = it.image.id, toUserId = sessionId, tempKey = message.id) }
                .flatMap(ResultToObservable<ChatMessageResult>())
                .subscribe({
                    val remoteMessage = it.list[0]
                    Realm.getDefaultInstance().run {
                        executeTransaction {
                            val localMessage = it.where(ChatMessageModel::class.java).equalTo("id", remoteMessage.tempKey).findFirst()
                            // Carries the local path over to the server copy so the image can
                            // still be found on this device after the swap.
                            remoteMessage.localImagePath = localMessage?.localImagePath
                            localMessage?.deleteFromRealm()
                            val session = it.where(SessionModel::class.java).equalTo("id", sessionId).findFirst()
                            session!!.messages.add(remoteMessage)
                            session.createTimeMillis = remoteMessage.createTimeMillis
                        }
                        close()
                    }
                }, {
                    runOnUiThread {
                        ErrorHandler.handle(it)
                    }
                    markMessageFailed(message.id)
                })
    }

    /**
     * Deletes the stored message and sends its content as a brand-new temporary message with a new
     * id; types other than text and image are left as they are.
     */
    fun resendMessage(messageKey: String?) {
        val realm = Realm.getDefaultInstance()
        val message = realm.where(ChatMessageModel::class.java).equalTo("id", messageKey).findFirst()
        if (message != null) {
            when (message.type) {
                imageType -> {
                    // The path and text are read before the delete, because a deleted Realm object
                    // can no longer be read.
                    val imagePath = message.localImagePath
                    realm.executeTransaction {
                        message.deleteFromRealm()
                    }
                    if (imagePath != null) {
                        sendImage(imagePath)
                    }
                }

                textType -> {
                    val text = message.text
                    realm.executeTransaction { message.deleteFromRealm() }
                    if (text != null) {
                        sendText(text)
                    }
                }
            }
        }
        realm.close()
    }

    /**
     * Null or empty keys are ignored, and a key with no matching message changes nothing.
     */
    fun markMessageFailed(messageKey: String?) {
        if (messageKey.isNullOrEmpty().not()) {
            Realm.getDefaultInstance().run {
                executeTransaction {
                    val message = it.where(ChatMessageModel::class.java).equalTo("id", messageKey).findFirst()
                    message?.state = failure
                }
                close()
            }
        }
    }

    fun createTempMessage(text: String? = null, localImagePath: String? = null): ChatMessageModel {
        val messageType: String;
        // Text wins when both are given; if neither is present the call throws before anything is
        // written.
        when {
            text.isNullOrEmpty().not() -> {
                messageType = textType
            }

            localImagePath.isNullOrEmpty().not() -> {
                messageType = imageType
            }

            else ->
                throw IllegalArgumentException("text message or image message must have one not null")
        }

        val createTimeMillis = System.currentTimeMillis()
        val realm = Realm.getDefaultInstance()

        // The sender is the current user, looked up by the id stored in localStore.
        val me: UserModel? = realm.where(UserModel::class.java).equalTo("id", localStore.getString(currentUserIdKey)).findFirst()
        val message = ChatMessageModel().apply {
            // The creation time doubles as the id, and it is the key the server echoes back as
            // tempKey.
            id = createTimeMillis.toString()
            this.text = text
            this.createTimeMillis = createTimeMillis
            sender = me
            type = messageType
            state = sending
            this.localImagePath = localImagePath
        }

        // Adding the object to the session list stores it in Realm; callers use only the id of the
        // returned instance.
        realm.executeTransaction { realm ->
            realm.where(SessionModel::class.java).equalTo("id", sessionId).findFirst()!!.messages.add(message)
        }
        realm.close()

        return message
    }

    /**
     * Resets the session's unread count on a background transaction and closes the Realm in both
     * the success and the error callback.
     */
    fun markRead() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync({ realm ->
            realm.where(SessionModel::class.java).equalTo("id", sessionId).findFirst()!!.unreadMessageCount = 0
        }, {
            realm.close()
        }, {
            realm.close()
        })
    }

    override fun onPause() {
        // Runs on every pause, so messages seen on this screen stop counting as unread once the
        // user leaves or backgrounds it.
        markRead()
        super.onPause()
    }

    fun pickMedia() {
        hideKeyboard(messageEditText)
        MediaPickerFragment.show(this, object : MediaPickerFragment.OnMediaSelectedListener {
            // Only the item's data path is used, and it is sent as an image message.
            override fun onMediaSelected(mediaContent: MediaItem) {
                this@ChatActivity.log { mediaContent.data }
                sendImage(mediaContent.data)
            }
        })
    }

    /**
     * Delivered on the main thread, so the web view activity can be started directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OpenWebViewEvent) {
        WebViewActivity.start(this, event.url)
    }

    fun copyMessage(menuDialog: AppDialog) {
        val message = menuDialog.tag
        if (message is ChatMessageModel) {
            // Copies the text field of the tagged message; the dialog is dismissed whether or not
            // the tag was a message.
            clipboardManager.setText(message.text)
        }

        menuDialog.dismiss()
    }

    fun deleteMessage(menuDialog: AppDialog) {
        val message = menuDialog.tag
        if (message is ChatMessageModel) {
            Realm.getDefaultInstance().run {
                executeTransaction {
                    // Looks the message up again by id inside this instance's transaction rather
                    // than deleting the tagged object directly.
                    val localMessage = it.where(ChatMessageModel::class.java).equalTo("id", message.id).findFirst()
                    localMessage.deleteFromRealm()
                }
                close()
            }
        }

        menuDialog.dismiss()
    }

    companion object {
        /**
         * Entry point for opening a chat: puts the session id into the intent and then applies the
         * slide-in animation.
         */
        fun start(context: Context, sessionId: String?) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(sessionIdKey, sessionId)
            context.startActivity(intent)
            BaseActivity.pendingTransition(context, R.anim.right_in, R.anim.left_out)
        }
    }
}
