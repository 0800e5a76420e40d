package org.zenveren.demo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsDAOTest {

    @Test
    public void preparedMapsAreListedFoundByGuidAndDeleted() {
        Context c = RuntimeEnvironment.getApplication();
        OfflineMapEntry pending = entry("Farm", "g-1", false);
        OfflineMapEntry prepared = entry("Town", "g-2", true);
        OfflineMapsDAO.insertEntry(c, pending);
        long rowId = OfflineMapsDAO.insertEntry(c, prepared);

        assertEquals(2, OfflineMapsDAO.getAllEntries(c).size());
        assertEquals("Town", OfflineMapsDAO.getPreparedEntries(c).get(0).getName());
        OfflineMapEntry found = OfflineMapsDAO.getEntry(c, "g-2");
        assertEquals(rowId, found.getRowId());
        assertEquals(-33.9, found.getCenterLatitude(), 1e-9);

        OfflineMapsDAO.deleteEntry(c, rowId);
        assertNull(OfflineMapsDAO.getEntry(c, "g-2"));
        assertTrue(OfflineMapsDAO.hasOfflineMaps(c));
    }

    private static OfflineMapEntry entry(String name, String guid, boolean prepared) {
        OfflineMapEntry e = new OfflineMapEntry();
        e.setName(name);
        e.setGuid(guid);
        e.setCenterLatitude(-33.9);
        e.setPrepared(prepared);
        e.setPrepareDate(new Date());
        return e;
    }
}
