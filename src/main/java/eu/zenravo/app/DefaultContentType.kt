/*
 * Always returns null as the content type, whatever item it gets.
 */
package eu.zenravo.app

internal object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
