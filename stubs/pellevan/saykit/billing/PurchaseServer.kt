// Stand-in for the module's purchase server, which can't be had here: it answers from its memory.
package pellevan.saykit.billing

import java.io.IOException
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

internal data class PendingPurchase(val id: String, val token: String)

internal class PurchaseServer {
    val products = mutableListOf<DbProductInfo>()
    val pending = mutableListOf<PendingPurchase>()
    val synced = mutableListOf<List<String>>()
    /** While false, every call fails as an unreachable server does. */
    var reachable = true

    fun products(ids: List<String>): List<DbProductInfo> = answer { products.filter { it.productId() in ids } }

    fun pending(): List<PendingPurchase> = answer { pending.toList() }

    fun sync(ids: List<String>) {
        answer { synced.add(ids) }
    }

    private fun <T> answer(block: () -> T): T = if (reachable) block() else throw IOException("purchase server unreachable")
}
