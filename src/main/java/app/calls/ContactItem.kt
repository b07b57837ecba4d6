/*
 * Holds one contact entry: a name, a number and its type.
 */
package app.calls

data class ContactItem(
    val name: String,
    val number: String,
    val type: String,
) {
    override fun toString(): String = "Item(name=$name, number=$number, type=$type)"
}
