package app.subscription.api

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.subscription.model.ConfirmChangePlanResponse
import com.gallavio.subscription.model.PaymentUrl
import com.gallavio.subscription.model.SubscriptionAPIWrapper
import io.reactivex.Single

/**
 * The user's subscription on SAPI: the current subscription, the payment page for a plan change
 * and the outcome of a paid plan change.
 */
interface SubscriptionApi {

    fun getSubscription(): Single<SubscriptionAPIWrapper>

    fun getUserPaymentUrl(planName: String): Single<BaseApiWrapper<PaymentUrl>>

    fun confirmChangePlan(transactionId: String): Single<BaseApiWrapper<ConfirmChangePlanResponse>>
}
