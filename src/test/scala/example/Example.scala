/*
 * Logs each command-line argument as one info message through SLF4J.
 */
package example

import org.slf4j.LoggerFactory

object Example {
  def main(args: Array[String]): Unit = args.foreach(LoggerFactory.getLogger(getClass).info(_))
}
