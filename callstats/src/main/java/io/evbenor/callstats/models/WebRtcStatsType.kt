/*
 * Gson type token that keeps the full generic type, a list of string-keyed maps, available at
 * runtime for decoding.
 */
package io.evbenor.callstats.models

import com.google.gson.reflect.TypeToken

class WebRtcStatsType : TypeToken<List<Map<String, Any>>>()
