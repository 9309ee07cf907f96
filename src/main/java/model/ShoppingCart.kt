/*
 * Wraps a cart as a list of products, each paired with an Int.
 */
package model

class ShoppingCart(
    val shoppingCart: List<Pair<Product, Int>>
)
