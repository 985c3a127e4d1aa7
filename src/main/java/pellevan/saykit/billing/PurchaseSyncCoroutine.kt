/*
 * Restores Google Play purchases by walking every product type, acknowledging purchased items that
 * are not yet acknowledged, and turning them into restorable records. For each type it queries
 * purchases and sorts their tokens by state. It acknowledges pending acknowledgements on a
 * background dispatcher, then queries store details and syncs product info for the purchases whose
 * acknowledge call returned null. Each product ID is matched to a purchase and mapped item, and
 * the verification result decides whether it is kept. Token states are synced in a background
 * coroutine after the loop, and the collected purchases are returned.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

internal class PurchaseSyncCoroutine(
    private val billing: BillingManager,
    private val sourceTag: String,
    private val operation: String,
) {
    /**
     * Product types are processed one after another, and an error result can end the whole run
     * early, discarding purchases gathered for earlier types.
     */
    suspend fun run(): PurchaseQueryResult {
        Log.write(billing.component.logger(), TAG, sourceTag, null)
        val purchases = ArrayList<RestoredPurchase>()
        val purchasedTokens = ArrayList<String>()
        val pendingTokens = ArrayList<String>()

        for (productType in ProductType.all) {
            val (queryResult, purchaseList) = billing.component.billingClientProvider()
                .queryPurchases(productType)
            val queryTag = "$sourceTag, query purchases ${productType.typeName}"
            // Any non-zero response code counts as a failure for this product type.
            if (queryResult.responseCode != 0) {
                val error = BillingErrors.fromResult(queryResult, queryTag)
                // A non-canceled error goes to handleError, and a non-null reply from it becomes
                // the run's result. On a null reply the loop carries on with whatever purchase
                // list was returned.
                if (error.type != ErrorType.Canceled) {
                    billing.handleError(error, sourceTag, operation)
                        ?.let { return it }
                } else {
                    Log.write(
                        billing.component.logger(),
                        TAG,
                        sourceTag,
                        "error=$error operation=$operation"
                    )
                    return PurchaseQueryResult(error)
                }
            }

            for (purchase in purchaseList) {
                // State 1 goes into purchasedTokens and state 2 into pendingTokens. Any other
                // state is left out of the later state sync.
                when (purchase.purchaseState) {
                    1 -> purchasedTokens.add(purchase.purchaseToken)
                    2 -> pendingTokens.add(purchase.purchaseToken)
                }
            }
            // Only purchases in state 1 that are not yet acknowledged continue. Already
            // acknowledged purchases never reach the details query or verification here.
            val unacknowledged = purchaseList.filter {
                !it.isAcknowledged && it.purchaseState == 1
            }
            val unacknowledgedResults = ArrayList<Purchase>()
            for (purchase in unacknowledged) {
                val acknowledger = billing.component.acknowledgerProvider()
                val acknowledgeResult = withContext(
                    acknowledger.component.coroutineContexts
                        .backgroundDispatcher.value
                ) {
                    acknowledger.acknowledge(purchase.purchaseToken)
                }
                // Only purchases whose acknowledge call returned null move on to product lookup.
                if (acknowledgeResult == null) {
                    unacknowledgedResults.add(purchase)
                }
            }
            // Purchases with products [a] and [b, c] give [a, b, c]. Duplicate IDs are kept.
            val productIdList = unacknowledgedResults
                .flatMap { it.products }
            // With no product IDs, the details query and product sync are skipped for this type.
            if (productIdList.isEmpty()) {
                continue
            }

            val (productQueryResult, productDetailsList) = billing.component.billingClientProvider()
                .queryProductDetails(productIdList, productType)
            val productQueryTag = "$sourceTag, query products ${productType.typeName}"
            // The branches are the reverse of the purchase query above, but the behaviour is the
            // same: canceled returns at once, and other errors go through handleError.
            if (productQueryResult.responseCode != 0) {
                val error = BillingErrors.fromResult(productQueryResult, productQueryTag)
                if (error.type == ErrorType.Canceled) {
                    Log.write(
                        billing.component.logger(),
                        TAG,
                        sourceTag,
                        "error=$error operation=$operation"
                    )
                    return PurchaseQueryResult(error)
                }
                billing.handleError(error, sourceTag, operation)
                    ?.let { return it }
            }

            val syncer = billing.component.purchaseApi()
            val syncedProducts = withContext(
                syncer.component.coroutineContexts
                    .backgroundDispatcher.value
            ) {
                syncer.syncProducts(productIdList)
            }
            // The sequence is lazy, so matching happens while the loop below runs. Each ID is
            // matched against the full purchaseList, not only the acknowledged subset.
            val pairs = productIdList.asSequence().mapNotNull { productId ->
                matchPurchase(
                    purchases = purchaseList,
                    infos = syncedProducts,
                    details = productDetailsList,
                    productType = productType,
                    productId = productId
                )
            }

            for ((item, purchase) in pairs) {
                // Every matched pair is reported before verification, including pairs that are
                // rejected afterwards.
                billing.onPurchaseFound(item, purchase)
                val verifyResult = billing.verifyPurchase(purchase, item)
                // Strict mode accepts only a verified result, otherwise anything but a failure
                val shouldAccept =
                    if (FlagUtils.isEnabled(Environment.current.runtime.strict_verification_enabled)) {
                        verifyResult is PurchaseVerified
                    } else {
                        verifyResult != PurchaseFailed
                    }
                if (!shouldAccept) {
                    continue
                }

                // The receipt holds the purchase's original JSON. The order ID comes from the
                // store, and no invoice ID is set.
                purchases.add(
                    RestoredPurchase(
                        PurchaseRecord(
                            store = PurchaseStore.Google,
                            item = item.id,
                            id = purchase.orderId,
                            invoiceId = null,
                            receipt = purchase.originalJson,
                            signature = purchase.signature,
                            purchaseToken = purchase.purchaseToken,
                        ),
                        item,
                    )
                )
            }
        }
        val services = billing.component.purchaseStateProvider()
        // This sync is launched in the provider's scope and is not awaited, so run can return
        // before it finishes. It covers tokens from all product types, including rejected ones.
        services.component.coroutineScope().launch {
            services.syncPurchaseStates(pendingTokens, purchasedTokens)
        }
        return PurchaseQueryResult(purchases)
    }

    private companion object {
        const val TAG = "GoogleBilling"

        /**
         * Returns null when no purchase contains the ID, when no store details match, or when the
         * mapper yields nothing. Missing synced info is allowed and is passed to the mapper as
         * null.
         */
        fun matchPurchase(
            purchases: List<Purchase>,
            infos: List<DbProductInfo>,
            details: List<ProductDetails>?,
            productType: ProductType,
            productId: String,
        ): Pair<PurchaseItem, Purchase>? {
            val purchase = purchases.firstOrNull { productId in it.products } ?: return null
            val info = infos.firstOrNull { it.productId() == productId }
            val productInfo = info?.toDetailsInfo()
            // A null details list also makes the match fail.
            val productDetails = details?.firstOrNull { it.productId == productId } ?: return null
            val mappedItem = ProductMapper.map(
                details = productDetails,
                info = productInfo,
                productType = productType
            ) ?: return null
            return mappedItem to purchase
        }
    }
}
