/*
 * Holds a latitude/longitude pair and rejects out-of-range values when it is constructed.
 */
package com.example.cal

/** A latitude/longitude coordinate point. */
data class GeoPoint(val latitude: Double, val longitude: Double) {
    init {
        // Both bounds are inclusive, so 90.0 passes and 90.5 throws IllegalArgumentException.
        require(latitude in -90.0..90.0) { "Latitude $latitude is not between -90 and 90" }
        require(longitude in -180.0..180.0) { "Longitude $longitude is not between -180 and 180" }
    }
}
