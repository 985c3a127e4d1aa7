/*
 * prepare stages settings read from a class-path JSON resource, and proceed makes them current. A
 * missing resource throws before prepared changes, which leaves an earlier read staged. An empty
 * one parses to null, and proceed then keeps current.
 */
package pellevan.saykit.billing

import com.google.gson.Gson
import java.io.FileNotFoundException

internal class RuntimeSettings(val strict_verification_enabled: Boolean? = null)

internal class Settings(val runtime: RuntimeSettings = RuntimeSettings())

/** The module's settings: [prepare] reads them, [proceed] makes what it read current. */
internal object Environment {
    /** The class-path resource that [prepare] reads. */
    var settingsLocation = "saykit-billing-settings.json"
    var current = Settings()
        private set
    private var prepared: Settings? = null

    fun prepare() {
        val stream = javaClass.getResourceAsStream("/$settingsLocation") ?: throw FileNotFoundException(settingsLocation)
        prepared = stream.reader().use { Gson().fromJson(it, Settings::class.java) }
    }

    fun proceed() {
        current = prepared ?: current
    }
}

internal object FlagUtils {
    /**
     * Null counts as off, such as a flag absent from the JSON.
     */
    fun isEnabled(flag: Boolean?) = flag == true
}
