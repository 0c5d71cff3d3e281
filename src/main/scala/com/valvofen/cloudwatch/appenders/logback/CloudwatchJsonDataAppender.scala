/*
 * Serializes each Logback event to a JSON string with Jackson and sends it through the inherited
 * sendEvent, reporting any failure to Logback's status instead of throwing. append turns the event
 * into a Scala Map with iLoggingEvent2Map, which nests throwable data built recursively by
 * getThrowableProxyMap. The ObjectMapper, with the Scala module registered, writes that map.
 */
package com.valvofen.cloudwatch.appenders.logback

import ch.qos.logback.classic.spi.{IThrowableProxy, ILoggingEvent}
import ch.qos.logback.core.AppenderBase
import com.fasterxml.jackson.databind.{SerializationFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule

/**
 * Uses Jackson to marshal Logback LoggingEvent.
 */
class CloudwatchJsonDataAppender extends AppenderBase[ILoggingEvent] with CloudwatchAppender {

  private val om = {
    val omap = new ObjectMapper()
    // Objects with no serializable properties are written as {} rather than failing the whole
    // message.
    omap.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
    omap.registerModule(DefaultScalaModule)
    omap
  }
  import collection.JavaConverters._

  override def append(event: ILoggingEvent): Unit = {
    try {
      sendEvent(om.writeValueAsString(iLoggingEvent2Map(event)))
    } catch {
      // A failed send, including a rethrown token error, never reaches the logging caller; that
      // event is dropped.
      case e: Exception ⇒
        e.printStackTrace()
        addError("Error while sending a message", e)
    }
  }

  private def iLoggingEvent2Map(event: ILoggingEvent) = {
    // The callerData key is added only when caller data exists, so otherwise it is absent rather
    // than null.
    val callerData = if (event.hasCallerData) {
      Some(event.getCallerData)
    } else {
      None
    }
    val markers = Option(event.getMarker).map(_.iterator().asScala.map(_.toString).toSet)

    Map(
      "threadName" -> event.getThreadName,
      "level" -> event.getLevel,
      "message" -> event.getMessage,
      "argumentArray" -> event.getArgumentArray,
      "formattedMessage" -> event.getFormattedMessage,
      "loggerName" -> event.getLoggerName,
      "loggerContextVO" -> event.getLoggerContextVO,
      "throwableProxy" -> getThrowableProxyMap(Option(event.getThrowableProxy)),
      "markers" -> markers,
      "mdcPropertyMap" -> event.getMDCPropertyMap,
      "timeStamp" -> event.getTimeStamp
    ) ++ callerData.map { cd =>
        "callerData"   -> cd
      }
  }

  /**
   * Recurses down the cause chain, one nested map per level; a missing throwable or cause gives an
   * empty map, so an event without one serializes as "throwableProxy": {}.
   */
  private def getThrowableProxyMap(throwableProxyOpt: Option[IThrowableProxy]): Map[String, Any] = {
    throwableProxyOpt.map { throwableProxy =>
      Map(
        "message" -> throwableProxy.getMessage,
        "className" -> throwableProxy.getClassName,
        "stackTraceElements" -> throwableProxy.getStackTraceElementProxyArray,
        "commonFrames" -> throwableProxy.getCommonFrames,
        "cause" -> getThrowableProxyMap(Option(throwableProxy.getCause)),
        "suppressed" -> throwableProxy.getSuppressed
      )
    }.getOrElse(Map.empty)
  }
}
