package io.evbenor.callstats

import io.evbenor.callstats.events.TransportStatistics

/**
 * One transport's processed stats. A null producer or consumer list means the report held streams
 * that the stream maps do not know yet.
 */
data class ProcessedStatsReport(
    val transportReport: TransportStatistics?,
    var producerReport: List<ProducerStatistics>?,
    var consumerReport: List<ConsumerStatistics>?
)
