/*
 * Binds one favorite to its removal callback, so the removal runs with no arguments.
 */
package eu.zenravo.app

internal class RemoveFavoriteAction(
    private val onRemove: (FavoriteItem) -> Unit,
    private val item: FavoriteItem
) : () -> Unit {
    override fun invoke() = onRemove(item)
}
