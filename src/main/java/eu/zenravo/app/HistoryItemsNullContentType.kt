/*
 * Content-type function that ignores its argument and always returns null.
 */
package eu.zenravo.app

object HistoryItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
