/*
 * Pairs an IPv4 and an IPv6 endpoint, each a host and port.
 */
package com.quavarix.mianji.data.constants.model

data class ConnectorModel(val ipv4: IpModel, val ipv6: IpModel)
