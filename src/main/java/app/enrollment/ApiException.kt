/*
 * Signals a failed API call as an IOException, carrying either the HTTP status or a local code.
 */
package app.enrollment

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
