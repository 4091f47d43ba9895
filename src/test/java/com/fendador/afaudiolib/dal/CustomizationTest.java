/*
 * Builds Customization objects from a results JSON through look() and checks how colours are
 * normalised or refused, that only a client_id makes a look, and which fields are dropped or given
 * defaults. The last test checks how a Report turns its fields into request parameters.
 */
package com.fendador.afaudiolib.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** The rules of reading a customer's look and of the report's fields. */
@RunWith(RobolectricTestRunner.class)
public class CustomizationTest {

    /**
     * Places the given JSON as the value of results, the object that Customization.factory reads;
     * passing "null" gives a JSON null there.
     */
    static Customization look(String results) throws Exception {
        return Customization.factory(new JSONObject("{\"results\":" + results + "}"));
    }

    @Test
    public void coloursAreNormalizedAndMayNotRepeat() throws Exception {
        Customization look = look("{\"client_id\":7,\"primary_color\":\"#F0A\",\"secondary_color\":\"ff00aaff00aa\","
                + "\"background_color\":\"#00695C\"}");
        assertEquals("FFFF00AA", look.primaryColor);            // each digit doubled
        assertEquals("ff00aaff", look.secondaryColor);               // cut to eight digits
        // Six digits get FF in front, so 00695C becomes FF00695C; this background counts as
        // custom, while E7E7E7 below does not.
        assertEquals("FF00695C", look.backgroundColor);
        assertTrue(look.hasCustomBackground());

        look = look("{\"client_id\":7,\"primary_color\":\"#1A2B3C\",\"secondary_color\":\"1A2B3C\",\"background_color\":\"E7E7E7\"}");
        assertEquals(Customization.COLOR_DEFAULT, look.secondaryColor);   // same as the primary colour
        assertFalse(look.hasCustomBackground());
    }

    @Test
    public void onlyACustomerIdMakesALookAndBadLinksAreDropped() throws Exception {
        assertFalse(look("null").hasCustomizations);
        assertFalse(look("{\"app_title\":\"No id\"}").hasCustomizations);

        // A logo given as the text null becomes a null URL, a skip duration of 0 becomes -1, and
        // only the menu link that is a valid URL is kept.
        Customization look = look("{\"client_id\":8,\"logo_image_url\":\"null\",\"full_page_ad_skip_duration\":0,"
                + "\"additional_menu_link_urls\":{\"Menu\":\"http://127.0.0.1:8089/pages/menu.html\",\"Bad\":\"not a link\"}}");
        assertTrue(look.hasCustomizations);
        assertNull(look.logoImageUrl);
        assertEquals(-1, look.fullPageAdSkipDuration);
        assertEquals(Collections.singletonMap("Menu", "http://127.0.0.1:8089/pages/menu.html"), look.additionalMenuLinks);
    }

    @Test
    public void reportFieldsSendNullsAsTextAndLeaveOutAnEmptyExtra() {
        Report report = new Report("AF1001", null, 3, "0.0", "0.0", "id", "10.0.2.15", "02:00", "UTC",
                "dev", "model", "brand", "35", "app", "4.7", Report.ReportType.ADS);
        report.extraData = "";
        Map<String, String> params = report.getParams();
        // A null ip is sent as the text null, while an empty extraData leaves the extra key out
        // entirely.
        assertEquals("null", params.get("ip"));
        assertEquals("ads", params.get("tracking_event"));
        assertFalse(params.containsKey("extra"));
        report.extraData = "[1,2]";
        assertEquals("[1,2]", report.getParams().get("extra"));
    }
}
