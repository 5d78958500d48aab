// Stand-in for the maker's mediasoup client Consumer (see stubs/ in the README): it holds what the
// app that creates it gives, as the real one reports what its media engine measures.
package io.evbenor.mediasoup;

/** A consumer: its id, its producer's id, its app data and its WebRTC stats, as JSON strings. */
public class Consumer {
  private final String id;
  private final String producerId;
  private final String appData;
  private volatile String stats;

  public Consumer(String id, String producerId, String appData, String stats) {
    this.id = id;
    this.producerId = producerId;
    this.appData = appData;
    this.stats = stats;
  }

  public String getId() {
    return id;
  }

  public String getProducerId() {
    return producerId;
  }

  public String getAppData() {
    return appData;
  }

  public String getStats() {
    return stats;
  }

  public void setStats(String stats) {
    this.stats = stats;
  }
}
