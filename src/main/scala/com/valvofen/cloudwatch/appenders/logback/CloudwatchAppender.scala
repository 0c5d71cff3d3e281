/*
 * Logback appender base that sends each message as a single event to a CloudWatch Logs stream
 * through an asynchronous AWS client. start creates the log group and stream and tolerates either
 * already existing. It then primes the sequence token by sending a probe message, and only after
 * that calls super.start. sendEvent attaches the stored token to each request and saves the token
 * that comes back, so every send depends on the previous one.
 */
package com.valvofen.cloudwatch.appenders.logback

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.{ Layout, AppenderBase }
import com.amazonaws.services.logs.AWSLogsAsyncClient
import com.amazonaws.services.logs.model._
import scala.collection.JavaConverters._
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import scala.beans.BeanProperty

trait CloudwatchAppender extends AppenderBase[ILoggingEvent] {
  protected val awsClient = new AWSLogsAsyncClient()

  @BeanProperty var layout: Layout[ILoggingEvent] = _
  @BeanProperty var logGroupName: String = _
  @BeanProperty var logStreamName: String = _

  /**
   * Token that the next PutLogEvents request must carry; null until start primes it, then replaced
   * after each accepted or token-rejected send.
   */
  private val lastSequenceToken = new AtomicReference[String](null)

  override def start(): Unit = {
    val createLogGroupRequest = new CreateLogGroupRequest(logGroupName)
    try {
      awsClient.createLogGroup(createLogGroupRequest)
    } catch {
      case rae: ResourceAlreadyExistsException => addInfo(s"Log group '$logGroupName' already exists")
    }

    val createLogStreamRequest = new CreateLogStreamRequest(logGroupName, logStreamName)
    try {
      awsClient.createLogStream(createLogStreamRequest)
    } catch {
      case rae: ResourceAlreadyExistsException => addInfo(s"Log stream '$logStreamName' in group '$logGroupName' already exists")
    }

    // If the probe is rejected, the exception supplies the expected token; if it is accepted,
    // sendEvent has already stored the next token.
    try {
      // the magic to obtain the next sequenceToken
      sendEvent("Getting the next expected sequenceToken for CloudwatchAppender")
    } catch {
      case e: InvalidSequenceTokenException => lastSequenceToken.set(e.getExpectedSequenceToken)
    }

    super.start()
  }

  override def stop(): Unit = {
    // The appender is marked stopped before the client shuts down, so appends stop first.
    super.stop()
    awsClient.shutdown()
  }

  protected def sendEvent(message: String): Unit = {
    val logEvents = Seq(new InputLogEvent().withTimestamp(new Date().getTime).withMessage(message))

    val putLogEventsRequest = new PutLogEventsRequest(logGroupName, logStreamName, logEvents.asJava)
    putLogEventsRequest.setSequenceToken(lastSequenceToken.get())

    val result = try awsClient.putLogEvents(putLogEventsRequest) catch {
      // The expected token is kept before rethrowing so the next send can succeed; the rejected
      // message is not retried here.
      case e: InvalidSequenceTokenException => lastSequenceToken.set(e.getExpectedSequenceToken); throw e
    }
    lastSequenceToken.set(result.getNextSequenceToken)
  }
}
