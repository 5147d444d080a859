/*
 * Settings for WeChat login and sharing: the app id, OAuth scope and tag, and the two share
 * channel names.
 */
@file:JvmName("WechatConfig")

package com.quavarix.mianji.constants

var appId = "YOUR_WECHAT_APP_ID"
    private set
var scope = "snsapi_userinfo"
    private set
var oauthTag = "wechat_sdk_oauth"
    private set
var timelineChannel = "wechatTimeLine"
    private set
var appMessageChannel = "wechatAppMessage"
    private set
