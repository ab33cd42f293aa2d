/*
 * Drives the Scan plugin through the page bridge under Robolectric: the full-screen scan screen,
 * refusal of the camera permission, the embedded scanner strip and decoding an image file. Each
 * test launches the activity, sends startScan or decodeBitmap through call(), and reads answers
 * with result(), which yields each answer once. The strip tests feed synthetic frames to the stub
 * RemoteView and use wait() to step the main looper clock across the scanner's pause windows.
 * Every answer here has code 0, and empty data means no code was found.
 */
package com.lt.plugin.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import core.BridgeTest;

public class ScanTest extends BridgeTest {
    private void launchWithCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
    }

    /** A screen-sized camera frame with a QR code of text whose top edge is at top. */
    private static Bitmap frame(String text, int top) throws Exception {
        // For these short texts the matrix is 120 square, quiet zone included. Only its set
        // modules are painted, so the code fills columns 100 to 219 and rows top to top+119 of the
        // white 320x470 frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        for (int y = 0; y < code.getHeight(); ++y) {
            for (int x = 0; x < code.getWidth(); ++x) {
                if (code.get(x, y)) {
                    frame.setPixel(100 + x, top + y, Color.BLACK);
                }
            }
        }
        return frame;
    }

    private RemoteView camera() {
        // Assumes the scanner view is the container's first child, as the strip tests assert
        // before calling this.
        return (RemoteView) ((ViewGroup) activity.getContainer().getChildAt(0)).getChildAt(0);
    }

    private static void wait(int millis) {
        // Steps the paused main looper clock by millis and runs every task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scanScreenAnswersItsResultOrEmpty() {
        launchWithCamera();
        // The answer is null because it only comes once the scan screen returns its result.
        assertNull(call("Scan", "startScan", "{}"));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(801, screen.requestCode);
        // The Parcelable HmsScan travels as the SCAN_RESULT extra, and its originalValue becomes
        // the answer's data.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new HmsScan("hello")));
        assertEquals("0 hello", result());

        call("Scan", "startScan", "{}");
        // A cancelled screen with no data intent still answers, with empty data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("0 ", result());
    }

    @Test
    public void cameraAskedThenDeniedGivesToastAndEmpty() {
        launch();
        assertNull(call("Scan", "startScan", "{}"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED. The refusal is handed straight to the activity,
        // because Robolectric records permission requests but never answers them itself.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("0 ", result());
        assertEquals("Scanning needs the camera permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void embeddedScannerReportsCodesInItsStripThenPauses() throws Exception {
        launchWithCamera();
        assertNull(call("Scan", "startScan", "{\"height\": 200, \"position\": \"bottom\", \"interval\": 500}"));
        assertTrue(activity.getContainer().getChildAt(0) instanceof ScanView);
        // A 200-pixel bottom strip leaves the WebView a bottom margin of 199, one less than the
        // height.
        assertEquals(199, ((ViewGroup.MarginLayoutParams) webView().getLayoutParams()).bottomMargin);
        // The code sits in rows 40 to 159, and the test expects that to fall outside the bottom
        // strip's bounding box, so the crop holds no code.
        camera().onFrame(frame("top", 40));
        assertNull(result());
        camera().onFrame(frame("bottom", 300));
        assertEquals("0 bottom", result());
        // The 500 ms interval pauses scanning right after a result. This identical frame, still
        // unanswered after 499 ms, is ignored, and one more millisecond ends the pause.
        camera().onFrame(frame("bottom", 300));
        wait(499);
        assertNull(result());
        wait(1);
        camera().onFrame(frame("again", 300));
        assertEquals("0 again", result());

        // a later call takes over the results; below 200 ms the pause is 1000 ms
        callbackId = "9";
        call("Scan", "startScan", "{\"height\": 200, \"position\": \"bottom\", \"interval\": 100}");
        // This lets any pause left from the earlier 500 ms interval run out, so the next frame
        // tests the new call alone.
        wait(500);
        camera().onFrame(frame("new", 300));
        assertEquals("0 new", result());
        wait(999);
        camera().onFrame(frame("new", 300));
        assertNull(result());
        wait(1);
        // The 1000 ms pause is over, so the null that follows can only come from the activity
        // pause reaching the scanner.
        controller.pause();
        camera().onFrame(frame("paused", 300));
        assertNull(result());
        controller.resume();
        camera().onFrame(frame("resumed", 300));
        assertEquals("0 resumed", result());
    }

    @Test
    public void embeddedScannerActions() throws Exception {
        launchWithCamera();
        // Before any strip exists, status gives no answer at all.
        assertNull(call("Scan", "startScan", "{\"action\": \"status\"}"));
        call("Scan", "startScan", "{\"height\": 200}");
        // Without a position the strip goes at the top, so the top margin takes the 199.
        assertEquals(199, ((ViewGroup.MarginLayoutParams) webView().getLayoutParams()).topMargin);
        assertEquals("0 {\"scanning\":true,\"light\":false}", call("Scan", "startScan", "{\"action\": \"status\"}"));
        call("Scan", "startScan", "{\"action\": \"light\"}");
        call("Scan", "startScan", "{\"action\": \"pause\"}");
        // The light starts off, so one light action turns it on. Pausing stops scanning but leaves
        // the light alone.
        assertEquals("0 {\"scanning\":false,\"light\":true}", call("Scan", "startScan", "{\"action\": \"status\"}"));
        // Rows 40 to 159 lie inside the top strip. The null is therefore due to the pause, as the
        // same frame answering after resume shows.
        camera().onFrame(frame("top", 40));
        assertNull(result());
        call("Scan", "startScan", "{\"action\": \"resume\"}");
        camera().onFrame(frame("top", 40));
        assertEquals("0 top", result());

        call("Scan", "startScan", "{\"action\": \"remove\"}");
        assertEquals(1, activity.getContainer().getChildCount());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) webView().getLayoutParams()).topMargin);
        assertNull(call("Scan", "startScan", "{\"action\": \"status\"}"));
        // Runs the rest of the lifecycle with the strip already removed, and passes only if
        // nothing throws.
        controller.pause().stop().destroy();
    }

    @Test
    public void decodeBitmapGivesFirstCodeOrEmpty() throws Exception {
        launch();
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame("https://example.com/code", 40).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("0 https://example.com/code", call("Scan", "decodeBitmap", "{\"path\": \"" + file + "\"}"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A fresh ARGB_8888 bitmap is all zero pixels and holds no code, so the overwritten
            // file decodes to empty data.
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("0 ", call("Scan", "decodeBitmap", "{\"path\": \"" + file + "\"}"));
    }
}
