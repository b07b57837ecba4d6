package text

object MessageFormatter {
    @JvmStatic
    fun append(first: String, second: String): String = first + second
}
