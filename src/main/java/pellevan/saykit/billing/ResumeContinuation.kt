@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.billing

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the suspended locals of BillingManager.resume between suspensions; label records where
 * that method continues.
 */
internal class ResumeContinuation(
    val owner: BillingManager,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var spilledInt3: Int = 0
    var spilledInt4: Int = 0
    var spilledInt1: Int = 0
    var spilled3: Any? = null
    var spilled1: Any? = null
    var result: Any? = null
    var spilled2: Any? = null
    var spilled4: Any? = null
    var spilledInt0: Int = 0
    var spilled5: Any? = null
    var spilled6: Any? = null
    var spilledInt2: Int = 0
    var spilled0: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(value: Result<Any?>): Any? {
        // the owner's state machine reads the raw (unboxed) result value
        this.result = value.value
        // sign bit marks the continuation as resumed for the owner's state machine
        label = label or Int.MIN_VALUE
        // Re-enters owner.resume with this object, so the owner continues from label instead of
        // starting over.
        return owner.resume(this)
    }
}
