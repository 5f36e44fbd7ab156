/*
 * Tests the app-update path: the version check that login triggers, the flag Downloadupdate
 * derives from the server's version, and the DownloadManager request for a new package along with
 * what happens when it finishes. A local PushServer stub answers the version requests. External
 * storage is reported mounted before MainActivity launches, and a custom shadow lets the download
 * target a non-standard public folder.
 */
package com.cydelix.tangphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.galmeza.GalmeZaUtility;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.PushServer;
import stubs.QtLayer;

/**
 * The shadow applies to every test in the class, so downloadPackageInstall can set its destination
 * folder.
 */
@Config(shadows = VersionUpdateTest.LegacyStorageRequest.class)
public class VersionUpdateTest extends AppTestBase {
    private PushServer server;

    /**
     * Plays Android's legacy external storage, which an app targeting SDK 22 has: any public folder
     * may be the destination (Robolectric's own shadow allows only the standard folders).
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Resolves the public folder and creates it if missing. The base shadow then sets the
            // destination file from it, and the real request is returned so calls can chain.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new PushServer(0, 80, 30000).start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginChecksTheServerVersionAndTellsQt() throws Exception {
        server.versionNumber = "2.0.0";
        MainActivity.startPushMsgService(server.signHost(), "alice");
        // Server version 2.0.0 against the installed 1.0.0 gives status 2 to Qt; logging out sets
        // the status back to 0.
        assertEquals("OnVersionUpdateNotify(2)", QtLayer.await("OnVersionUpdateNotify", 10000));
        assertTrue(server.requests.contains("GET /account/mobile/getVersion/2/alice?null"));
        assertEquals(2, MainActivity.getVersionUpdateStatus());
        assertEquals(server.packageUrl, GalmeZaUtility.getVersionUpdateDownloadAdress(app));
        assertEquals("1.0.0", MainActivity.getCurrentAppVersion());
        MainActivity.stopPushMsgService();
        assertEquals(0, MainActivity.getVersionUpdateStatus());
    }

    @Test
    public void versionFlagFollowsTheServerAfterItsCookie() {
        Downloadupdate update = Downloadupdate.getInstance(app);
        String url = server.signHost() + "/account/mobile/getVersion/2/alice";
        // With no version set, the first check returns false. With 1.0.0, the installed version,
        // it returns true and the flag stays "0", even with forceUpdate on. With 1.1.0 the flag
        // becomes "1".
        assertFalse(update.getServerVersion(url));
        server.versionNumber = "1.0.0";
        assertTrue(update.getServerVersion(url));
        assertEquals("0", GalmeZaUtility.getVersionUpdateFlag(app));
        server.forceUpdate = true;
        assertTrue(update.getServerVersion(url));
        assertEquals("0", GalmeZaUtility.getVersionUpdateFlag(app));
        server.versionNumber = "1.1.0";
        assertTrue(update.getServerVersion(url));
        assertEquals("1", GalmeZaUtility.getVersionUpdateFlag(app));
    }

    private DownloadManager.Request download(String url) throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Counts existing requests first, so the wait ends only once the update's own request is
        // enqueued, even while other downloads exist.
        int before = shadowOf(dm).getRequestCount();
        MainActivity.downloadPackageInstall(url);
        idleUntil(() -> shadowOf(dm).getRequestCount() > before, 5000);
        // Picks the highest download id, so the row enqueued last, not the earlier unrelated
        // download, gives the request returned.
        try (Cursor row = dm.query(new DownloadManager.Query())) {
            long id = -1;
            while (row.moveToNext()) {
                id = Math.max(id, row.getLong(row.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
            return shadowOf(dm).getRequest(id);
        }
    }

    private void finish(DownloadManager.Request request, int status) {
        // Sets the row's status, then sends the completion broadcast, whose receiver runs when the
        // looper idles.
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
    }

    @Test
    public void downloadedPackageWithAnotherSignatureIsDeleted() throws Exception {
        // Another download is still running; only the update's own row counts.
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                new DownloadManager.Request(Uri.parse("http://127.0.0.1/files/other.zip")));
        DownloadManager.Request request = download("http://127.0.0.1/packages/tangphone-2.0.apk?t=5");
        assertEquals("会议客户端", shadowOf(request).getTitle());
        assertEquals("下载更新安装包", shadowOf(request).getDescription());
        // The file name is the URL's last path segment without its query: tangphone-2.0.apk?t=5
        // gives tangphone-2.0.apk.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/tangclient/packagedownload/tangphone-2.0.apk"));
        assertTrue(Downloadupdate.getInstance(app).isVersionUpdateRunning());
        File apk = new File(Environment.getExternalStorageDirectory() + "/tangclient/packagedownload", "tangphone-2.0.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // These bytes are not a package signed like the installed app, so on success the app
            // must delete the file and clear the running flag.
            out.write("not the installed app".getBytes());
        }
        finish(request, DownloadManager.STATUS_SUCCESSFUL);
        assertFalse(apk.exists());
        assertFalse(Downloadupdate.getInstance(app).isVersionUpdateRunning());
    }

    @Test
    public void failedDownloadClearsTheRunningFlag() throws Exception {
        // A failure status also ends the update run once the completion broadcast arrives.
        finish(download("http://127.0.0.1/packages/tangphone.apk"), DownloadManager.STATUS_FAILED);
        assertFalse(Downloadupdate.getInstance(app).isVersionUpdateRunning());
    }

    @Test
    public void noSdCardEnqueuesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity.downloadPackageInstall("http://127.0.0.1/packages/tangphone.apk");
        // With storage removed nothing is enqueued; the sleep and idle give any background work
        // time to post before the count is checked.
        Thread.sleep(200);
        idle();
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertFalse(Downloadupdate.getInstance(app).isVersionUpdateRunning());
    }
}
