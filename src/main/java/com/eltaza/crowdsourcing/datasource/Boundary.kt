/*
 * Holds one latitude and longitude point as an immutable pair.
 */
package com.eltaza.crowdsourcing.datasource

data class Boundary(val lat: Double, val lng: Double)
