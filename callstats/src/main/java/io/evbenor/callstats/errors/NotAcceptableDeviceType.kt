package io.evbenor.callstats.errors

/**
 * Raised for a media device type that an event does not accept.
 */
object NotAcceptableDeviceType : Exception("Device type not acceptable for this event")
