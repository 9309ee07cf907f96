/*
 * A product entry with its name, description, price, discount and image links. The constructor
 * sets the main fields and starts dateModified equal to dateCreated.
 */
package model

class Product {

    var id: String = ""
        private set

    var description: String = ""
        private set

    /**
     * The default list holds one empty string, not zero entries. The constructor never changes it
     * or discount, which stays 0.0.
     */
    var imageUrls: List<String> = mutableListOf("")
        private set

    lateinit var productName: String
        private set

    var dateCreated: Long = 0
        private set

    var dateModified: Long = 0
        private set

    var price: Double = 0.0
        private set

    var discount: Double = 0.0
        private set

    constructor(id: String, productName: String, description: String, price: Double, dateCreated: Long) {
        this.id = id
        this.productName = productName
        this.dateCreated = dateCreated
        this.dateModified = dateCreated
        this.price = price
        this.description = description
    }

    constructor()
}
