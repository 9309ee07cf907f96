/*
 * Groups, per model, the document field names that an update may touch, with each constant's
 * string key held in fieldName. UpdateRequestFactory maps one group's constants to these strings
 * and rejects any update key that is not among them. Adding a constant here is what lets a new
 * field pass that check.
 */
package model

object UpdateFields {


    enum class SafeMateUserFields(val fieldName: String) {

        BRAINTREECUSTOMERID("braintreeCustomerId"),
        EMAIL("email"),

        NAME("name"),
        FIRSTNAME("firstName"),
        LASTNAME("lastName"),


        ACCOUNTTYPE("accountType"),

    }

    /**
     * Only orgId and email can be updated for a logged-in user, and any other key fails the check.
     */
    enum class LoggedInUserFields(val fieldName: String) {
        ORGID("orgId"),
        EMAIL("email")
    }


    enum class OrganisationFields(val fieldName: String) {
        USERS("users"),
        DEVICES("devices"),
        ORGANISATIONNAME("organisationName"),

        SHOPPINGCART("shoppingCart"),


        BILLINGADDRESS("billingAddress"),
        SUBSCRIPTION("subscription"),
        /**
         * Dotted names address fields nested inside subscription. Keys are compared as whole
         * strings, so an update must use this exact dotted key.
         */
        SUBSCRIPTIONCUSTOMERID("subscription.customerId"),
        SUBSCRIPTIONCARDID("subscription.cardId"),
        SUBSCRIPTIONSUBSCRIPTIONID("subscription.subscriptionId"),
    }

    enum class PoweredDeviceFields(val fieldName: String) {
        ACTIVE("active"),
        ORGID("orgId"),
        ACTIVATIONCODE("activationCode"),
        BATTERYLEVEL("batteryLevel"),
        DEVICENAME("deviceName"),
        GEOPOINT("geoPoint"),
        SERVICENAME("serviceName"),
        DEVICESPEC("deviceSpec")

    }

    enum class ProductFields(val fieldName: String) {

        PRODUCTNAME("productName"),
        PRICE("price"),
        DESCRIPTION("description"),


        DISCOUNT("discount"),

        IMAGEURLS("imageUrls"),

        }

    enum class DeviceFields(val fieldName: String) {
        ACTIVE("active"),
        ORGID("orgId"),
        ACTIVATIONCODE("activationCode"),
        MODE("mode"),
        DEVICENAME("deviceName"),
        COLOUR("colour"),
        GEOPOINT("geoPoint"),
        BATTERYLEVEL("batteryLevel"),
        IMEI("imei"),
        SERVICENAME("serviceName"),
        DEVICESPEC("deviceSpec"),
        /**
         * The stored key is lowercase sosnumber, unlike its camelCase neighbours, and updates must
         * send it exactly this way.
         */
        SOSNUMBER("sosnumber"),
    }

    enum class UserFields(val fieldName: String) {
        ACTIVE("active"),
        EMAIL("email"),
        NAME("name"),
        ORGID("orgId"),
        DATECREATED("dateCreated"),
        ACCOUNTTYPE("accountType"),

        DEVICES("devices"),
        GROUPS("groups")



    }
    enum class GroupFields(val fieldName: String) {
        NAME("name"),
        ORGID("orgId"),
        DEVICES("devices")
    }



}
