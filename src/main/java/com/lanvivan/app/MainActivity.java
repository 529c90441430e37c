/*
 * Gates camera and microphone requests from the table web views, and hands friend-request links to
 * the plugin. requestTableMedia checks the page origin, maps each resource to a runtime permission
 * and asks only for the missing ones. finishRequest then grants only if every permission is held.
 * pending and requesting track the single request in flight. A friend link from a view intent is
 * stored, then opened once the bridge exists and the activity has resumed.
 */
package com.lanvivan.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    /**
     * The one web request waiting on the permission dialog; cleared when it finishes or the page
     * cancels it, so a late launcher result then does nothing.
     */
    private PermissionRequest pending;
    /**
     * True while the system permission dialog is up; any new request in that time is denied.
     */
    private boolean requesting;

    private final ActivityResultLauncher<String[]> mediaPermissions =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // The result map is ignored because finishRequest re-checks each permission itself.
            requesting = false;
            if (pending != null) finishRequest(pending);
        });

    void requestTableMedia(PermissionRequest request) {
        Uri origin = request.getOrigin();
        // Since && binds tighter than ||, the port test rejects only an explicit port other than
        // 443; -1 means no port in the URL.
        if (requesting || !"https".equals(origin.getScheme()) || !"tileclub.example".equals(origin.getHost()) || origin.getPort() != -1 && origin.getPort() != 443) {
            request.deny();
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = permissionFor(resource);
            // Any resource other than audio or video capture denies the whole request.
            if (permission == null) { request.deny(); return; }
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        pending = request;
        // When everything is already granted, no dialog is shown and the request is answered at
        // once.
        if (missing.isEmpty()) finishRequest(request);
        else {
            requesting = true;
            mediaPermissions.launch(missing.toArray(new String[0]));
        }
    }

    private String permissionFor(String resource) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
        return null;
    }

    /**
     * All or nothing: with camera allowed but microphone refused, both are denied.
     */
    private void finishRequest(PermissionRequest request) {
        pending = null;
        for (String resource : request.getResources())
            if (checkSelfPermission(permissionFor(resource)) != PackageManager.PERMISSION_GRANTED) { request.deny(); return; }
        request.grant(request.getResources());
    }

    void cancelTableMedia(PermissionRequest request) { if (request == pending) pending = null; }

    private String pendingFriend;

    private void receiveFriend(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        String value = intent.getData().toString();
        // Only https links on the allowed host with a final segment of 1 to 80 letters, digits,
        // underscores or hyphens are kept; others are dropped silently.
        if (value.matches("https://tileclub[.]example/friend-request/[A-Za-z0-9_-]{1,80}")) pendingFriend = value;
    }

    private void openPendingFriend() {
        // Stays pending until the bridge exists and the activity is not finishing; onPostResume
        // retries.
        if (pendingFriend == null || getBridge() == null || isFinishing()) return;
        UnionTable table = (UnionTable) getBridge().getPlugin("UnionTable").getInstance();
        table.openFriend(pendingFriend);
        pendingFriend = null;
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); receiveFriend(intent); openPendingFriend(); }
    @Override protected void onPostResume() { super.onPostResume(); openPendingFriend(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge with the registered plugins.
        registerPlugin(UnionTable.class);
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated activity does not reopen the link from its launch
        // intent.
        if (savedInstanceState == null) receiveFriend(getIntent());
    }
}
