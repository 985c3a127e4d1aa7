/*
 * Server-side product row; toDetailsInfo carries only the title over and leaves productId behind.
 */
package pellevan.saykit.feature.purchase.data.db.model

import pellevan.saykit.billing.DetailsInfo

internal data class DbProductInfo(private val productId: String, private val title: String) {
    fun productId() = productId

    fun toDetailsInfo() = DetailsInfo(title)
}
