package model.requestmodels

import androidx.annotation.Keep
import model.SafeMateCard

//Purchase Order Request wrapper
@Keep
class PurchaseOrderRequestWrapper(
    val billingAddress: List<String> = ArrayList(),

    //The shopping cart
    val shoppingCart: List<ShoppingCartWrapper> = ArrayList(),

    val safeMateCard: SafeMateCard = SafeMateCard(),

    //This users email
    val email: String = ""
)
