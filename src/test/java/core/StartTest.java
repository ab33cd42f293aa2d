/*
 * Launches the app and checks that a showing consent dialog names the app. It then calls one known
 * Agreement method and two unknown names, and each call answers code 1.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import res.R;

public class StartTest extends BridgeTest {
    @Test
    public void startShowsConsentAndBridgeAnswersPage() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.content)).getText().toString().contains("LT App"));

        assertEquals("1 ", call("Agreement", "agreed", "{}"));
        // Null params are accepted. For an unknown plugin, the message names the method, not the
        // plugin.
        assertEquals("1 no method nothing", call("Agreement", "nothing", null));
        assertEquals("1 no method agreed", call("Nothing", "agreed", "{}"));
    }
}
