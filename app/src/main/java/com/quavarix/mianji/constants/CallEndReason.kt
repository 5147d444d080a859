/*
 * Tags for why a call ended, read from Java as CallEndReason getters.
 */
@file:JvmName("CallEndReason")

package com.quavarix.mianji.constants

var timeout = "timeout"
    private set
var hangup = "hangup"
    private set
var remoteUserSkip = "remoteUserSkip"
    private set
var localUserSkip = "localUserSkip"
    private set
