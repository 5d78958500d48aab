/*
 * Holds a single boolean for the connectivity outcome of a test.
 */
package io.evbenor.callstats.models

data class TestResult(
    val connectivity: Boolean
)
