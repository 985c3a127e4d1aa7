/*
 * Tests the billing module under Robolectric against an in-memory store client and purchase
 * server. Each test fills the store's purchases and the server's records, builds a fresh component
 * with open, and runs a restore or another job. It then checks the result along with what the
 * store and server recorded.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.os.Looper
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    private val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
    private val store = BillingClient()
    private val server = PurchaseServer()
    private var component = BillingComponent(store, server, null)

    private fun sign(json: String) = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(json.toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    /** premium: new, coins: acknowledged, gems: pending. */
    private fun open(publicKey: String? = Base64.getEncoder().encodeToString(keys.public.encoded), signature: String? = null) {
        // Each purchase has token tok-id, order id GPA.id and JSON {id}, signed with the test key
        // unless open was given a signature for all of them.
        fun purchase(id: String, state: Int, acknowledged: Boolean) =
            Purchase(listOf(id), "tok-$id", state, acknowledged, "GPA.$id", "{$id}", signature ?: sign("{$id}"))
        store.purchases["inapp"] = mutableListOf(purchase("premium", 1, false), purchase("coins", 1, true), purchase("gems", 2, false))
        for (id in listOf("premium", "coins", "gems")) {
            store.products += ProductDetails(id, "inapp")
            server.products += DbProductInfo(id, id.uppercase())
        }
        component = BillingComponent(store, server, publicKey)
    }

    private fun restore() = runBlocking {
        // Calls the state machine directly with the blocking coroutine's continuation. It then
        // joins every job in the component's scope, so any background work started during the
        // restore is done before the asserts.
        suspendCoroutineUninterceptedOrReturn<PurchaseQueryResult> { BillingManager(component).resume(it) }
            .also { component.coroutineScope().coroutineContext.job.children.toList().joinAll() }
    }

    @Test
    fun restoreAcknowledgesAndReturnsTheNewPurchaseAndSyncsPendingOnes() {
        open()
        // Pending on the server are tok-gems, still pending in the store; tok-coins, purchased and
        // acknowledged; and x, which the store doesn't hold.
        server.pending += listOf(PendingPurchase("tok-gems", "t1"), PendingPurchase("tok-coins", "t2"), PendingPurchase("x", "t3"))
        val record = PurchaseRecord(PurchaseStore.Google, "premium", "GPA.premium", null, "{premium}", sign("{premium}"), "tok-premium")
        val item = PurchaseItem("premium", DetailsInfo("PREMIUM"))
        // Only premium, purchased but not yet acknowledged, comes back, with the title PREMIUM
        // from the server and its order id as id.
        assertEquals(PurchaseQueryResult(listOf(RestoredPurchase(record, item))), restore())
        assertTrue(store.purchases.getValue("inapp")[0].isAcknowledged)
        // The test expects x, matched by no store purchase, to be canceled with its server token
        // t3. Gems is expected to be neither canceled nor synced, while coins and x go out in one
        // sync call.
        assertEquals(listOf(Triple(PurchaseStore.Google, "t3", "x")), component.purchaseRepositoryProvider().canceled)
        assertEquals(listOf(listOf("tok-coins", "x")), server.synced)
    }

    @Test
    fun errorsStopTheRestoreButAnUnsupportedTypeIsSkipped() {
        open()
        // Response 1 maps to Canceled, and the restore returns only that error.
        store.responseCodes["inapp"] = 1
        assertEquals(ErrorType.Canceled, restore().error?.type)
        store.responseCodes.clear()
        // -2 maps to FeatureNotSupported, which handleError turns into null, so the subs query is
        // skipped and premium still comes back.
        store.responseCodes["subs"] = -2
        assertEquals(listOf("premium"), restore().purchases.map { it.item.id })
        // 6 is neither 1 nor -2, so it becomes Failed, which stops the restore.
        store.responseCodes["subs"] = 6
        assertEquals(ErrorType.Failed, restore().error?.type)
        open()
        server.reachable = false
        assertThrows(IOException::class.java) { restore() }
    }

    @Test
    fun badSignatureIsDroppedAndStrictSettingsDropUnverified() {
        // Every purchase carries the signature of another string, so verification fails and all
        // are dropped.
        open(signature = sign("forged"))
        assertTrue(restore().purchases.isEmpty())
        open(publicKey = null)
        assertEquals(1, restore().purchases.size)
        val location = Environment.settingsLocation
        try {
            // missing.json makes prepare throw before prepared changes, so the strict settings
            // staged by the first pass are expected to stay in force.
            for (settings in listOf("strict-settings.json", "missing.json")) {
                Environment.settingsLocation = settings
                runBlocking { RetryLambda()() }
                open(publicKey = null)
                assertTrue(restore().purchases.isEmpty())
            }
        } finally {
            // Rereads the usual file so later tests don't run under strict settings.
            Environment.settingsLocation = location
            runBlocking { RetryLambda()() }
        }
    }

    @Test
    fun pendingSyncSkipsAnEmptySyncAndLogsAFailingServer() = runBlocking {
        server.pending += PendingPurchase("A", "tA")
        // A is pending and nothing is purchased, and the test expects no sync call at all.
        component.purchaseStateProvider().syncPurchaseStates(listOf("A"), emptyList())
        assertTrue(server.synced.isEmpty())
        server.reachable = false
        // The unreachable server's IOException is expected to be logged with its throwable, not
        // thrown out of syncPurchaseStates.
        component.purchaseStateProvider().syncPurchaseStates(emptyList(), emptyList())
        assertTrue(ShadowLog.getLogs().any { it.throwable is IOException })
    }

    @Test
    fun overlayShowsAndHidesOnTheMainThread() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        fun fromBackground(activity: Activity?) {
            // from a background thread: Android throws when a window's view is touched off the main thread
            val call = CoroutineScope(Dispatchers.IO).async { MainDispatchLambda(DispatcherHolder(component))(true, activity, view) }
            // Robolectric's default main looper runs posted work only when idled, so this loop
            // lets the main-thread part run, and await then rethrows any failure.
            while (!call.isCompleted) shadowOf(Looper.getMainLooper()).idle()
            runBlocking { call.await() }
        }
        fromBackground(activity)
        assertSame(activity.window.decorView, view.rootView)
        fromBackground(null)
        assertNull(view.parent)
    }

    @Test
    fun emitReturnsOnceTheSuspendedDownstreamTookTheValue() = runBlocking {
        val received = mutableListOf<Any?>()
        // yield makes every emit suspend inside the collector, and a null value fails checkNotNull
        // with the message boom.
        val emitter = FlowEmitter { yield(); received += checkNotNull(it) { "boom" } }
        suspend fun emit(value: Any?) = suspendCoroutineUninterceptedOrReturn<Any?> { emitter.emit(value, it) }
        for (value in 1..3) {
            emit(value)
            assertEquals(value, received.last())
        }
        assertEquals("boom", runCatching { emit(null) }.exceptionOrNull()?.message)
    }

    @Test
    fun storePlatformsRoundTripUnderTheirJsonNames() {
        // The JSON names expected for StorePlatform's entries, in declaration order, which Gson
        // must both write and read.
        val json = "[\"AppStore\",\"SayPay\",\"Amazon\"]"
        assertEquals(json, Gson().toJson(StorePlatform.entries))
        assertEquals(StorePlatform.entries, Gson().fromJson(json, Array<StorePlatform>::class.java).toList())
    }
}
