/*
 * Turns an item-based content-type function into an index-based one by looking up items[index]; an
 * out-of-range index throws.
 */
package eu.zenravo.app

class HistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
