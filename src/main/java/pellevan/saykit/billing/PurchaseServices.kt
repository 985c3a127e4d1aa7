/*
 * Runs each pending-purchase sync as a new PendingPurchaseSyncLambda, with the component and one
 * shared mutex at hand.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.sync.Mutex

internal class PurchaseServices(val component: BillingComponent) {
    val manager get() = component
    val mutex = Mutex()

    suspend fun syncPurchaseStates(pending: List<String>, purchased: List<String>) =
        PendingPurchaseSyncLambda(this, pending, purchased)()
}
