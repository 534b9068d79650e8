/*
 * Pairs a url string with a file string as one value.
 */
package com.elrilia.networkbroadcast

/**
 * As a data class, equality and hashing compare both fields.
 */
data class AuxRequestFile(
    val url: String,
    val file: String
) {
}
