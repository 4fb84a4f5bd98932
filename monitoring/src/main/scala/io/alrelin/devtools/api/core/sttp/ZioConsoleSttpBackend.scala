/*
 * Provides a ZIO HTTP client backend for sttp as a layer.
 */
package io.alrelin.devtools.api.core.sttp

import sttp.client3.SttpBackend
import sttp.client3.httpclient.zio.HttpClientZioBackend
import zio.{Task, TaskLayer, ZLayer}

final case class ZioConsoleSttpBackend(backend: SttpBackend[Task, Any])

object ZioConsoleSttpBackend {
  /**
   * The backend is scoped, so it is closed when the layer's scope ends.
   */
  val live: TaskLayer[ZioConsoleSttpBackend] = ZLayer.scoped(HttpClientZioBackend.scoped().map(ZioConsoleSttpBackend(_)))
}
