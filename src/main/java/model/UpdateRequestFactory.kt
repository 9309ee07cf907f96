/*
 * Builds a map of field updates for one model type. Callers add key/value pairs, then
 * createRequest checks every key against the subclass's allowed names, stamps dateModified and
 * returns that same map. Each nested subclass supplies checkKeys only, by mapping one UpdateFields
 * enum to its strings. State lives on the factory instance, so repeated adds accumulate.
 */
package model

import java.util.Calendar
import java.util.HashMap

import model.excpetion.IllegalKeyException
import model.excpetion.IllegalUpdateFactoryException
import model.newDev.Group
import model.newDev.User

/**
 * Factory class that helps with building update requests for a document.
 * It validates the fields being updated against the fields allowed for the model.
 */
abstract class UpdateRequestFactory {
    /**
     * A repeated key overwrites its earlier value. Because createRequest adds dateModified, which
     * no field list contains, a second createRequest on the same factory throws.
     */
    protected var updateValuesMap = hashMapOf<String, Any>()


    class PoweredDeviceUpdateFactory() : UpdateRequestFactory() {

        override fun checkKeys(): Boolean {
            val values = UpdateFields.PoweredDeviceFields.values().map { item -> item.fieldName }
            return checkKeyExists(values)
        }
    }

    class LoggedInUserUpdateFactory() : UpdateRequestFactory() {

        override fun checkKeys(): Boolean {
            val values = UpdateFields.LoggedInUserFields.values().map { item -> item.fieldName }
            return checkKeyExists(values)
        }
    }

    class SafeMateUserUpdateFactory() : UpdateRequestFactory() {

        override fun checkKeys(): Boolean {
            val values = UpdateFields.SafeMateUserFields.values().map { item -> item.fieldName }
            return checkKeyExists(values)
        }
    }

    class ProductUpdateFactory() : UpdateRequestFactory() {

        override fun checkKeys(): Boolean {
            val values = UpdateFields.ProductFields.values().map { item -> item.fieldName }
            return checkKeyExists(values)
        }
    }

    class DeviceUpdateFactory() : UpdateRequestFactory() {

        override fun checkKeys(): Boolean {
            val values = UpdateFields.DeviceFields.values().map { item -> item.fieldName }
            return checkKeyExists(values)
        }
    }
    class UserUpdateFactory() : UpdateRequestFactory() {

        override fun checkKeys(): Boolean {
            val values = UpdateFields.UserFields.values().map { item -> item.fieldName }
            return checkKeyExists(values)
        }
    }
    class GroupUpdateFactory() : UpdateRequestFactory() {

        override fun checkKeys(): Boolean {
            val values = UpdateFields.GroupFields.values().map { item -> item.fieldName }
            return checkKeyExists(values)
        }
    }
    class OrganisationUpdateFactory() : UpdateRequestFactory() {

        override fun checkKeys(): Boolean {
            val values = UpdateFields.OrganisationFields.values().map { item -> item.fieldName }
            return checkKeyExists(values)
        }
    }



    /**
     * Returns this so calls can be chained. Any key is accepted here and is only checked in
     * createRequest.
     */
    @Suppress("UNUSED")
    fun addUpdatedValue(key: String, value: Any): UpdateRequestFactory {
        updateValuesMap[key] = value
        return this
    }

        /**
         * Copies every entry in, replacing values for keys already present.
         */
        @Suppress("UNUSED")
        fun addUpdatedValue(hashMap: HashMap<String, Any>): UpdateRequestFactory {
        updateValuesMap.putAll(hashMap)
        return this
        }

    /**
     * Keys are checked before dateModified is added, so the stamp needs no entry in the field
     * lists. For example, keys name and orgId on GroupUpdateFactory pass and gain a millisecond
     * timestamp, while a colour key throws.
     */
    @Suppress("UNUSED")
    fun createRequest(): HashMap<String, Any> = when (checkKeys()) {

        true -> {
            updateValuesMap["dateModified"] = Calendar.getInstance().timeInMillis

            updateValuesMap
        }
        false -> throw IllegalKeyException("Illegal Key Provided")
    }


    abstract fun checkKeys(): Boolean


    /**
     * For each pending key, scans the allowed list for an equal string and returns false at the
     * first key that has no match. An empty map returns true.
     */
    fun checkKeyExists(fields: List<String>): Boolean {

        updateValuesMap.keys.forEach { key ->
            var doesKeyExists = false
            fields.forEach { fieldKeys ->

                if (fieldKeys.compareTo(key) == 0) {
                    doesKeyExists = true
                }
            }

            if (!doesKeyExists) {
                return false
            }

        }

        return true
    }

    companion object {
        /**
         * Picks a factory from the reified type's class. Both the model and model.newDev classes
         * named Device or Organisation share one factory, and any other type throws.
         */
        @Suppress("UNUSED")
        private inline fun <reified T : Any> createFactory(): UpdateRequestFactory = when (T::class) {
            Device::class -> DeviceUpdateFactory()
            model.newDev.Device::class -> DeviceUpdateFactory()
            Organisation::class -> OrganisationUpdateFactory()
            model.newDev.Organisation::class -> OrganisationUpdateFactory()
            SafeMateUser::class -> SafeMateUserUpdateFactory()
            Product::class -> ProductUpdateFactory()
            PoweredDevice::class -> PoweredDeviceUpdateFactory()
            LoggedInUser::class -> LoggedInUserUpdateFactory()
            User::class -> UserUpdateFactory()
            Group::class -> GroupUpdateFactory()
            else -> throw IllegalUpdateFactoryException("Model Factory Undefined")
        }
    }


}
