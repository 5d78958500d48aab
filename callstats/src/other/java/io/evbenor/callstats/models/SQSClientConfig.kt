/*
 * Client settings for SQS: a region, AWS credentials and a nullable queue name.
 */
package io.evbenor.callstats.models

data class SQSClientConfig(
   val region: String,
   val credentials: AWSCredentials,
   val queue: String?
)
