package io.evbenor.callstats.models

/**
 * PRODUCTION posts to the production collector; any other value to the non-production one.
 */
enum class Environment(val str: String) {
    /**
     * str holds each constant's lowercase wire name, separate from the Kotlin name.
     */
    PRODUCTION("production"),
    STAGING("staging")
}
