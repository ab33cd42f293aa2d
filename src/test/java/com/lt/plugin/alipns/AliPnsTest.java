/*
 * Robolectric tests of the AliPns plugin through the bridge, reading the auth service's recorded
 * state (its key, whether the login page shows and the UI settings it received) and queueing its
 * next answer with answerNext. They check that every call is refused until a key is set, that the
 * login parameters map onto service settings, and how each result code decides the bridge code and
 * whether the page closes.
 */
package com.lt.plugin.alipns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import core.BridgeTest;

public class AliPnsTest extends BridgeTest {
    /**
     * The service's answer when no other answer has been queued with answerNext.
     */
    private static final String NO_NETWORK = "{\"code\":\"-1\",\"msg\":\"no carrier network\"}";

    private PhoneNumberAuthHelper service() {
        // Returns the service whose state the plugin has set, so the test can read that state.
        return PhoneNumberAuthHelper.getInstance(activity, null);
    }

    private void launchWithKey() {
        launch();
        // A valid key gives code 0 with null data and is handed to the service.
        assertEquals("0 null", call("AliPns", "setAuthSDKInfo", "{\"key\": \"k1\"}"));
        assertEquals("k1", service().key);
    }

    /** getLoginToken with a 5 s timeout; the service answers at the 10 s floor. */
    private String login(String params) {
        assertNull(call("AliPns", "getLoginToken", params));
        assertTrue(service().loginPageShown);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The answer must not arrive before 10000 ms: at 9999 ms the loading dialog still shows
        // and no result exists, and 1 ms later both change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertTrue(loading.isShowing());
        assertNull(result());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(loading.isShowing());
        return result();
    }

    @Test
    public void everyCallRefusesUntilAKeyIsSet() {
        launch();
        // A missing key and an empty key are both refused, and no key reaches the service.
        assertEquals("1 missing key", call("AliPns", "setAuthSDKInfo", "{}"));
        assertEquals("1 missing key", call("AliPns", "setAuthSDKInfo", "{\"key\": \"\"}"));
        // Every other method gives this code 1 error while no key has been set.
        assertEquals("1 not call setAuthSDKInfo successful", call("AliPns", "checkAuthEnvEnable", "{}"));
        assertEquals("1 not call setAuthSDKInfo successful", call("AliPns", "getLoginToken", "{}"));
        assertNull(service().key);
    }

    @Test
    public void checkAuthEnvEnableAnswersTheService() {
        launchWithKey();
        // A failed check answers code 2 with the service's JSON; once 600024 is queued, the check
        // answers 0 with null data.
        assertEquals("2 " + NO_NETWORK, call("AliPns", "checkAuthEnvEnable", "{}"));
        service().answerNext(true, "600024", "ok");
        assertEquals("0 null", call("AliPns", "checkAuthEnvEnable", "{}"));
    }

    @Test
    public void loginPageGetsSettingsAndFailureClosesIt() {
        launchWithKey();
        // With no answer queued the login fails with code 1, and the page is closed afterwards.
        assertEquals("1 " + NO_NETWORK, login("{\"titleText\": \"Login\", \"showLogo\": true, \"loginButtonText\": \"Go\","
                + " \"privacy1Text\": \"Terms\", \"privacy1Url\": \"https://t\", \"privacy2Text\": \"No url\", \"timeout\": 5}"));
        assertFalse(service().loginPageShown);
        Map<String, Object> settings = service().authUIConfig.settings;
        // Mapping shown here: titleText becomes navText, showLogo true becomes logoHidden false,
        // an absent slogan hides it, and privacy1 joins its text and url with a space.
        assertEquals("Login", settings.get("navText"));
        assertEquals(false, settings.get("logoHidden"));
        assertEquals("plg_alipns", settings.get("logoImgPath"));
        assertEquals(true, settings.get("sloganHidden"));
        assertEquals("Go", settings.get("logBtnText"));
        assertEquals("Terms https://t", settings.get("appPrivacyOne"));
        // A privacy link without a url is left out, and without privacyPrefixText no privacyBefore
        // is set.
        assertFalse(settings.containsKey("appPrivacyTwo"));
        assertFalse(settings.containsKey("privacyBefore"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, settings.get("screenOrientation"));
    }

    @Test
    public void tokenCodesGiveResultsAndCloseThePage() {
        launchWithKey();
        String ret = "{\"code\":\"600000\",\"msg\":\"token\"}";
        service().answerNext(true, "600000", "token");
        // Code 600000 gives bridge code 0 with the service JSON and closes the page.
        assertEquals("0 " + ret, login("{\"timeout\": 5}"));
        assertFalse(service().loginPageShown);

        service().answerNext(true, "700000", "cancel");
        // Code 700000 gives bridge code 2 and closes the page.
        assertEquals("2 {\"code\":\"700000\",\"msg\":\"cancel\"}", login("{}"));
        assertFalse(service().loginPageShown);

        service().answerNext(true, "600002", "again");
        // Code 600002 gives bridge code 3 and leaves the login page open.
        assertEquals("3 {\"code\":\"600002\",\"msg\":\"again\"}", login("{}"));
        assertTrue(service().loginPageShown);
    }
}
