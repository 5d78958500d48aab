package io.evbenor.callstats.events

import kotlinx.serialization.Serializable

/**
 * Filled in by sendCallJoinBeginEvent; every field is var and starts empty.
 */
@Serializable
data class DeviceInfo(
    var mobile: Boolean? = null,
    var osName: String? = null,
    var osVersionName: String? = null,
    var userAgent: String? = null,
    var cpus: Int? = null,
    var memory: Long? = null
)
