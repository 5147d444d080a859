package com.quavarix.mianji

/**
 * The names the code uses for the generated R.id and R.styleable values.
 */
object ResourceIds {

    object ViewIds {
        const val acceptButton = R.id.acceptButton
        const val avatarImageView = R.id.avatarImageView
        const val backButton = R.id.backButton
        const val backImageView = R.id.backImageView
        const val backLayout = R.id.backLayout
        const val backToMainButton = R.id.backToMainButton
        const val backToMatchButton = R.id.backToMatchButton
        const val blackUserButton = R.id.blackUserButton
        const val buttonContainerLayout = R.id.buttonContainerLayout
        const val changeCountTextView = R.id.changeCountTextView
        const val closeImageView = R.id.closeImageView
        const val containerLayout = R.id.containerLayout
        const val coverImageView = R.id.coverImageView
        const val coverLayout = R.id.coverLayout
        const val customRedEnvelopeButton = R.id.customRedEnvelopeButton
        const val directoryNameView = R.id.directoryNameView
        const val directoryRecyclerView = R.id.directoryRecyclerView
        const val directoryTriangleImageView = R.id.directoryTriangleImageView
        const val envelopeCardLayout = R.id.envelopeCardLayout
        const val errorIconImageView = R.id.errorIconImageView
        const val hangUpImageView = R.id.hangUpImageView
        const val homePageImageView = R.id.homePageImageView
        const val iconImageView = R.id.iconImageView
        const val imageMessageImageView = R.id.imageMessageImageView
        const val imageView = R.id.imageView
        const val infoTextView = R.id.infoTextView
        const val lastSessionTimerLayout = R.id.lastSessionTimerLayout
        const val lastSessionTimerTextView = R.id.lastSessionTimerTextView
        const val loadingLayout = R.id.loadingLayout
        const val localUserAvatarImageView = R.id.localUserAvatarImageView
        const val matchButton = R.id.matchButton
        const val mediaDirectoryLayout = R.id.mediaDirectoryLayout
        const val mediaPickerRecyclerView = R.id.mediaPickerRecyclerView
        const val menuContainerLayout = R.id.menuContainerLayout
        const val messageEditText = R.id.messageEditText
        const val messageLayout = R.id.messageLayout
        const val messageStateProgressBar = R.id.messageStateProgressBar
        const val messageTextView = R.id.messageTextView
        const val moneyTextView = R.id.moneyTextView
        const val muteImageView = R.id.muteImageView
        const val previewImageView = R.id.previewImageView
        const val profileHeaderLayout = R.id.profileHeaderLayout
        const val progressLayout = R.id.progressLayout
        const val purchaseButton = R.id.purchaseButton
        const val purchaseHelpTextView = R.id.purchaseHelpTextView
        const val purchaseRecyclerView = R.id.purchaseRecyclerView
        const val redEnvelopeCountTextView = R.id.redEnvelopeCountTextView
        const val rejectButton = R.id.rejectButton
        const val remoteUserAvatarImageView = R.id.remoteUserAvatarImageView
        const val reportButton = R.id.reportButton
        const val reportImageView = R.id.reportImageView
        const val requestMessageTextView = R.id.requestMessageTextView
        const val rootLayout = R.id.rootLayout
        const val sendFriendRequestButton = R.id.sendFriendRequestButton
        const val sessionRecyclerView = R.id.sessionRecyclerView
        const val sessionTimerTextView = R.id.sessionTimerTextView
        const val startChatButton = R.id.startChatButton
        const val switchCameraImageView = R.id.switchCameraImageView
        const val tempImageMessageImageView = R.id.tempImageMessageImageView
        const val textMessageTextView = R.id.textMessageTextView
        const val timeStampTextView = R.id.timeStampTextView
        const val titleBarLayout = R.id.titleBarLayout
        const val titleTextView = R.id.titleTextView
        const val unreadCountTextView = R.id.unreadCountTextView
        const val userCountTextView = R.id.userCountTextView
        const val userInfoTextView = R.id.userInfoTextView
        const val userLocalView = R.id.userLocalView
        const val userNameTextView = R.id.userNameTextView
        const val userRemoteView = R.id.userRemoteView
        const val webView = R.id.webView
    }

    object StyleableAttributes {
        val AppTabView = R.styleable.AppTabView
        val SmoothCornersImageView = R.styleable.SmoothCornersImageView
    }
}

typealias ViewIds = ResourceIds.ViewIds
