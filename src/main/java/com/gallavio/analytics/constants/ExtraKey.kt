/*
 * Names the extra fields attached to events, each carrying an Int from ResourceIds in resId.
 * UPLOAD_MODE and MODE share ResourceIds.mode, and PROMOTION shares ResourceIds.promotion with
 * Event.PROMOTION, so each such pair gives the same Int.
 */
package com.gallavio.analytics.constants

import app.analytics.ResourceIds

enum class ExtraKey(val resId: Int) {
    ITEM(ResourceIds.item),
    CODE(ResourceIds.code),
    MODE(ResourceIds.mode),
    TYPE(ResourceIds.type),
    NAME(ResourceIds.name),
    TEXT(ResourceIds.text),
    CLOUD(ResourceIds.cloud),
    PHASE(ResourceIds.phase),
    ACTION(ResourceIds.action),
    ORIGIN(ResourceIds.origin),
    STATUS(ResourceIds.status),
    UPLOAD_MODE(ResourceIds.mode),
    HIGHLIGHTS(ResourceIds.highlights),
    FACE_DETECTED_HINT_DISPLAYED(ResourceIds.faceDetectedHintDisplayed),
    PROMOTION(ResourceIds.promotion),
    NETWORK(ResourceIds.network),
    SLIDE(ResourceIds.slide),

    PLAN_NAME(ResourceIds.planName),
    PLAN_PAYMENT_TYPE(ResourceIds.planPaymentType),
    PLAN_CURRENCY(ResourceIds.planCurrency),
    PLAN_PRICE(ResourceIds.planPrice)
}
