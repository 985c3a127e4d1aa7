/*
 * Wraps the store client and the purchase server for the rest of the module. It translates product
 * types to the store's type names and store responses to BillingError, and keeps an in-memory list
 * of canceled purchases. The wrappers add no retries, so failures surface as the client or server
 * gives them.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient

internal class ProductQuery(private val client: BillingClient) {
    fun queryPurchases(productType: ProductType) = client.queryPurchases(productType.typeName)

    fun queryProductDetails(productIds: List<String>, productType: ProductType) =
        client.queryProductDetails(productIds, productType.typeName)
}

internal class PurchaseAcknowledger(val component: BillingComponent, private val client: BillingClient) {
    /** Null when the store acknowledged the purchase, else the error. */
    fun acknowledge(purchaseToken: String): BillingError? {
        val result = client.acknowledgePurchase(purchaseToken)
        // Only code 0 counts as acknowledged. Any other code, such as 8 for a token the store
        // doesn't hold, goes through BillingErrors and, being neither 1 nor -2, becomes Failed.
        return if (result.responseCode == 0) null else BillingErrors.fromResult(result, "acknowledge")
    }
}

internal class PurchaseSyncer(val component: BillingComponent, private val server: PurchaseServer) {
    fun syncProducts(productIds: List<String>) = server.products(productIds)

    fun fetchPending() = server.pending()

    fun sync(ids: List<String>) = server.sync(ids)
}

internal class PurchaseRepository {
    /** The canceled purchases as (store, purchaseToken, purchaseId). */
    val canceled = mutableListOf<Triple<PurchaseStore, String, String>>()

    fun cancel(store: PurchaseStore, purchaseToken: String, purchaseId: String) {
        canceled += Triple(store, purchaseToken, purchaseId)
    }
}
