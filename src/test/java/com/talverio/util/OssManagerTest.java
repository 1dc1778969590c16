/*
 * Checks that UploadManager uploads a file and later removes it from the object storage served by
 * ApiServer. The upload is queued and runs in FileUploadService, which the test has to start
 * itself. The file's URL is then polled until it is an http URL, fetched twice, and polled again
 * after the delete until it stops answering 200.
 */
package com.talverio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.talverio.service.FileUploadService;
import com.talverio.stubs.api.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class OssManagerTest {
    @Before
    public void startStorage() {
        // Called before each test only for its effect; the returned object is not used.
        ApiServer.shared();
    }

    @Test
    public void queuedUploadIsServedAtItsUrlUntilDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(app.getCacheDir(), "answer.png");
        byte[] content = "page 1 of the answer".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(image);
        out.write(content);
        out.close();

        // The last two arguments become the object key's folder and file name, as the URL asserted
        // below shows: 1001/9_0_1.png.
        UploadManager.getInstance().upload(app, image.getPath(), image.getPath(), "1001", "9_0_1.png");
        // Robolectric only records startService, so the service is built from the recorded intent
        // and onStartCommand is delivered with flags 0 and start id 1.
        Robolectric.buildService(FileUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String url = null;
        // Polls at most 100 times, about 10 s; idle() runs the main-thread callbacks that can set
        // the URL, and the loop ends as soon as getUrl returns an http URL.
        for (int i = 0; i < 100 && !AppUtils.isHttpUrl(url); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            url = UploadManager.getInstance().getUrl(image.getPath());
        }
        assertEquals("http://talverio.oss.example/1001/9_0_1.png", url);
        assertArrayEquals(content, fetch(url));
        // The rotation an image URL carries is an image-process query the storage ignores.
        assertArrayEquals(content, fetch(OssManager.setRotation(url, 90)));

        UploadManager.getInstance().delete(app, image.getPath());
        int status = 200;
        // Deletion is also asynchronous, so the URL is polled until the status is no longer 200;
        // any other status ends the loop, and only 404 passes.
        for (int i = 0; i < 100 && status == 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            status = ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        }
        assertEquals(404, status);
    }

    /**
     * Fails unless the status is 200, then copies the whole body through a 4 KB buffer until
     * read() returns -1 at the end of the stream.
     */
    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
