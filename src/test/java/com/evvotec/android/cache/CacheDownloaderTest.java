/*
 * Exercises the product and calculator cache downloaders against the local backend. The tests
 * check the files written to the cache, the progress broadcasts, the stored last download date and
 * the requests the backend saw. A receiver registered before each test collects every progress
 * message in order. The TestSupport rule runs AsyncTasks inline, so one idle after download()
 * completes a run. One test reruns with unchanged data; the other swaps in a backend that serves a
 * hand-written calculator file.
 */
package com.evvotec.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvotec.android.TestSupport;
import com.evvotec.android.utils.CommonUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CacheDownloaderTest {

    private static final String IMAGES = "http://127.0.0.1:18765/images/";

    @Rule
    public TestSupport support = new TestSupport();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> progress = new ArrayList<String>();

    @Before
    public void listenToProgress() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getStringExtra(CacheDownloader.EXTRA_MESSAGE));
            }
        }, new IntentFilter(CacheDownloader.ACTION_PROGRESS));
    }

    private static boolean cached(String image) {
        // Mirrors the cache naming: every character outside letters, digits, dot, underscore and
        // dash becomes "_", so the URL's ending "/images/matt.png" becomes "_images_matt.png".
        return new File(FileCache.getCachePath((IMAGES + image).replaceAll("[^A-Za-z0-9._-]", "_"))).isFile();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void productsAndImagesAreCachedThenKeptWhenUnchanged() throws Exception {
        new ProductCacheDownloader().download();
        TestSupport.idle();

        String json = read("stubs/backend/data/products.json");
        assertEquals(json, read(FileCache.getCachePath(ProductCacheDownloader.JSONFILE)));
        assertTrue(cached("matt.png") && cached("silk.png") && cached("masonry.png"));
        // The date is in milliseconds. It stays 0 after a failed run, so a positive value marks
        // this run as completed.
        long firstRun = CommonUtils.getLastDownloadDate("Products");
        assertTrue(firstRun > 0);
        assertTrue(progress.contains("Load productimages finished successful"));

        // The next run asks for changes only; the empty answer keeps the cache and succeeds.
        Thread.sleep(5);
        // The 5 ms pause above makes the second run's stored date strictly later than firstRun,
        // which the last assertion needs.
        new ProductCacheDownloader().download();
        TestSupport.idle();
        List<String> requests = support.backend.getRequests();
        // The request carries the first run's date in seconds: a stored 12345 ms is sent as
        // lastUpdated=12.
        assertTrue(requests.get(requests.size() - 1).endsWith("&lastUpdated=" + firstRun / 1000));
        assertEquals(json, read(FileCache.getCachePath(ProductCacheDownloader.JSONFILE)));
        assertTrue(CommonUtils.getLastDownloadDate("Products") > firstRun);
    }

    @Test
    public void missingSectionFailsTheRunAndAFailedImageIsReported() throws Exception {
        // Builds a data folder holding apps.txt, two of the three referenced images, and a
        // calculator file that has no SubCategories section.
        File data = folder.newFolder("data");
        Files.copy(new File("stubs/backend/data/apps.txt").toPath(), new File(data, "apps.txt").toPath());
        new File(data, "images").mkdir();
        for (String image : new String[] { "walls.png", "matt.png" }) {
            Files.copy(new File("stubs/backend/data/images", image).toPath(), new File(data, "images/" + image).toPath());
        }
        Files.write(new File(data, "calculator.json").toPath(), ("{\"MainCategories\": [{\"1\": {\"imageUrl\": \"" + IMAGES
                + "walls.png\"}}, {\"2\": {\"imageUrl\": \"" + IMAGES + "lost.png\"}}], \"Products\": [{\"ImageUrl\": \""
                + IMAGES + "matt.png\"}]}").getBytes(StandardCharsets.UTF_8));
        // The rule's server is replaced by one serving this folder, and the field is reassigned so
        // that the rule's after() stops the new server.
        support.backend.stop();
        support.backend = BackendServer.start(data);

        new CalculatorCacheDownloader().download();
        TestSupport.idle();

        assertTrue(cached("walls.png") && cached("matt.png"));
        assertFalse(cached("lost.png"));
        // lost.png has no file in the folder, so its download fails and the backend records its
        // URL as the first failure.
        assertEquals(IMAGES + "lost.png", support.backend.getFailedDownloads().get(0).get("url"));
        // The missing subcategory section fails that step while products still load, and the
        // failed run leaves the Calculator date at 0.
        assertTrue(progress.contains("Load subcategories failed"));
        assertTrue(progress.contains("Load products finished successful"));
        assertEquals(0L, (long) CommonUtils.getLastDownloadDate("Calculator"));
    }
}
