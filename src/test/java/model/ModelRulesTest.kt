/*
 * Checks model rules that need no server. Each update factory accepts only its own model's field
 * names and adds dateModified. The tests also cover the device rename map, version checks, and
 * join codes on new organisations.
 */
package model

import model.excpetion.IllegalKeyException
import model.excpetion.IllegalVersionException
import model.requestmodels.UpdateDeviceWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {

    @Test
    fun eachFactoryAcceptsOnlyItsModelsFields() {
        // Each entry pairs a factory maker with every field name of the matching UpdateFields
        // enum. A fresh factory is made for each request, so requests share no values.
        val factories = listOf<Pair<() -> UpdateRequestFactory, List<String>>>(
            { UpdateRequestFactory.DeviceUpdateFactory() } to UpdateFields.DeviceFields.values().map { it.fieldName },
            { UpdateRequestFactory.PoweredDeviceUpdateFactory() } to UpdateFields.PoweredDeviceFields.values().map { it.fieldName },
            { UpdateRequestFactory.LoggedInUserUpdateFactory() } to UpdateFields.LoggedInUserFields.values().map { it.fieldName },
            { UpdateRequestFactory.SafeMateUserUpdateFactory() } to UpdateFields.SafeMateUserFields.values().map { it.fieldName },
            { UpdateRequestFactory.ProductUpdateFactory() } to UpdateFields.ProductFields.values().map { it.fieldName },
            { UpdateRequestFactory.UserUpdateFactory() } to UpdateFields.UserFields.values().map { it.fieldName },
            { UpdateRequestFactory.GroupUpdateFactory() } to UpdateFields.GroupFields.values().map { it.fieldName },
            { UpdateRequestFactory.OrganisationUpdateFactory() } to UpdateFields.OrganisationFields.values().map { it.fieldName }
        )
        for ((factory, fields) in factories) {
            // Setting every field to "v" gives exactly those keys plus dateModified, which
            // createRequest adds.
            val request = factory().addUpdatedValue(HashMap(fields.associateWith { "v" })).createRequest()
            assertEquals(fields.toSet() + "dateModified", request.keys)
            assertThrows(IllegalKeyException::class.java) {
                // Every factory must refuse "DeviceName" with IllegalKeyException, whether the
                // refusal comes at addUpdatedValue or at createRequest.
                factory().addUpdatedValue(fields.first(), 1).addUpdatedValue("DeviceName", 1).createRequest()
            }
        }
    }

    @Test
    fun deviceWrapperBuildsARenameMap() {
        val before = System.currentTimeMillis()
        val map = UpdateDeviceWrapper("Van 2").generateUpdateHashMap()
        assertEquals("Van 2", map["deviceName"])
        // dateModified is a millisecond time taken during the call, so it is at least the time
        // read before it.
        assertTrue(map["dateModified"] as Long >= before)
        assertEquals(2, map.size)
    }

    @Test
    fun versionCheckComparesThreePartVersions() {
        // An equal or higher version passes and a lower one fails. The first part decides before
        // the second, so 1.10.0 is below 2.0.0.
        val system = SafemateSystem("2.0.1")
        assertTrue(system.checkVersion("2.0.1"))
        assertTrue(system.checkVersion("2.1.0"))
        assertFalse(system.checkVersion("1.9.9"))
        assertFalse(SafemateSystem("2.0.0").checkVersion("1.10.0"))
        assertTrue(SafemateSystem("1.10.0").checkVersion("2.0.0"))
        // A two-part version is rejected with IllegalVersionException.
        assertThrows(IllegalVersionException::class.java) { system.checkVersion("2.0") }
    }

    @Test
    fun newOrganisationsGetEightCharacterJoinCodes() {
        // New organisations of both Organisation classes get eight letters or digits, and these
        // two codes differ; the no-argument one has an empty code.
        val first = Organisation("o1", "Org", Organisation.Subscription("c", "s"), 1L).joinCode
        val second = model.newDev.Organisation("o2", "Org", model.newDev.Organisation.Subscription("c", "s"), 1L).joinCode
        for (code in listOf(first, second)) assertTrue(code, code.matches(Regex("[a-zA-Z0-9]{8}")))
        assertNotEquals(first, second)
        assertEquals("", Organisation().joinCode)
    }
}
