/*
 * Checks the JSON the CLOUDWATCH appender sends, using the shared context and stub from
 * CloudwatchAppenderTest. Each check parses the newest stored message and reads one field by JSON
 * Pointer. It covers event fields, nested causes, caller data, plain-object arguments, and a put
 * that the stub rejects for a stale sequence token.
 */
package com.valvofen.cloudwatch.appenders.logback

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.LoggingEvent
import com.amazonaws.services.logs.model.InvalidSequenceTokenException
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert._
import org.junit.Test
import org.slf4j.{MDC, MarkerFactory}
import stubs.CloudwatchLogsStub

class CloudwatchJsonDataAppenderTest {
  import CloudwatchAppenderTest._

  private val logger = context.getLogger("json")
  /**
   * For an absent path, at returns a missing node rather than null, and the callerData check
   * relies on this.
   */
  private def last(pointer: String) = new ObjectMapper().readTree(messages.last).at(pointer)

  @Test def eventArrivesAsJsonObject(): Unit = {
    MDC.put("user", "ann")
    logger.info(MarkerFactory.getMarker("AUDIT"), "hello {}", "world")
    MDC.remove("user")
    for ((pointer, value) <- Seq("/formattedMessage" -> "hello world", "/message" -> "hello {}",
        "/argumentArray/0" -> "world", "/level/levelStr" -> "INFO", "/loggerName" -> "json",
        "/mdcPropertyMap/user" -> "ann"))
      assertEquals(value, last(pointer).asText)
    assertTrue(last("/markers").isArray && last("/timeStamp").isNumber && last("/callerData").isMissingNode)
  }

  @Test def documentRules(): Unit = {
    logger.error("failed", new RuntimeException("outer", new IllegalStateException("inner")))
    assertEquals("inner", last("/throwableProxy/cause/message").asText)
    // A cause with no cause of its own must serialize as an empty object, not null.
    assertEquals("{}", last("/throwableProxy/cause/cause").toString)

    // The event is built by hand so that caller data can be set, then passed straight to the
    // appender.
    val event = new LoggingEvent("", logger, Level.INFO, "with caller", null, null)
    event.setCallerData(Array(new StackTraceElement("Caller", "call", null, 1)))
    context.getLogger("ROOT").getAppender("CLOUDWATCH").doAppend(event)
    assertEquals("Caller", last("/callerData/0/className").asText)

    logger.info("empty {}", new Object)
    assertEquals("{}", last("/argumentArray/0").toString)
  }

  @Test def staleTokenSendIsReportedThenRefreshed(): Unit = {
    // Overwriting the stored token makes the next put fail. The failure must show up in logback's
    // status list, and the following message must still arrive.
    CloudwatchLogsStub.groups("example-group")("example-stream").token = "stale"
    logger.info("lost")
    val statuses = context.getStatusManager.getCopyOfStatusList.stream
    assertTrue(statuses.anyMatch(_.getThrowable.isInstanceOf[InvalidSequenceTokenException]))
    logger.info("kept")
    assertEquals("kept", last("/message").asText)
  }
}
