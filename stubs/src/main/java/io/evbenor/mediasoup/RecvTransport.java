// Stand-in for the maker's mediasoup client RecvTransport (see stubs/ in the README).
package io.evbenor.mediasoup;

/** The transport that carries the consumers' media. */
public class RecvTransport extends Transport {
  public RecvTransport(String id, String stats) {
    super(id, stats);
  }
}
