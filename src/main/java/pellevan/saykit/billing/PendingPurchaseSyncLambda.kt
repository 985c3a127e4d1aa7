/*
 * Under the shared mutex, fetches pending purchases from the purchase API, drops any already in
 * purchases, and syncs the rest in one call. Errors are logged rather than thrown.
 */
package pellevan.saykit.billing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal class PendingPurchaseSyncLambda(
    val services: PurchaseServices,
    val purchases: List<String>,
    val canceledIds: List<String>,
) {
  private val logSink get() = services.manager.logSink()
  private val mutex get() = services.mutex

  suspend operator fun invoke(): Unit = mutex.withLock {
    val methodTag = "syncPurchases"
    try {
        Log.d(logSink, "PendingPurchaseTracker", methodTag, "syncing")
        val api = services.manager.purchaseApi()
        val pending = api.fetchPending()
        val idsToSync = pending.mapNotNull { pendingPurchase ->
            val id = pendingPurchase.id
            // For example, with pending ids a and b and purchases holding a, only b continues.
            if (purchases.contains(id)) return@mapNotNull null
            // a pending purchase whose id is not in canceledIds is reported to the repository before it is synced
            if (id !in canceledIds) {
                Log.d(logSink, "PendingPurchaseTracker", methodTag, "canceled pending purchase found")
                services.manager.purchaseRepositoryProvider().cancel(
                    store = PurchaseStore.Google,
                    purchaseToken = pendingPurchase.token,
                    purchaseId = id,
                )
            }
            id
        }
        // Ids passed to the repository's cancel call are still synced, and an empty list skips the
        // sync call.
        if (idsToSync.isNotEmpty()) api.sync(idsToSync)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stays cancellable, because the broad catch
        // below would otherwise swallow it.
        throw e
    } catch (e: Throwable) {
        Log.e(logSink, "PendingPurchaseTracker", methodTag, throwable = e)
    }
  }
}
