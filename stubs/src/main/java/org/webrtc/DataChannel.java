// Stand-in for org.webrtc.DataChannel of Google's WebRTC for Android (see stubs/ in the README).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One end of a data channel. It opens when its peer connection connects; what one end sends
 * reaches the other end's observer on the stand-in's thread, a few milliseconds later, as over a
 * link.
 */
public class DataChannel {
  /** Time that a message spends on the link before it reaches the other end. */
  private static final long LINK_LATENCY_MS = 5;

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  /** Channel settings; the stand-in's channels are always ordered and reliable. */
  public static class Init {}

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  private final String label;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  private volatile DataChannel remote;
  private final AtomicLong buffered = new AtomicLong();
  private final AtomicLong messagesSent = new AtomicLong();
  private final AtomicLong bytesSent = new AtomicLong();
  private final AtomicLong messagesReceived = new AtomicLong();
  private final AtomicLong bytesReceived = new AtomicLong();

  DataChannel(String label) {
    this.label = label;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public String label() {
    return label;
  }

  public State state() {
    return state;
  }

  /** Bytes sent but not yet delivered to the other end. */
  public long bufferedAmount() {
    return buffered.get();
  }

  public boolean send(Buffer buffer) {
    DataChannel other = remote;
    if (state != State.OPEN || other == null) {
      return false;
    }
    ByteBuffer bytes = ByteBuffer.allocate(buffer.data.remaining());
    bytes.put(buffer.data.duplicate()).flip();
    long size = bytes.remaining();
    buffered.addAndGet(size);
    messagesSent.incrementAndGet();
    bytesSent.addAndGet(size);
    PeerConnection.THREAD.schedule(() -> {
      long previous = buffered.getAndAdd(-size);
      Observer own = observer;
      if (own != null) {
        own.onBufferedAmountChange(previous);
      }
      if (other.state == State.OPEN) {
        other.messagesReceived.incrementAndGet();
        other.bytesReceived.addAndGet(size);
        Observer receiver = other.observer;
        if (receiver != null) {
          receiver.onMessage(new Buffer(bytes, buffer.binary));
        }
      }
    }, LINK_LATENCY_MS, TimeUnit.MILLISECONDS);
    return true;
  }

  /**
   * This end alone turns CLOSED, and at once. The real channel passes through CLOSING and closes
   * the remote end too, which here stays OPEN.
   */
  public void close() {
    if (state == State.CLOSED) {
      return;
    }
    state = State.CLOSED;
    PeerConnection.post(this::notifyStateChange);
  }

  void notifyStateChange() {
    Observer own = observer;
    if (own != null) {
      own.onStateChange();
    }
  }

  void open(DataChannel remote) {
    this.remote = remote;
    state = State.OPEN;
  }

  /** This end's counters, as getStats reports them. */
  Map<String, Object> counters() {
    Map<String, Object> members = new LinkedHashMap<>();
    members.put("label", label);
    members.put("state", state.name().toLowerCase());
    members.put("messagesSent", messagesSent.get());
    members.put("bytesSent", bytesSent.get());
    members.put("messagesReceived", messagesReceived.get());
    members.put("bytesReceived", bytesReceived.get());
    return members;
  }
}
