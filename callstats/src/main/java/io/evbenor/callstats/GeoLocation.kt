package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * Serializable wrapper for coordinates; coords has no default and may be null.
 */
@Serializable
data class GeoLocation(
  val coords: Coords?
)
