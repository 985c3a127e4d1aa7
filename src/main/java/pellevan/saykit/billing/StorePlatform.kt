/*
 * Store kinds that Gson reads and writes by their SerializedName strings, not by constant names.
 */
package pellevan.saykit.billing

import com.google.gson.annotations.SerializedName

internal enum class StorePlatform {
    /**
     * JSON "AppStore" maps to Platform.
     */
    @SerializedName("AppStore")
    Platform,

    @SerializedName("SayPay")
    SayPay,

    @SerializedName("Amazon")
    Amazon,
}
