/*
 * Holds one default-configured Gson instance; the field is var, so it can be replaced.
 */
package io.evbenor.callstats.utils

import com.google.gson.Gson

class JsonHandler {
    var gson = Gson()
}
