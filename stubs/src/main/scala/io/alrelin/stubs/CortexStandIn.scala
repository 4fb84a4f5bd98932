/*
 * Stand-in for a Cortex server, which can't be had here: on this machine only, it keeps the rule groups POSTed
 * to its ruler API (/api/v1/rules/{namespace}) and the Alertmanager configuration POSTed to /api/v1/alerts,
 * gives that configuration back on GET /api/v1/alerts, and answers Prometheus' GET /prometheus/api/v1/rules
 * with the rule groups it holds. Every other request answers 404.
 */
package io.alrelin.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.yaml.parser

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import scala.jdk.CollectionConverters.*

final class CortexStandIn(port: Int):
  /** The YAML rule group last pushed to each namespace. */
  val ruleGroups = new ConcurrentHashMap[String, String]()
  val alertmanagerConfig = new AtomicReference[Option[String]](None)

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", exchange => handle(exchange))
  server.start()

  def boundPort: Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)

  private def handle(exchange: HttpExchange): Unit =
    val body = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
    val (status, answer) = (exchange.getRequestMethod, exchange.getRequestURI.getPath.split('/').toList.drop(1)) match
      case ("POST", List("api", "v1", "rules", namespace)) => ruleGroups.put(namespace, body); 202 -> ""
      case ("POST", List("api", "v1", "alerts"))           => alertmanagerConfig.set(Some(body)); 201 -> ""
      case ("GET", List("api", "v1", "alerts"))            => alertmanagerConfig.get.fold(404 -> "alertmanager configuration not found")(200 -> _)
      case ("GET", List("prometheus", "api", "v1", "rules")) => 200 -> prometheusRules
      case _                                                 => 404 -> "404 page not found"
    val bytes = answer.getBytes(UTF_8)
    exchange.sendResponseHeaders(status, if bytes.isEmpty then -1 else bytes.length)
    if bytes.nonEmpty then exchange.getResponseBody.write(bytes)
    exchange.close()

  private def prometheusRules: String =
    val groups = ruleGroups.asScala.toList.sortBy(_._1).map { (namespace, yaml) =>
      parser.parse(yaml).fold(throw _, identity).deepMerge(Json.obj("file" -> Json.fromString(namespace)))
    }
    Json.obj("status" -> Json.fromString("success"), "data" -> Json.obj("groups" -> Json.arr(groups*))).noSpaces

object CortexStandIn:
  def main(args: Array[String]): Unit =
    val standIn = CortexStandIn(sys.env.getOrElse("CORTEX_PORT", "9009").toInt)
    println(s"Cortex stand-in listening on 127.0.0.1:${standIn.boundPort}")
