/*
 * Tests that each PEMPassword constructor gives a password array: empty for no argument, an empty
 * string or null, and the string's characters otherwise.
 */
package com.gallatix.commons.security.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PEMPasswordTest {

    @Test
    public void checkCtors() throws Exception {
        PEMPassword pp = new PEMPassword();
        assertNotNull(pp);
        assertEquals(0, pp.getPassword().length);
        pp = new PEMPassword("");
        assertNotNull(pp);
        assertEquals(0, pp.getPassword().length);
        // Null must not throw here; it is expected to yield the same empty array as an empty
        // string.
        pp = new PEMPassword(null);
        assertNotNull(pp);
        assertEquals(0, pp.getPassword().length);
        pp = new PEMPassword("gobbledegook");
        assertNotNull(pp);
        assertEquals(12, pp.getPassword().length);
        assertArrayEquals("gobbledegook".toCharArray(), pp.getPassword());
    }

}
