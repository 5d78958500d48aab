/*
 * Builds one Logger from the debug flag and shares it with every observer given this provider.
 */
package io.evbenor.callstats.utils

class DependencyProvider(
    private val debug: Boolean
) {
    val logger = Logger(debug)
}
