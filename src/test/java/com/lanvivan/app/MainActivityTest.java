/*
 * Checks MainActivity's launch, link handling and camera and microphone permissions under
 * Robolectric, always starting it through Host. A friend-request VIEW link opens a table dialog,
 * and a later link replaces it through onNewIntent. Permission tests hand a Request to the table
 * WebView's WebChromeClient, then answer the resulting system prompt with answerPrompt, so the
 * activity's result callback runs as it does on a device.
 */
package com.lanvivan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The base link the tests vary: an extra path segment, a query, another host or an over-long
     * token must all open nothing.
     */
    private static final String FRIEND = "https://tileclub.example/friend-request/Ab_9-x";
    /**
     * Together these two resources should make the activity prompt for RECORD_AUDIO and CAMERA, in
     * that order.
     */
    private static final String[] MEDIA = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};

    private static Intent view(String link) { return new Intent(Intent.ACTION_VIEW, Uri.parse(link)); }

    @Test
    public void launchRegistersUnionTableAndLoadsThePage() {
        MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.getBridge().getPlugin("UnionTable").getInstance() instanceof UnionTable);
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNull(Host.shown());
    }

    @Test
    public void friendLinkOpensATableAndReplacesAnOpenOne() {
        MainActivity activity = Host.start(view(FRIEND));
        Dialog first = Host.shown();
        assertEquals(FRIEND, shadowOf(Host.webView(first)).getLastLoadedUrl());
        // A second link must dismiss the first table and show a new one with the new URL, not
        // stack two dialogs.
        activity.onNewIntent(view(FRIEND + "2"));
        assertFalse(first.isShowing());
        assertEquals(FRIEND + "2", shadowOf(Host.webView(Host.shown())).getLastLoadedUrl());
    }

    @Test
    public void otherLinksOpenNothing() {
        MainActivity activity = Host.start(view("https://tileclub.example.net/friend-request/abc"));
        // Each intent here should be ignored: a path past the token, a query string, an
        // 81-character token and a SEND action instead of VIEW, as well as the start link whose
        // host only ends with the club's name.
        for (Intent intent : new Intent[] {view(FRIEND + "/more"), view(FRIEND + "?x=1"), view("https://tileclub.example/friend-request/" + "a".repeat(81)), new Intent(Intent.ACTION_SEND, Uri.parse(FRIEND))})
            activity.onNewIntent(intent);
        assertNull(Host.shown());
    }

    /** A page's request as the table's WebView hands it to its WebChromeClient; answer is what the app said. */
    private static class Request extends PermissionRequest {
        /**
         * A null answer means the app has neither granted nor denied yet.
         */
        final Uri origin; final String[] resources; String answer;
        Request(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        /**
         * Only the count of granted resources is kept, so "granted 2" means both media were
         * granted.
         */
        @Override public void grant(String[] granted) { answer = "granted " + granted.length; }
        @Override public void deny() { answer = "denied"; }
    }

    /**
     * Read again on every call, because Host.shown returns the latest showing dialog and its
     * WebView's client.
     */
    private static WebChromeClient tableChrome() { return shadowOf(Host.webView(Host.shown())).getWebChromeClient(); }

    /** The user grants these permissions; the open system prompt is answered as the system does. */
    private static void answerPrompt(Activity activity, String... granted) throws Exception {
        // Precondition: the activity must have opened a prompt, or prompt is null and the next
        // lines fail.
        PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[prompt.requestedPermissions.length];
        // Results come from checkSelfPermission after granting, so a permission left out of
        // granted reports PERMISSION_DENIED, as the system reports a refusal.
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(prompt.requestedPermissions[i]);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, prompt.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public, so reflection is used to deliver the
        // result with the prompt's own request code, the way the system returns it.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, prompt.requestCode, data);
    }

    @Test
    public void mediaIsGrantedOnlyWhenEveryPermissionIsHeld() throws Exception {
        MainActivity activity = Host.start(view(FRIEND));
        Request request = new Request("https://tileclub.example", MEDIA);
        tableChrome().onPermissionRequest(request);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Request second = new Request("https://tileclub.example", MEDIA);
        // A second request while the prompt is still open is denied at once and leaves the first
        // one pending.
        tableChrome().onPermissionRequest(second);
        assertEquals("denied", second.answer);
        assertNull(request.answer);
        // Granting only audio leaves camera missing, so the first request is denied as a whole.
        answerPrompt(activity, Manifest.permission.RECORD_AUDIO);
        assertEquals("denied", request.answer);

        // An explicit :443 still counts as the same origin. Audio is already held and camera is
        // granted now, so both resources are granted.
        Request again = new Request("https://tileclub.example:443", MEDIA);
        tableChrome().onPermissionRequest(again);
        answerPrompt(activity, Manifest.permission.CAMERA);
        assertEquals("granted 2", again.answer);
        // With both permissions held, no prompt opens and the single resource is granted at once.
        Request held = new Request("https://tileclub.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        tableChrome().onPermissionRequest(held);
        assertEquals("granted 1", held.answer);
    }

    @Test
    public void otherMediaRequestsAreDenied() {
        Host.start(view(FRIEND));
        // Denied cases: MIDI sysex alongside audio, another host, plain http and port 8443.
        for (Request request : new Request[] {new Request("https://tileclub.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX),
                new Request("https://other.example", MEDIA), new Request("http://tileclub.example", MEDIA), new Request("https://tileclub.example:8443", MEDIA)}) {
            tableChrome().onPermissionRequest(request);
            assertEquals("denied", request.answer);
        }
    }

    @Test
    public void aCanceledRequestIsNotAnswered() throws Exception {
        MainActivity activity = Host.start(view(FRIEND));
        Request request = new Request("https://tileclub.example", MEDIA);
        tableChrome().onPermissionRequest(request);
        // Once canceled, the request must get no answer even after the user grants both
        // permissions.
        tableChrome().onPermissionRequestCanceled(request);
        answerPrompt(activity, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertNull(request.answer);
    }
}
