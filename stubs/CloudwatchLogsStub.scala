// Stand-in for Amazon CloudWatch Logs: its JSON protocol over HTTP on 127.0.0.1, kept in memory.
package stubs

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import java.net.InetSocketAddress
import scala.collection.mutable

object CloudwatchLogsStub {
  class LogStream { val messages = mutable.Buffer[String](); var token: String = _ }
  private val om = new ObjectMapper()
  private class Refused(kind: String) extends Exception { val body = om.createObjectNode().put("__type", kind) }
  val groups = mutable.Map[String, mutable.Map[String, LogStream]]()

  def main(args: Array[String]): Unit = start(4586)

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", reply _)
    server.start()
    server
  }

  private def reply(exchange: HttpExchange): Unit = {
    val operation = exchange.getRequestHeaders.getFirst("X-Amz-Target").stripPrefix("Logs_20140328.")
    val (status, body) =
      try { (200, answer(operation, om.readTree(exchange.getRequestBody))) }
      catch { case refused: Refused => (400, refused.body) }
    val bytes = om.writeValueAsBytes(body)
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def answer(operation: String, request: JsonNode) = synchronized {
    val groupName = request.path("logGroupName").asText
    val streamName = request.path("logStreamName").asText
    def streams = groups.getOrElse(groupName, throw new Refused("ResourceNotFoundException"))
    val response = om.createObjectNode()
    operation match {
      case "CreateLogGroup" =>
        if (groups.contains(groupName)) throw new Refused("ResourceAlreadyExistsException")
        groups(groupName) = mutable.Map()
      case "CreateLogStream" =>
        if (streams.contains(streamName)) throw new Refused("ResourceAlreadyExistsException")
        streams(streamName) = new LogStream
      case "PutLogEvents" =>
        val stream = streams.getOrElse(streamName, throw new Refused("ResourceNotFoundException"))
        if (request.path("sequenceToken").textValue != stream.token)
          throw new Refused("InvalidSequenceTokenException") { body.put("expectedSequenceToken", stream.token) }
        request.get("logEvents").forEach { event =>
          stream.messages += event.get("message").asText
          println(stream.messages.last)
        }
        // The stub's tokens are the count of stored messages, for example "3" after three events,
        // whereas the real service issues opaque strings.
        stream.token = stream.messages.size.toString
        response.put("nextSequenceToken", stream.token)
    }
    response
  }
}
