/*
 * Serializable geographic position; either coordinate may be null.
 */
package io.evbenor.callstats

import kotlinx.serialization.Serializable

@Serializable data class Coords(val latitude: Double?, val longitude: Double?)
