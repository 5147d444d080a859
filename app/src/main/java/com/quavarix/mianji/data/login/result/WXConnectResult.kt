/*
 * Holds the ticket, openid, access token and user that the Weixin connect call returns.
 */
package com.quavarix.mianji.data.login.result

import com.quavarix.mianji.data.user.model.UserModel

data class WXConnectResult(val ticket: String, val openid: String, val accessToken: String, val user: UserModel)
