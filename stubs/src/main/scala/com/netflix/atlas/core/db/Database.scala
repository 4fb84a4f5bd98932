// Stand-in for Netflix Atlas (com.netflix.atlas_v1, not served by any registry), written from LocalDatabase's calls.
package com.netflix.atlas.core.db

import com.netflix.atlas.core.index.TagIndex
import com.netflix.atlas.core.model.{DataExpr, EvalContext, TimeSeries}

trait Database:
  def index: TagIndex[BlockStoreItem]
  def execute(context: EvalContext, expr: DataExpr): List[TimeSeries]
