/*
 * Restores and checks purchases. resume drives the restore as a hand-written suspending state
 * machine, verifyPurchase checks a purchase's store signature, and handleError sorts store errors.
 * The suppressed warnings give access to Result.Failure and ContinuationImpl, which the Kotlin
 * standard library keeps internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.billing

import com.android.billingclient.api.Purchase
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BillingManager(val component: BillingComponent) {
    /** Null (go on) for a feature that the device does not support, else the error as the result. */
    fun handleError(error: BillingError, sourceTag: String, operation: String): PurchaseQueryResult? {
        Log.write(component.logger(), TAG, sourceTag, "error=$error operation=$operation")
        return if (error.type == ErrorType.FeatureNotSupported) null else PurchaseQueryResult(error)
    }

    fun onPurchaseFound(item: PurchaseItem, purchase: Purchase) {
        Log.write(component.logger(), TAG, "purchase found", "${item.id} ${purchase.orderId}")
    }

    /** Checks the signature over originalJson with the app's public key. */
    fun verifyPurchase(purchase: Purchase, item: PurchaseItem): VerifyResult {
        val key = component.publicKey ?: return PurchaseUnverified
        // With no key the result is PurchaseUnverified. A key or signature that the basic Base64
        // decoder rejects, or a key that is not X.509 RSA, throws into the catch and gives
        // PurchaseFailed.
        val valid = try {
            Signature.getInstance("SHA1withRSA").run {
                initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key))))
                update(purchase.originalJson.toByteArray())
                verify(Base64.getDecoder().decode(purchase.signature))
            }
        } catch (e: Exception) {
            false
        }
        return if (valid) PurchaseVerified else PurchaseFailed
    }

    /** Restores the purchases: a state machine that [ResumeContinuation] re-enters when the restore resumes. */
    fun resume(continuation: Continuation<*>): Any? {
        // A ResumeContinuation with label's sign bit set is the restore coming back, so the bit is
        // cleared and the same object is reused. Any other continuation is the caller's and gets
        // wrapped.
        val state = if (continuation is ResumeContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else {
            ResumeContinuation(this, continuation as ContinuationImpl)
        }
        if (state.label == 0) {
            state.label = 1
            val restore = PurchaseSyncCoroutine(this, "resume", "restore")
            // Returns the result if the restore finishes at once, else the suspended marker. When
            // the restore resumes later, label 1 leads to the result below, and a failure is
            // rethrown.
            return suspend { restore.run() }.startCoroutineUninterceptedOrReturn(state)
        }
        val result = state.result
        if (result is Result.Failure) throw result.exception
        return result
    }
}

private const val TAG = "GoogleBilling"
