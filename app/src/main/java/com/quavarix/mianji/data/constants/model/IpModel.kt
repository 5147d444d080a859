/*
 * Holds one network endpoint as a host string and an integer port.
 */
package com.quavarix.mianji.data.constants.model

data class IpModel(val host: String, val port: Int)
