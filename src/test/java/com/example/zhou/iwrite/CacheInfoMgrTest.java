/*
 * Robolectric unit tests of CacheInfoMgr's helpers, with Robolectric supplying an application
 * Context. They cover reading values out of key=value; replies and URL query strings, the
 * digit-only number check, the alternating read and search counters, and storing, listing and
 * removing favourite essays. The counter test reads its starting value instead of assuming one, so
 * it holds whatever count the CacheInfoMgr instance already has.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** CacheInfoMgr as the screens use it: the server's key=value; text, the ad cadence, favourites. */
@RunWith(RobolectricTestRunner.class)
public class CacheInfoMgrTest {

    @Test
    public void valueByKeyReadsTheWholeKeysValue() {
        String reply = "title=春天;score=5;answerscore=9;endtag=1";
        assertEquals("春天", CacheInfoMgr.getValueByKey(reply, "title"));
        assertEquals("5", CacheInfoMgr.getValueByKey(reply, "score"));
        // the last value may go without its ';'; a missing key reads empty
        assertEquals("1", CacheInfoMgr.getValueByKey(reply, "endtag"));
        assertEquals("", CacheInfoMgr.getValueByKey(reply, "imgurl"));
        // a longer key that ends in the key is not the key
        assertEquals("5", CacheInfoMgr.getValueByKey("answerscore=9;score=5;", "score"));
    }

    @Test
    public void urlValueByKeyReadsTheQueryAfterTheFirstQuestionMark() {
        String url = "http://127.0.0.1:8086/web-regist/show-topuser.asp?userid=ZWB1_2024-01-01_10:00:00&page=2";
        // The value runs to the next '&' and keeps its '_', '-' and ':' characters.
        assertEquals("ZWB1_2024-01-01_10:00:00", CacheInfoMgr.getURLValueByKey(url, "userid"));
        assertEquals("2", CacheInfoMgr.getURLValueByKey(url, "page"));
        assertEquals("", CacheInfoMgr.getURLValueByKey(url, "netname"));
    }

    @Test
    public void numericMeansDigitsOnly() {
        assertTrue(CacheInfoMgr.isNumeric("2024"));
        // A sign or a decimal point fails the check: only the digits 0-9 count.
        assertFalse(CacheInfoMgr.isNumeric("-3"));
        assertFalse(CacheInfoMgr.isNumeric("1.5"));
        assertFalse(CacheInfoMgr.isNumeric(""));
        assertFalse(CacheInfoMgr.isNumeric(null));
    }

    @Test
    public void adCadenceTurnsEveryOtherTime() {
        CacheInfoMgr mgr = CacheInfoMgr.Instance();
        int read = mgr.getReadTimes(2);
        mgr.addReadTimes();
        // getReadTimes(2) alternates between 0 and 1, so one add flips it and a second add flips
        // it back: from 0 it goes to 1, then to 0.
        assertEquals(1 - read, mgr.getReadTimes(2));
        mgr.addReadTimes();
        assertEquals(read, mgr.getReadTimes(2));

        int search = mgr.getSearchTimes(2);
        // The search counter follows the same cadence and is checked on its own.
        mgr.addSearchTimes();
        assertEquals(1 - search, mgr.getSearchTimes(2));
        mgr.addSearchTimes();
        assertEquals(search, mgr.getSearchTimes(2));
    }

    @Test
    public void favouritesAreStoredListedAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        CacheInfoMgr mgr = CacheInfoMgr.Instance();
        // A favourite is stored as name+subtype; the second one below has an empty subtype after
        // '+'.
        String essay = "春天来了+写景";
        assertFalse(mgr.isStoreArticalValidinDB(context, essay));

        mgr.addStoreArticaltoDB(context, essay);
        mgr.addStoreArticaltoDB(context, "我的妈妈+");
        assertTrue(mgr.isStoreArticalValidinDB(context, essay));
        // Two distinct entries give two; the listing is read into a new empty set each time.
        Set<String> stored = mgr.getStoreArticalsfromDB(context, new HashSet<String>());
        assertEquals(2, stored.size());
        assertTrue(stored.contains("我的妈妈+"));

        mgr.removeStoreArticalfromDB(context, essay);
        assertFalse(mgr.isStoreArticalValidinDB(context, essay));
        // Removing one leaves exactly the other.
        assertEquals(1, mgr.getStoreArticalsfromDB(context, new HashSet<String>()).size());
    }
}
