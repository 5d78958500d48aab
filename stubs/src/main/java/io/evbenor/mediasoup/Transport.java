// Stand-in for the maker's mediasoup client Transport (see stubs/ in the README): it holds what the
// app that creates it gives, as the real one reports what its media engine measures.
package io.evbenor.mediasoup;

/** A transport: its id and its WebRTC stats list as a JSON string. */
public abstract class Transport {
  private final String id;
  private volatile String stats;

  protected Transport(String id, String stats) {
    this.id = id;
    this.stats = stats;
  }

  public String getId() {
    return id;
  }

  public String getStats() {
    return stats;
  }

  public void setStats(String stats) {
    this.stats = stats;
  }
}
