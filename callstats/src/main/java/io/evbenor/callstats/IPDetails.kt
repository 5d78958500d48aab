/*
 * Holds details about an IP address in a kotlinx-serializable data class.
 */
package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input lacking any key still decodes.
 */
@Serializable
data class IPDetails(
  val ip: String? = null,
  val city: String? = null,
  val region: String? = null,
  val country: String? = null,
  val location: GeoLocation? = null,
  val org: String? = null,
  val portal: String? = null,
  val timezone: String? = null,
)
