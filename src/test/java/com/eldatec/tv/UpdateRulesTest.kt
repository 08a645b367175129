/*
 * The test checks that compareVersions reads versions as dotted numbers, not as text. Under that
 * rule "1.10" is newer than "1.9", and missing trailing parts count as zero, so "1.2" equals
 * "1.2.0". For unequal versions only the sign of the result is checked.
 */
package com.eldatec.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    @Test
    fun compareVersions_comparesDottedPartsAsNumbers() {
        assertTrue(compareVersions("1.10", "1.9") > 0)
        assertTrue(compareVersions("1.9", "1.10") < 0)
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        assertTrue(compareVersions("1.2.1", "1.2") > 0)
        assertTrue(compareVersions("2.0", "1.99.99") > 0)
        assertEquals(0, compareVersions("1.0", "1.0"))
    }
}
