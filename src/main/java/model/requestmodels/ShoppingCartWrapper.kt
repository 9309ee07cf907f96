/*
 * One cart line: a product and how many of it, defaulting to zero.
 */
package model.requestmodels

import androidx.annotation.Keep
import model.Product

@Keep
class ShoppingCartWrapper(
    val product: Product = Product(),
    val amount: Int = 0
)
