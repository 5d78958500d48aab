/*
 * Runs CallTest with the isRelay candidate filter and the RELAY_CONNECTIVITY_TEST ID, adding no
 * members or behavior of its own.
 */
package io.evbenor.callstats.tests

import android.app.Application
import io.evbenor.callstats.utils.DependencyProvider
import org.webrtc.PeerConnection

class RelayConnectivityTest(
    config: PeerConnection.RTCConfiguration,
    context: Application,
    provider: DependencyProvider,
    done: (Any) -> Unit,
    failed: (failedReason: String) -> Unit
) : CallTest(
    config,
    context,
    provider,
    isRelay,
    done,
    failed,
    testID = "RELAY_CONNECTIVITY_TEST"
)
