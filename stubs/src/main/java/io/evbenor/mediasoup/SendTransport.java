// Stand-in for the maker's mediasoup client SendTransport (see stubs/ in the README).
package io.evbenor.mediasoup;

/** The transport that carries the producers' media. */
public class SendTransport extends Transport {
  public SendTransport(String id, String stats) {
    super(id, stats);
  }
}
