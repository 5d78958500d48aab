// Stand-in for org.webrtc.PeerConnection of Google's WebRTC for Android (see stubs/ in the README).
// The real library's native code loads only on a device; this one connects two peer connections of
// one process, as far as the candidates that each side hands the other allow.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection. Setting the local description gathers candidates from the configuration: a
 * host one always, a srflx one for each stun: or turn: server, a relay one for each turn: server
 * with a username and password, each with its own address and port. Two connections connect once
 * both have both descriptions and each has added at least one of the other's candidates: the
 * offerer's data channels open and the answerer is handed their other ends.
 */
public class PeerConnection {
  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;
      private String username = "";
      private String password = "";

      private Builder(String url) {
        this.url = url;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.singletonList(url), username, password);
      }
    }

    @Override
    public String toString() {
      return urls + " [" + username + ":" + password + "]";
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  /** The stand-in's own thread: every callback runs on it, as the real library uses its own. */
  static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "webrtc-stand-in");
    thread.setDaemon(true);
    return thread;
  });

  private static final Object LOCK = new Object();
  private static final Map<String, PeerConnection> SESSIONS = new ConcurrentHashMap<>();
  private static final Map<String, PeerConnection> ENDPOINTS = new ConcurrentHashMap<>();
  private static final AtomicInteger NEXT_SESSION = new AtomicInteger(1);
  private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);

  private final RTCConfiguration config;
  private final Observer observer;
  private final String sessionId = String.valueOf(NEXT_SESSION.getAndIncrement());
  private final List<String> endpoints = new ArrayList<>();
  private final Set<PeerConnection> heardFrom = new HashSet<>();
  private final List<DataChannel> channels = new ArrayList<>();
  private SessionDescription local;
  private SessionDescription remote;
  private PeerConnection peer;
  private boolean connected;
  private boolean closed;

  PeerConnection(RTCConfiguration config, Observer observer) {
    this.config = config;
    this.observer = observer;
    SESSIONS.put(sessionId, this);
  }

  static void post(Runnable task) {
    THREAD.execute(task);
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel = new DataChannel(label);
    synchronized (LOCK) {
      channels.add(channel);
    }
    return channel;
  }

  /**
   * constraints is ignored in this stub, and the offer is the same data-channel description every
   * time; the real library builds the offer from the constraints and the connection's tracks.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp());
    post(() -> sdpObserver.onCreateSuccess(offer));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    synchronized (LOCK) {
      if (remote == null || remote.type != SessionDescription.Type.OFFER) {
        post(() -> sdpObserver.onCreateFailure("no remote offer to answer"));
        return;
      }
    }
    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp());
    post(() -> sdpObserver.onCreateSuccess(answer));
  }

  /**
   * This stub never calls onSignalingChange, while the real library reports each signaling state
   * change as descriptions are set.
   */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    synchronized (LOCK) {
      if (closed || !sessionId.equals(sessionOf(description))) {
        post(() -> sdpObserver.onSetFailure("not this connection's description"));
        return;
      }
      local = description;
      post(sdpObserver::onSetSuccess);
      gather();
      connectIfReady();
    }
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    synchronized (LOCK) {
      PeerConnection other = SESSIONS.get(sessionOf(description));
      if (closed || other == null || other == this) {
        post(() -> sdpObserver.onSetFailure("no peer connection made this description"));
        return;
      }
      remote = description;
      peer = other;
      post(sdpObserver::onSetSuccess);
      connectIfReady();
    }
  }

  /** Takes a candidate of the other side, found by the address and port in its line. */
  public boolean addIceCandidate(IceCandidate candidate) {
    // Unlike the real library, this stub accepts a candidate before any remote description is set,
    // and it refuses one whose address and port no connection in this process gathered.
    String[] tokens = candidate.sdp.substring(candidate.sdp.indexOf(':') + 1).split(" ");
    if (tokens.length < 8) {
      return false;
    }
    synchronized (LOCK) {
      PeerConnection owner = ENDPOINTS.get(tokens[4] + " " + tokens[5]);
      if (closed || owner == null) {
        return false;
      }
      heardFrom.add(owner);
      connectIfReady();
      return true;
    }
  }

  /**
   * Only data-channel entries are reported here; a real report also holds transport,
   * candidate-pair and candidate entries.
   */
  public void getStats(RTCStatsCollectorCallback callback) {
    long timestampUs = System.currentTimeMillis() * 1000;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    synchronized (LOCK) {
      for (int i = 0; i < channels.size(); i++) {
        String id = "D" + sessionId + "-" + i;
        stats.put(id, new RTCStats(timestampUs, "data-channel", id, channels.get(i).counters()));
      }
    }
    RTCStatsReport report = new RTCStatsReport(timestampUs, stats);
    post(() -> callback.onStatsDelivered(report));
  }

  public void close() {
    synchronized (LOCK) {
      if (closed) {
        return;
      }
      closed = true;
      channels.forEach(DataChannel::close);
      endpoints.forEach(ENDPOINTS::remove);
      SESSIONS.remove(sessionId);
    }
  }

  private String sdp() {
    return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n";
  }

  private static String sessionOf(SessionDescription description) {
    for (String line : description.description.split("\r\n")) {
      if (line.startsWith("o=")) {
        return line.split(" ")[1];
      }
    }
    return "";
  }

  private void gather() {
    List<String> types = new ArrayList<>();
    types.add("host");
    for (IceServer server : config.iceServers) {
      for (String url : server.urls) {
        boolean turn = url.startsWith("turn:") || url.startsWith("turns:");
        if (turn || url.startsWith("stun:") || url.startsWith("stuns:")) {
          types.add("srflx");
        }
        if (turn && !server.username.isEmpty() && !server.password.isEmpty()) {
          types.add("relay");
        }
      }
    }
    for (String type : types) {
      int port = NEXT_PORT.getAndIncrement();
      String endpoint = "127.0.0.1 " + port;
      endpoints.add(endpoint);
      ENDPOINTS.put(endpoint, this);
      String line = "candidate:" + endpoints.size() + " 1 udp " + priority(type) + " " + endpoint
          + " typ " + type + " generation 0";
      IceCandidate candidate = new IceCandidate("0", 0, line);
      post(() -> observer.onIceCandidate(candidate));
    }
    post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
  }

  private static long priority(String type) {
    switch (type) {
      case "host": return 2122260223L;
      case "srflx": return 1686052607L;
      default: return 41885439L;
    }
  }

  private void connectIfReady() {
    PeerConnection other = peer;
    if (connected || other == null || other.peer != this || local == null || remote == null
        || other.local == null || other.remote == null || other.closed
        || !heardFrom.contains(other) || !other.heardFrom.contains(this)) {
      return;
    }
    connected = true;
    other.connected = true;
    PeerConnection offerer = local.type == SessionDescription.Type.OFFER ? this : other;
    PeerConnection answerer = offerer == this ? other : this;
    // Only CONNECTED is posted; the real library reports CHECKING before it.
    post(() -> offerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    post(() -> answerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    for (DataChannel channel : offerer.channels) {
      DataChannel otherEnd = new DataChannel(channel.label());
      answerer.channels.add(otherEnd);
      otherEnd.open(channel);
      channel.open(otherEnd);
      post(() -> answerer.observer.onDataChannel(otherEnd));
      post(channel::notifyStateChange);
    }
  }
}
