/*
 * Groups remote configuration values into one immutable record: a connector model, red envelope
 * amount limits, preset amounts and prompt text, report types, home page display properties, a
 * feedback user id, link URLs and update flags.
 */
package com.quavarix.mianji.data.constants.result

import com.quavarix.mianji.data.constants.model.ConnectorModel
import com.quavarix.mianji.data.constants.model.HomePagePropertiesModel

/**
 * As a data class it compares by value and offers copy. The constructor does not validate, so
 * callers must keep the min and max ordered and the preset options within them.
 */
data class ConstantsResult(
    /****************** config  *****************/
    // connector
    val connector: ConnectorModel,
    //红包上下限
    val redEnvelopeMaxValue: Float,
    val redEnvelopeMinValue: Float,
    //红包选项
    val redEnvelopeOption: List<Float>,
    //红包提示
    val redEnvelopeMessageTitle: String,
    val redEnvelopeMessageButton: String,
    //举报类型
    val reportType: List<Map<String, String>>,
    //展示类型
    val homePageProperties: HomePagePropertiesModel,
    val feedbackUserId: String,
    /****************** buttons urls  *****************/
    val urlPrivacy: String,
    val urlTos: String,
    val urlVip: String,
    val urlPromotion: String,
    val urlHelp: String,
    val urlPaymentRate: String,
    val urlBd: String,
    val urlAndroidAPK: String,
    /****************** update  *****************/
    //更新内容
    val updateDetails: String,
    //是否有新版本
    val hasUpdateVersionMajor: Boolean,
    val hasUpdateVersionMinor: Boolean
)
