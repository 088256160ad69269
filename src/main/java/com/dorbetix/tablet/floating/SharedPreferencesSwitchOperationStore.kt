/*
 * Persists a single switch-operation state in a private SharedPreferences file, one key per field.
 * Writing overwrites the previous state, and clearing wipes the file.
 */
package com.dorbetix.tablet.floating

import android.content.Context
import android.content.SharedPreferences

internal class SharedPreferencesSwitchOperationStore(
    context: Context
) : SwitchOperationStore {
    private val preferences: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override fun read(): SwitchOperationState? {
        // A missing app path means nothing is stored. Other missing keys fall back to empty
        // strings and expiry 0, which makes the state inactive.
        val appPath = preferences.getString(KEY_APP_PATH, null) ?: return null
        return SwitchOperationState(
            appPath = appPath,
            appName = preferences.getString(KEY_APP_NAME, "") ?: "",
            message = preferences.getString(KEY_MESSAGE, "") ?: "",
            expiresAtEpochMillis = preferences.getLong(KEY_EXPIRES_AT, 0L)
        )
    }

    override fun write(state: SwitchOperationState) {
        // apply updates memory at once and writes to disk asynchronously.
        preferences.edit()
            .putString(KEY_APP_PATH, state.appPath)
            .putString(KEY_APP_NAME, state.appName)
            .putString(KEY_MESSAGE, state.message)
            .putLong(KEY_EXPIRES_AT, state.expiresAtEpochMillis)
            .apply()
    }

    override fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        private const val FILE_NAME = "vca_switch_operation_gate"
        private const val KEY_APP_PATH = "app_path"
        private const val KEY_APP_NAME = "app_name"
        private const val KEY_MESSAGE = "message"
        private const val KEY_EXPIRES_AT = "expires_at_epoch_millis"
    }
}
