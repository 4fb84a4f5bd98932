package io.alrelin.monitoring.metrics

import io.alrelin.monitoring.metrics.Tags.{BrokerTag, MetricTag, TopicTag}

/** Time window with epoch timestamps (from, to)
  */
final case class TimeWindow(from: Long, to: Long)

/** Represents a dimension as a tuple to be included with the metric (key/val)
  * :param key: Dimension key
  * :param tagger: Tagger[A]
  * :tparam A: Type param for Tagger
  */
sealed abstract class Dimension[A](val key: String, val tagger: Tags.Tagger[A])

/**
 * Each case binds one key string to the tagger for its tag type, so a dimension's key cannot be
 * paired with the wrong tagger.
 */
object Dimension:
  case object METRIC extends Dimension[MetricTag]("__metric", Tags.tagMetric)
  case object BROKER extends Dimension[BrokerTag]("broker", Tags.tagBroker)
  case object TOPIC  extends Dimension[TopicTag]("topic", Tags.tagTopic)

/** Possible metrics available with monitoring agent
  */
sealed abstract class JmxMetric(val name: String)

object JmxMetric:
  case object Uptime           extends JmxMetric("uptime")
  case object InputArguments   extends JmxMetric("inputArguments")
  case object Version          extends JmxMetric("version")
  case object Urp              extends JmxMetric("urp")
  case object BytesInPerSec    extends JmxMetric("bytesInPerSec")
  case object BytesOutPerSec   extends JmxMetric("bytesOutPerSec")
  case object MessagesInPerSec extends JmxMetric("messagesInPerSec")

  /**
   * Kept by hand: a new JmxMetric case object is not added here automatically, so list it too or
   * it is left out wherever this list is iterated.
   */
  val allMetrics: List[JmxMetric] =
    List(Uptime, InputArguments, Version, Urp, BytesInPerSec, BytesOutPerSec, MessagesInPerSec)
