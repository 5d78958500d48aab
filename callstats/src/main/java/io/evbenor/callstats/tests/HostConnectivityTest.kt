/*
 * Runs CallTest with the isHost candidate filter and the HOST_CONNECTIVITY_TEST ID, adding no
 * members or behavior of its own.
 */
package io.evbenor.callstats.tests

import android.app.Application
import io.evbenor.callstats.utils.DependencyProvider
import org.webrtc.PeerConnection

class HostConnectivityTest(
    config: PeerConnection.RTCConfiguration,
    context: Application,
    provider: DependencyProvider,
    done: (Any) -> Unit,
    failed: (failedReason: String) -> Unit
) : CallTest(
    config,
    context,
    provider,
    isHost,
    done,
    failed,
    testID = "HOST_CONNECTIVITY_TEST"
)
