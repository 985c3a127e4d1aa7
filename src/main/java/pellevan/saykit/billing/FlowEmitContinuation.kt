@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.billing

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Keeps FlowEmitter.emit's suspended locals between suspensions; label tracks the point to
 * continue from.
 */
internal class FlowEmitContinuation(
    val owner: FlowEmitter,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var spilled0: Any? = null
    var spilled1: Any? = null
    var spilled2: Any? = null
    var spilled3: Any? = null

    public override fun invokeSuspend(value: Result<Any?>): Any? {
        // the owner's state machine reads the raw (unboxed) result value
        this.result = value.value
        // sign bit marks the continuation as resumed for the owner's state machine
        label = label or Int.MIN_VALUE
        // Re-enters emit with null as the first argument; emit continues from the state held here.
        return owner.emit(null, this)
    }
}
