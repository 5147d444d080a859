/*
 * Key names for locally stored values such as the ticket, current user id, GUID, launch count and
 * update-check state; the private setters let only this file change them.
 */
@file:JvmName("LocalStoreKeys")

package com.quavarix.mianji.constants

var ticketKey = "TICKET"
    private set
var currentUserIdKey = "CURRENT_USER_ID"
    private set
var localStoreConstantsKey = "LOCAL_STORE_CONSTANTS"
    private set
/**
 * Unlike its neighbours, this is a host name rather than a storage key.
 */
var domain = "app.example"
    private set

//guid
var guidKey = "LOCAL_STORE_GUID"
    private set

//unused function flag
var unusedFunctionFlagKey = "LOCAL_STORE_UNUSE_FUNCTION_FLAG"
    private set
//app launch count
var appLaunchCountKey = "LOCAL_STORE_APP_LAUNCH_COUNT"
    private set

//apk下载键值
var downloadIdKey = "LOCAL_STORE_DOWN_LOAD_ID"
    private set
//最新版本键值
var newVersionNameKey = "LOCAL_STORE_NEW_VERSION_NAME"
    private set

//最后一次检查更新的时间
var lastCheckUpdateTimeKey = "LOCAL_STORE_LAST_CHECK_UPDATE_TIME"
    private set
