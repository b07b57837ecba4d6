package app.enrollment

/** The licence server refused the key; [message] is the server's own text. */
class LicenceException(message: String) : Exception(message)
