/*
 * Reads the app's install referrer once, asynchronously: the constructor starts a connection with
 * this object as listener, and the setup callback stores the referrer string and then ends the
 * connection. Until that callback arrives, or when it reports any code other than OK, referrer
 * stays empty.
 */
package unnamed

import android.content.Context
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener

class InstallReferrerHelper(context: Context): InstallReferrerStateListener {
    /**
     * Callers reading this right after construction see the empty default, because the setup
     * result arrives later through the callback.
     */
    var referrer: String = ""
        private set

    private val referrerClient = InstallReferrerClient.newBuilder(context).build()
    private val LOG_TAG = "InstallReferrerHelper"
    /**
     * Initializers run in declaration order, so referrerClient already exists here; moving this
     * block above it would use an uninitialized client.
     */
    init { referrerClient.startConnection(this) }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerResponse.OK -> {
                try {
                    val details = referrerClient.getInstallReferrer()
                    referrer = details.getInstallReferrer()
                    Log.i(LOG_TAG, "onInstallReferrerSetupFinished OK" +
                            "\n\tinstallReferrer=" + referrer +
                            "\n\tinstallBeginTimestampSeconds=" + details.getInstallBeginTimestampSeconds() +
                            "\n\treferrerClickTimestampSeconds=" + details.getReferrerClickTimestampSeconds())
                }
                catch (e: Exception) {
                    Log.e(LOG_TAG, "onInstallReferrerSetupFinished Exception caught:", e)
                    // This fixed marker tells a failed read apart from the empty not-yet-read
                    // default.
                    referrer = "bad-referrer"
                }
            }
            // The listed error codes are only logged, and unlisted codes match no branch; either
            // way referrer stays empty.
            InstallReferrerResponse.DEVELOPER_ERROR ->
                Log.i(LOG_TAG, "onInstallReferrerSetupFinished DEVELOPER_ERROR")
            InstallReferrerResponse.SERVICE_DISCONNECTED ->
                Log.i(LOG_TAG, "onInstallReferrerSetupFinished SERVICE_DISCONNECTED")
            InstallReferrerResponse.SERVICE_UNAVAILABLE ->
                Log.i(LOG_TAG, "onInstallReferrerSetupFinished SERVICE_UNAVAILABLE")
            InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
                Log.i(LOG_TAG, "onInstallReferrerSetupFinished FEATURE_NOT_SUPPORTED")
        }
        // The referrer is read once, so the service is not kept bound.
        referrerClient.endConnection()
    }

    /**
     * A disconnect is only logged; nothing reconnects, so referrer keeps its current value.
     */
    override fun onInstallReferrerServiceDisconnected() {
        Log.i(LOG_TAG, "onInstallReferrerServiceDisconnected")
    }
}
