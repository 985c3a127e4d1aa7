/*
 * Passes each value to a downstream collector through a hand-written suspending state machine, so
 * emit finishes only once the collector has taken the value, even if the collector suspends. A
 * returning FlowEmitContinuation, marked by label's sign bit, is reused. Label 1 then rethrows the
 * collector's failure or returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.billing

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

/** Hands each value to [downstream]: emit is a state machine that [FlowEmitContinuation] re-enters. */
internal class FlowEmitter(private val downstream: FlowCollector<Any?>) {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        val state = if (continuation is FlowEmitContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else {
            FlowEmitContinuation(this, continuation)
        }
        if (state.label == 0) {
            state.label = 1
            return suspend { downstream.emit(value) }.startCoroutineUninterceptedOrReturn(state)
        }
        val result = state.result
        if (result is Result.Failure) throw result.exception
        return Unit
    }
}
