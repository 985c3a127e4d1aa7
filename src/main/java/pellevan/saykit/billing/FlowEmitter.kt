@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.billing

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

/** Hands each value to [downstream]: emit is a state machine that [FlowEmitContinuation] re-enters. */
internal class FlowEmitter(private val downstream: FlowCollector<Any?>) {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        val state = if (continuation is FlowEmitContinuation && continuation.resumeFlags and Int.MIN_VALUE != 0) {
            continuation.resumeFlags -= Int.MIN_VALUE
            continuation
        } else {
            FlowEmitContinuation(this, continuation)
        }
        if (state.resumeFlags == 0) {
            state.resumeFlags = 1
            return suspend { downstream.emit(value) }.startCoroutineUninterceptedOrReturn(state)
        }
        val result = state.value
        if (result is Result.Failure) throw result.exception
        return Unit
    }
}
