@file:JvmName("ExtraKeys")

package com.quavarix.mianji.constants

val takePhotoRequestCode = 0
/**
 * Keys put into one Bundle must differ, because putting the same key again replaces the earlier
 * value.
 */
var imageIdKey = "IMAGE_ID_BUNDLE_KEY"
    private set
var userIdKey = "USER_ID_BUNDLE_KEY"
    private set
var moneyKey = "MONEY_BUNDLE_KEY"
    private set

/**
 * This is private, so it is not visible outside this file and the Java ExtraKeys class has no
 * getter for it.
 */
private val imagePathKey = "IMAGE_PATH_KEY"
//uid key
private val uidBundleKey = "UID_BUNDLE_KEY"

//message id
private val messageIdKey = "MESSAGE_ID_BUNDLE_KEY"

//resend message id
private val resendMessageIdKey = "RESEND_MESSAGE_ID_BUNDLE_KEY"
/** time in call BundleKey */
var videoCallTimeKey = "VIDEO_CALL_TIME_BUNDLE_KEY"
    private set
/** 显示红包金额  */
var redEnvelopeAmountKey = "RED_ENVELOPE_AMOUNT_BUNDLE_KEY"
    private set
/** 显示红包信息  */
var redEnvelopeShowMessageKey = "RED_ENVELOPE_SHOW_MESSAGE_BUNDLE_KEY"
    private set
/** 显示发红包  */
private val showSendRedEnvelopeKey = "SHOW_SEND_RED_ENVELOPE"
/** 显示发红包key  */
private val showSendRedEnvelopeBundleKey = "SHOW_SEND_RED_ENVELOPE_BUNDLE_KEY"
/** guide page position key  */
var guidePagePositionKey = "GUIDE_PAGE_POSITION_BUNDLE_KEY"
    private set
/** session id key  */
var sessionIdKey = "SESSION_ID_BUNDLE_KEY"
    private set
/** is send call request key  */
var isSendCallRequestKey = "IS_SEND_CALL_REQUEST_BUNDLE_KEY"
    private set
/** webview url key  */
var webUrlKey = "WEB_URL_BUNDLE_KEY"
    private set

private val unitValue = 1

/** start from match?  */
var startFromMatchKey = "START_FROM_MATCH_BUNDLE_KEY"
    private set

/** start from chat view?  */
var startFromChatViewKey = "START_FROM_CHAT_VIEW_BUNDLE_KEY"
    private set
