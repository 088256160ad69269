/*
 * Result of an acquire attempt: a success flag, or the state that blocked it.
 */
package com.dorbetix.tablet.floating

data class SwitchOperationDecision(
    val didAcquire: Boolean,
    val blockingState: SwitchOperationState? = null
)
