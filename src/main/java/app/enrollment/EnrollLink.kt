/*
 * Holds the server base URL and the enrolment code that redeemCode posts.
 */
package app.enrollment

data class EnrollLink(val baseUrl: String, val code: String)
