/*
 * Builds each part of the billing module once, around one store client and one purchase server,
 * and hands them out through accessors. Parts built with this reach the other parts and the shared
 * scope through the component. The scope's SupervisorJob keeps one failing background job from
 * cancelling the others.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The module's start: creates each part once and hands it out. [publicKey]: the app's base64 public key. */
internal class BillingComponent(client: BillingClient, server: PurchaseServer, val publicKey: String?) {
    /**
     * Must stay above scope, because initializers run in order and scope reads this while the
     * object is still being built.
     */
    val coroutineContexts = CoroutineContextsImpl()
    private val productQuery = ProductQuery(client)
    private val acknowledger = PurchaseAcknowledger(this, client)
    private val syncer = PurchaseSyncer(this, server)
    private val services = PurchaseServices(this)
    private val repository = PurchaseRepository()
    private val scope = CoroutineScope(SupervisorJob() + coroutineContexts.backgroundDispatcher.value)

    fun logger() = "SayKitBilling"
    fun logSink() = logger()
    fun billingClientProvider() = productQuery
    fun acknowledgerProvider() = acknowledger
    fun purchaseApi() = syncer
    fun purchaseStateProvider() = services
    fun purchaseRepositoryProvider() = repository
    fun coroutineScope() = scope
}

internal class CoroutineContextsImpl {
    val mainDispatcher = lazy { Dispatchers.Main.immediate }
    val backgroundDispatcher = lazy { Dispatchers.IO }
}
