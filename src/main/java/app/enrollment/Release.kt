/*
 * Pairs a release version string with its notes text.
 */
package app.enrollment

data class Release(val version: String, val notes: String)
