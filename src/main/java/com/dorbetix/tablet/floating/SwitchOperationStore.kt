/*
 * Storage contract for at most one switch state: read, overwrite or wipe.
 */
package com.dorbetix.tablet.floating

interface SwitchOperationStore {
    fun read(): SwitchOperationState?
    fun write(state: SwitchOperationState)
    fun clear()
}
