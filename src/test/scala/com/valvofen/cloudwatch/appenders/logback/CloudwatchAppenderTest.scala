/*
 * Runs logging tests against the in-memory CloudWatch Logs stub, which starts on a free port once
 * the companion object loads. System properties point the AWS client at it. The test logs,
 * rebuilds the logger context, logs again, and expects both messages in one stream.
 */
package com.valvofen.cloudwatch.appenders.logback

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.util.ContextInitializer
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory
import stubs.CloudwatchLogsStub

object CloudwatchAppenderTest {
  private val server = CloudwatchLogsStub.start(0)
  System.setProperty("cloudwatch.endpoint", s"http://127.0.0.1:${server.getAddress.getPort}")
  System.setProperty("aws.accessKeyId", "local")
  System.setProperty("aws.secretKey", "local")
  val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]

  /**
   * Map apply throws NoSuchElementException until the appender has created this group and stream
   * in the stub.
   */
  def messages = CloudwatchLogsStub.groups("example-group")("example-stream").messages
}

class CloudwatchAppenderTest {
  import CloudwatchAppenderTest._

  @Test def restartReusesGroupAndStreamWithExpectedToken(): Unit = {
    val logger = context.getLogger("restart")
    logger.info("before restart")
    // After the rebuild, the stub still holds the group, the stream and its last token, so the
    // second message arrives only if the new appender handles all three.
    context.reset()
    new ContextInitializer(context).autoConfig()
    logger.info("after restart")
    assertTrue(messages.mkString.matches("(?s).*before restart.*after restart.*"))
  }
}
