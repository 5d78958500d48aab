package io.evbenor.callstats.models

import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken keeps the generic Map<String, Any> type of a consumer's app data for Gson.
 */
class AppDataType : TypeToken<Map<String, Any>>()
