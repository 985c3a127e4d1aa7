/*
 * Writes the module's log lines through android.util.Log at info, debug and error level.
 */
package pellevan.saykit.billing

internal object Log {
    /**
     * A null message drops the colon: "GoogleBilling resume" against "GoogleBilling resume: text".
     */
    fun write(logger: String, tag: String, source: String, message: String?) =
        android.util.Log.i(logger, "$tag $source" + message?.let { ": $it" }.orEmpty())

    fun d(sink: String, tag: String, method: String, message: String) = android.util.Log.d(sink, "$tag.$method: $message")

    fun e(sink: String, tag: String, method: String, throwable: Throwable) = android.util.Log.e(sink, "$tag.$method", throwable)
}
