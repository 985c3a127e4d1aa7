// Stand-in for the Google Play Billing library, not served here: an in-memory store, unpaid while empty.
package com.android.billingclient.api

class BillingResult(val responseCode: Int)

data class Purchase(
    val products: List<String>, val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean,
    val orderId: String?, val originalJson: String, val signature: String,
)

class ProductDetails(val productId: String, val productType: String)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

/**
 * Answers every call at once and needs no connection. This differs from the Play Billing library,
 * whose client comes from newBuilder, must connect first and reports an acknowledgement through a
 * listener.
 */
class BillingClient {
    /** The store's purchases by product type ("inapp", "subs"). */
    val purchases = mutableMapOf<String, MutableList<Purchase>>()
    val products = mutableListOf<ProductDetails>()
    /** The response code that the queries of a product type answer with: 0 (OK) when unset. */
    val responseCodes = mutableMapOf<String, Int>()

    private fun result(productType: String) = BillingResult(responseCodes[productType] ?: 0)

    fun queryPurchases(productType: String) = result(productType).let {
        PurchasesResult(it, if (it.responseCode == 0) purchases[productType].orEmpty().toList() else emptyList())
    }

    fun queryProductDetails(productIds: List<String>, productType: String) = result(productType).let {
        ProductDetailsResult(it, if (it.responseCode != 0) null else products.filter { p -> p.productType == productType && p.productId in productIds })
    }

    fun acknowledgePurchase(purchaseToken: String): BillingResult {
        val list = purchases.values.find { list -> list.any { it.purchaseToken == purchaseToken } }
            ?: return BillingResult(8) // item not owned
        list.replaceAll { if (it.purchaseToken == purchaseToken) it.copy(isAcknowledged = true) else it }
        return BillingResult(0)
    }
}
