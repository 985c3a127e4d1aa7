/*
 * Models what a restore passes around. Store responses become BillingError through BillingErrors.
 * Store product details plus server-side info become PurchaseItem through ProductMapper. Each kept
 * purchase ends as a RestoredPurchase inside a PurchaseQueryResult, which carries either purchases
 * or an error.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails

internal enum class ProductType(val typeName: String) {
    InApp("inapp"),
    Subs("subs");

    /**
     * entries keeps declaration order, so InApp comes before Subs wherever all is walked in turn.
     */
    companion object { val all = entries }
}

internal enum class PurchaseStore { Google }

internal enum class ErrorType { Canceled, FeatureNotSupported, Failed }

internal data class BillingError(val type: ErrorType, val responseCode: Int, val tag: String)

internal object BillingErrors {
    fun fromResult(result: BillingResult, tag: String) = BillingError(
        when (result.responseCode) {
            // Any code but 1 and -2 becomes Failed, while the raw code stays in responseCode, so 6
            // and 8 both give Failed yet remain distinguishable.
            1 -> ErrorType.Canceled
            -2 -> ErrorType.FeatureNotSupported
            else -> ErrorType.Failed
        },
        result.responseCode,
        tag,
    )
}

internal data class DetailsInfo(val title: String)

internal data class PurchaseItem(val id: String, val info: DetailsInfo?)

internal object ProductMapper {
    /** Null for details of another product type. */
    fun map(details: ProductDetails, info: DetailsInfo?, productType: ProductType): PurchaseItem? =
        if (details.productType != productType.typeName) null else PurchaseItem(details.productId, info)
}

internal data class PurchaseRecord(
    val store: PurchaseStore,
    val item: String,
    val id: String?,
    val invoiceId: String?,
    val receipt: String,
    val signature: String,
    val purchaseToken: String,
)

internal data class RestoredPurchase(val record: PurchaseRecord, val item: PurchaseItem)

internal data class PurchaseQueryResult(val purchases: List<RestoredPurchase>, val error: BillingError? = null) {
    constructor(error: BillingError) : this(emptyList(), error)
}

internal sealed interface VerifyResult

internal object PurchaseVerified : VerifyResult

internal object PurchaseFailed : VerifyResult

/** No public key to check the signature with: neither verified nor failed. */
internal object PurchaseUnverified : VerifyResult
