/*
 * Implements SubscriptionApi by passing each call to a Retrofit interface, SubscriptionSapi, which
 * is created once from the ServiceFactory. Each method wraps its argument in the request model its
 * endpoint expects, inside a BaseApiWrapper, and returns Retrofit's Single unchanged. Errors
 * therefore reach whoever subscribes. All three endpoints share the /sapi/subscription path and
 * differ only in the action query parameter.
 */
package app.subscription.api

import app.http.ServiceFactory
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.subscription.model.ConfirmChangePlanRequest
import com.gallavio.subscription.model.ConfirmChangePlanResponse
import com.gallavio.subscription.model.PaymentUrl
import com.gallavio.subscription.model.PaymentUrlRequest
import com.gallavio.subscription.model.Subscription
import com.gallavio.subscription.model.SubscriptionAPIWrapper
import com.gallavio.subscription.model.TransactionId
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * [SubscriptionApi] over the SAPI subscription endpoints.
 */
class SubscriptionApiImpl(serviceFactory: ServiceFactory) : SubscriptionApi {

    private val sapi = serviceFactory.createService(SubscriptionSapi::class.java)

    override fun getSubscription(): Single<SubscriptionAPIWrapper> = sapi.getSubscription()

    override fun getUserPaymentUrl(planName: String): Single<BaseApiWrapper<PaymentUrl>> {
        // The plan name is sent as Subscription.plan inside PaymentUrlRequest. For example,
        // "premium" becomes BaseApiWrapper(PaymentUrlRequest(Subscription with plan "premium")).
        val subscription = Subscription()
        subscription.plan = planName
        return sapi.getUserPaymentUrl(BaseApiWrapper(PaymentUrlRequest(subscription)))
    }

    override fun confirmChangePlan(transactionId: String): Single<BaseApiWrapper<ConfirmChangePlanResponse>> =
        sapi.confirmChangePlan(BaseApiWrapper(ConfirmChangePlanRequest(TransactionId(transactionId))))
}

/**
 * Retrofit calls behind [SubscriptionApiImpl].
 */
interface SubscriptionSapi {

    /**
     * The action parameter is part of the fixed path, so changing it changes which server
     * operation runs.
     */
    @GET("/sapi/subscription?action=get")
    fun getSubscription(): Single<SubscriptionAPIWrapper>

    @POST("/sapi/subscription?action=get-user-payment-url")
    fun getUserPaymentUrl(@Body request: BaseApiWrapper<PaymentUrlRequest>): Single<BaseApiWrapper<PaymentUrl>>

    @POST("/sapi/subscription?action=confirm-change-plan")
    fun confirmChangePlan(@Body request: BaseApiWrapper<ConfirmChangePlanRequest>): Single<BaseApiWrapper<ConfirmChangePlanResponse>>
}
