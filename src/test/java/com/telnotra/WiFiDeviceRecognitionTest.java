/*
 * Table tests of WiFiDeviceRecognition. A gateway address and an SSID give a numeric device type,
 * which becomes the current type, and either a handler of a set class or null for types that are
 * switched off. assertRecognised checks both results of each call. The last test checks that
 * isDevAvailable agrees with which types give a handler and that it is false outside the range of
 * codes used here.
 */
package com.telnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.util.WiFiHandler;
import com.util.WiFiHandlerAnyka;
import com.util.WiFiHandlerBK;
import com.util.WiFiHandlerBWDev;
import com.util.WiFiHandlerBWNDev;
import com.util.WiFiHandlerFHW60Dev;
import com.util.WiFiHandlerFHW60KDev;
import com.util.WiFiHandlerW10Dev;
import com.util.WiFiHandlerX60Dev;
import com.util.WiFiHandlerX60NDev;
import com.util.WiFiHandlerXR872;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WiFiDeviceRecognitionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void assertRecognised(String ip, String ssid, int type, Class<? extends WiFiHandler> handlerClass) {
        // The call sets the current type as well as returning the handler, so the type is read
        // back right after it.
        WiFiHandler handler = WiFiDeviceRecognition.getWiFiHandler(context, ip, ssid);
        assertEquals(ip + " " + ssid, type, WiFiDeviceRecognition.getCurrentDevType());
        if (handlerClass == null) {
            assertNull(ip + " " + ssid, handler);
        } else {
            // assertSame on the class needs the exact handler class; a subclass would fail.
            assertSame(ip + " " + ssid, handlerClass, handler.getClass());
        }
    }

    @Test
    public void eachAddressRuleGivesItsTypeAndHandler() {
        // Each line is one address rule with a plain SSID; the expected codes are those the
        // recognition returns.
        assertRecognised("192.168.10.123", "w10", 2, WiFiHandlerW10Dev.class);
        assertRecognised("172.16.10.1", "drone", 0, WiFiHandlerFHW60Dev.class);
        assertRecognised("192.168.0.1", "anyka", 5, WiFiHandlerAnyka.class);
        assertRecognised("192.168.1.1", "bw", 7, WiFiHandlerBWDev.class);
        assertRecognised("192.168.99.1", "bwn", 11, WiFiHandlerBWNDev.class);
        assertRecognised("172.18.10.1", "fh", 9, WiFiHandlerFHW60KDev.class);
        assertRecognised("192.168.101.1", "x60", 10, WiFiHandlerX60Dev.class);
        assertRecognised("192.168.201.1", "x60n", 14, WiFiHandlerX60NDev.class);
        assertRecognised("192.168.18.1", "bk", 16, WiFiHandlerBK.class);
        assertRecognised("192.168.28.1", "xr", 17, WiFiHandlerXR872.class);
    }

    @Test
    public void ssidWordsPickTheType() {
        for (String ssid : new String[]{"CX-10", "X-SPY 2", "SpyForce", "LS-128", "SmartFly"}) {
            // With the plain SSID "drone", the same address gives type 0 above; these words change
            // the type to 3 but keep the same handler class.
            assertRecognised("172.16.10.1", ssid, 3, WiFiHandlerFHW60Dev.class);
        }
        // the mjx SSID claims 192.168.1.1 before the plain rule does; type 4 is switched off
        assertRecognised("192.168.1.1", "MJX-X600", 4, null);
        // substring matching: a longer address holding a known one is claimed by it
        assertRecognised("192.168.0.10", "anyka", 5, WiFiHandlerAnyka.class);
    }

    @Test
    public void refusalsKeepTheCode() {
        // An empty or null SSID is refused with -1, even for an address that is known.
        assertRecognised("192.168.0.1", "", -1, null);
        assertRecognised("192.168.0.1", null, -1, null);
        assertRecognised("10.0.0.1", "home", -1, null);
        // switched-off types give no handler but their code stays
        assertRecognised("192.168.10.99", "w10", 1, null);
        assertRecognised("192.168.4.1", "esp", 6, null);
        assertRecognised("172.17.10.1", "fh90", 8, null);
        WiFiDeviceRecognition.disconnect();
        // disconnect resets the current type to -1.
        assertEquals(-1, WiFiDeviceRecognition.getCurrentDevType());
    }

    @Test
    public void isDevAvailableFollowsTheConfigurationInRange() {
        // Types 0 and 17 give handlers above and are available, while 1 and 15 are not. -1 and 18
        // lie just outside the codes 0 to 17 used in these tests.
        assertTrue(WiFiDeviceRecognition.isDevAvailable(0));
        assertTrue(WiFiDeviceRecognition.isDevAvailable(17));
        assertFalse(WiFiDeviceRecognition.isDevAvailable(1));
        assertFalse(WiFiDeviceRecognition.isDevAvailable(15));
        assertFalse(WiFiDeviceRecognition.isDevAvailable(-1));
        assertFalse(WiFiDeviceRecognition.isDevAvailable(18));
    }
}
