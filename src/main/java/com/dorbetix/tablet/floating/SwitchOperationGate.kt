/*
 * Acts as a time-limited, single-holder lock on app switching, backed by a store. All methods
 * synchronize on the gate. Expired state is cleared lazily whenever it is read.
 */
package com.dorbetix.tablet.floating

import android.content.Context

class SwitchOperationGate(
    private val store: SwitchOperationStore,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS
) {
    @Synchronized
    fun tryAcquire(
        appPath: String,
        appName: String,
        message: String,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): SwitchOperationDecision {
        // With a 30000 ms timeout, acquiring at now=1000 stores an expiry of 31000. A second
        // attempt at 20000 is refused with that state. At 31000 the strict comparison in isActive
        // fails, the state is cleared and the attempt succeeds.
        val active = current(nowEpochMillis)
        if (active != null) return SwitchOperationDecision(false, active)

        store.write(
            SwitchOperationState(
                appPath = appPath,
                appName = appName,
                message = message,
                expiresAtEpochMillis = nowEpochMillis + timeoutMillis
            )
        )
        return SwitchOperationDecision(true)
    }

    @Synchronized
    fun update(state: SwitchOperationState) {
        // An already expired state is treated as a release instead of being stored.
        if (state.isActive(System.currentTimeMillis())) {
            store.write(state)
        } else {
            store.clear()
        }
    }

    @Synchronized
    fun clear() {
        store.clear()
    }

    @Synchronized
    fun current(nowEpochMillis: Long = System.currentTimeMillis()): SwitchOperationState? {
        val state = store.read() ?: return null
        if (state.isActive(nowEpochMillis)) return state
        store.clear()
        return null
    }

    companion object {
        private const val DEFAULT_TIMEOUT_MILLIS = 30_000L

        @Volatile
        private var sharedInstance: SwitchOperationGate? = null

        fun shared(context: Context): SwitchOperationGate {
            // Double-checked locking over the volatile field. The application context is used so
            // that no Activity is retained.
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: SwitchOperationGate(
                    SharedPreferencesSwitchOperationStore(context.applicationContext)
                ).also { sharedInstance = it }
            }
        }
    }
}
