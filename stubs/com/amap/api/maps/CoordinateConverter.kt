/*
 * Stand-in for AMap's map SDK (see README): WGS-84 to GCJ-02 by the published offset formula;
 * points outside China stay as they are.
 */
package com.amap.api.maps

import android.content.Context
import com.amap.api.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CoordinateConverter(context: Context) {
  /**
   * This stub offers only GPS as a source, while AMap's CoordType also lists other sources such as
   * BAIDU.
   */
  enum class CoordType { GPS }

  private var type: CoordType? = null
  private var source: LatLng? = null

  fun from(type: CoordType) = apply { this.type = type }

  fun coord(latLng: LatLng) = apply { source = latLng }

  fun convert(): LatLng {
    val point = checkNotNull(source) { "no coordinate to convert" }
    val lat = point.latitude
    val lng = point.longitude
    if (type != CoordType.GPS || lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return point
    val x = lng - 105.0
    val y = lat - 35.0
    val wave = (20 * sin(6 * x * PI) + 20 * sin(2 * x * PI)) * 2 / 3
    val dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + wave +
      (20 * sin(y * PI) + 40 * sin(y / 3 * PI)) * 2 / 3 + (160 * sin(y / 12 * PI) + 320 * sin(y * PI / 30)) * 2 / 3
    val dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + wave +
      (20 * sin(x * PI) + 40 * sin(x / 3 * PI)) * 2 / 3 + (150 * sin(x / 12 * PI) + 300 * sin(x / 30 * PI)) * 2 / 3
    val radLat = lat / 180 * PI
    val magic = 1 - EE * sin(radLat) * sin(radLat)
    return LatLng(
      lat + dLat * 180 / ((A * (1 - EE)) / (magic * sqrt(magic)) * PI),
      lng + dLng * 180 / (A / sqrt(magic) * cos(radLat) * PI),
    )
  }

  private companion object {
    const val A = 6378245.0
    const val EE = 0.00669342162296594323
  }
}
