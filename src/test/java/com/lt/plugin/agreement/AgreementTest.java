/*
 * Robolectric tests that drive the Agreement plugin through the bridge and inspect the dialogs it
 * shows: the start-up consent dialog, its links to bottom sheets holding bundled pages, the saved
 * consent flag, exit on refusal and the landscape layout. Each call's text is compared as the
 * code, a space and the data, and is null while the plugin has not answered yet. Saving consent
 * before launch keeps the start-up dialog out of the way.
 */
package com.lt.plugin.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import core.BridgeTest;
import core.PluginUtils;

import res.R;

public class AgreementTest extends BridgeTest {
    /**
     * The dialog most recently shown, as Robolectric records it.
     */
    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * With consent already saved, launch shows no start-up dialog, so the latest dialog is one
     * that a call opened.
     */
    private void launchAgreed() {
        PluginUtils.setAgreed(RuntimeEnvironment.getApplication(), true);
        launch();
    }

    /**
     * Idles after the click so that work posted by the click, including answers to the page,
     * finishes before the asserts.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Calls the sheet method and returns the URL that the newest dialog's web_view loaded last.
     */
    private String sheetUrl(String method) {
        call("Agreement", method, "{}");
        return shadowOf((WebView) latestDialog().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void startConsentAgreeAnswersPendingOnAgree() {
        // No consent is saved, so launch shows the start-up dialog, and onAgree waits for the
        // user's answer instead of answering.
        launch();
        Dialog consent = latestDialog();
        assertNull(call("Agreement", "onAgree", "{}"));
        // A second onAgree under a new id replaces the first one that is still waiting.
        callbackId = "8";
        assertNull(call("Agreement", "onAgree", "{}"));
        click(consent, R.id.agree);
        assertFalse(consent.isShowing());
        assertTrue(PluginUtils.isAgreed(activity));
        // only the newer onAgree is answered
        assertEquals("0 ", result());
        // Once consent is saved, onAgree answers at once with code 0 and empty data.
        assertEquals("0 ", call("Agreement", "onAgree", "{}"));
    }

    @Test
    public void agreementDialogAgreesOnceAndKeepsOneDialog() {
        // The agreement method shows the dialog even when consent is already saved, and neither
        // back nor an outside tap can dismiss it.
        launchAgreed();
        assertNull(call("Agreement", "agreement", "{}"));
        Dialog consent = latestDialog();
        assertTrue(consent.isShowing());
        assertFalse(shadowOf(consent).isCancelable());
        assertFalse(shadowOf(consent).isCancelableOnTouchOutside());
        TextView content = consent.findViewById(R.id.content);
        assertEquals("Welcome to LT App. Please read the User Agreement and the Privacy Policy. Tap Agree to start using LT App.",
                content.getText().toString());

        // A second call while the dialog is showing reuses it, so one dialog has been shown in
        // total.
        assertNull(call("Agreement", "agreement", "{}"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(consent, R.id.agree);
        assertEquals("0 ", result());
        assertFalse(consent.isShowing());
        // dismissed, so a later call shows a new dialog
        call("Agreement", "agreement", "{}");
        // A dismissed dialog is not reused; the next call builds and shows a new one.
        assertTrue(latestDialog() != consent && latestDialog().isShowing());
    }

    @Test
    public void disagreeEndsTheProcess() {
        launch();
        // The replacement SecurityManager turns System.exit into a SecurityException carrying the
        // status, and it allows every other permission so the previous manager can be restored in
        // finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            latestDialog().findViewById(R.id.disagree).performClick();
            fail("no exit");
        } catch (SecurityException e) {
            // Disagreeing exits with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // A refusal never saves consent.
        assertFalse(PluginUtils.isAgreed(activity));
    }

    @Test
    public void consentLinksOpenSheetsInApp() {
        launch();
        TextView content = latestDialog().findViewById(R.id.content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // Two links in order: the user agreement first, then the privacy policy.
        assertEquals(2, links.length);
        links[0].onClick(content);
        // A link opens a BottomSheetDialog that shows the bundled page.
        assertTrue(latestDialog() instanceof BottomSheetDialog);
        assertEquals("file:///android_asset/agreement.html",
                shadowOf((WebView) latestDialog().findViewById(R.id.web_view)).getLastLoadedUrl());
        links[1].onClick(content);
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((WebView) latestDialog().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void agreedSavesAndReports() {
        launch();
        // An explicit value is saved and reported, and {} reports the saved flag: true gives 0,
        // then {} gives 0, false gives 1, then {} gives 1.
        assertEquals("0 ", call("Agreement", "agreed", "{\"agreed\": true}"));
        assertEquals("0 ", call("Agreement", "agreed", "{}"));
        assertEquals("1 ", call("Agreement", "agreed", "{\"agreed\": false}"));
        assertEquals("1 ", call("Agreement", "agreed", "{}"));
    }

    @Test
    public void sheetsLoadBundledPageForLocaleAndFallBackOnError() {
        launchAgreed();
        assertEquals("file:///android_asset/agreement.html", sheetUrl("userAgreement"));
        Dialog sheet = latestDialog();
        WebView web = sheet.findViewById(R.id.web_view);
        // A load error with code -2 reloads the same bundled page in the sheet.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://example.com/");
        assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());
        click(sheet, R.id.close);
        assertFalse(sheet.isShowing());

        // Launching again picks up the new locale: zh-rCN selects the -zh page and zh-rHK selects
        // the -zh-tw page, while the default locale uses the plain name.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        launch();
        assertEquals("file:///android_asset/privacy-zh.html", sheetUrl("userPrivacy"));
        RuntimeEnvironment.setQualifiers("zh-rHK");
        launch();
        assertEquals("file:///android_asset/agreement-zh-tw.html", sheetUrl("userAgreement"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeExpandsSheetAndWidensDialog() {
        launch();
        // Expects 800 * 470 / 1000, which is 376 px.
        assertEquals(800 * 470 / 1000, latestDialog().getWindow().getAttributes().width);
        call("Agreement", "userPrivacy", "{}");
        // In landscape the bottom sheet opens already expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, ((BottomSheetDialog) latestDialog()).getBehavior().getState());
    }
}
