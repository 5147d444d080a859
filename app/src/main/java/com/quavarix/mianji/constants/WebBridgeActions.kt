/*
 * Names for the app's web bridge: the app name, the message event, and the address-book, share and
 * open-url actions, plus the links to the terms and privacy documents.
 */
@file:JvmName("WebBridgeActions")

package com.quavarix.mianji.constants

var appName = "mianji"
    private set
var messageEvent = "message"
    private set
var addressBookAction = "addressBook"
    private set
var shareAction = "share"
    private set
var openUrlAction = "openUrl"
    private set

var termsOfServiceUrl = "http://www.app.example/doc/tos"
    private set
var privacyPolicyUrl = "http://www.app.example/doc/privacy"
    private set
