package io.alrelin.monitoring.metrics

/** The values of the dimensions, and the taggers giving the string each is stored under its dimension's key. */
object Tags:
  final case class MetricTag(metric: JmxMetric)
  final case class BrokerTag(brokerId: Int)
  final case class TopicTag(topic: String)

  type Tagger[A] = A => String

  val tagMetric: Tagger[MetricTag] = _.metric.name
  val tagBroker: Tagger[BrokerTag] = _.brokerId.toString
  val tagTopic: Tagger[TopicTag]   = _.topic
