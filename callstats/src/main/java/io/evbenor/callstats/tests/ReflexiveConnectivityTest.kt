/*
 * Runs CallTest with the isReflexive candidate filter, matching "srflx" candidates, under the
 * REFLEXIVE_CONNECTIVITY_TEST ID, adding no behavior.
 */
package io.evbenor.callstats.tests

import android.app.Application
import io.evbenor.callstats.utils.DependencyProvider
import org.webrtc.PeerConnection

class ReflexiveConnectivityTest(
    config: PeerConnection.RTCConfiguration,
    context: Application,
    provider: DependencyProvider,
    done: (Any) -> Unit,
    failed: (failedReason: String) -> Unit
) : CallTest(
    config,
    context,
    provider,
    isReflexive,
    done,
    failed,
    testID = "REFLEXIVE_CONNECTIVITY_TEST"
)
