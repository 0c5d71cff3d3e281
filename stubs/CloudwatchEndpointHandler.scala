// Stand-in setting for CloudWatch Logs, listed in com/amazonaws/global/handlers/request.handler2s.
package stubs

import com.amazonaws.Request
import com.amazonaws.handlers.RequestHandler2
import java.net.URI

class CloudwatchEndpointHandler extends RequestHandler2 {
  override def beforeRequest(request: Request[_]): Unit =
    Option(System.getProperty("cloudwatch.endpoint")).foreach(endpoint => request.setEndpoint(URI.create(endpoint)))
}
