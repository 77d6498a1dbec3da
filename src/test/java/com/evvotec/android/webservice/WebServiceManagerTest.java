/*
 * Robolectric tests that call WebServiceManager against the backend held by the TestSupport rule,
 * building request URLs from string resources. Most tests check how a JSON answer becomes beans:
 * list order, ids, defaults for missing values and nested maps. One test stops the backend and
 * writes cache files to see when the catalogue comes back null and what text is cached. The user
 * test depends on call order, because registering, logging in and resetting change what the next
 * login returns.
 */
package com.evvotec.android.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evvotec.android.R;
import com.evvotec.android.TestSupport;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.cache.ProductCacheDownloader;
import com.evvotec.android.webservice.responseBean.InspirationResponse;
import com.evvotec.android.webservice.responseBean.Masks;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorCategory;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorModel;
import com.evvotec.android.webservice.responseBean.calculator.Product;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCatalog;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCategory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebServiceManagerTest {

    @Rule
    public TestSupport support = new TestSupport();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager is obtained once per test instance, with the application context.
     */
    private final WebServiceManager manager = WebServiceManager.getInstance(context);
    /**
     * Base URLs come from resources; each test appends its own path and query to them.
     */
    private final String api = context.getString(R.string.api_calls_base_url);
    private final String users = context.getString(R.string.login_url);

    /**
     * Overwrites the cache file at FileCache.getCachePath(name) with the UTF-8 bytes of contents,
     * so the manager's next read of that cache sees exactly this text; try-with-resources closes
     * the stream even when the write fails.
     */
    private static void cache(String name, String contents) throws Exception {
        try (FileOutputStream out = new FileOutputStream(FileCache.getCachePath(name))) {
            out.write(contents.getBytes("UTF-8"));
        }
    }

    @Test
    public void productCatalogueKeepsTheJsonOrder() {
        // Categories and products must come back in the order given in the JSON; the second
        // product is expected to carry id 0.
        ProductCatalog catalog = manager.getProductCatalogResponse(api + "products?appId=1042");

        List<ProductCategory> categories = catalog.getProductCategories();
        assertEquals("Interior", categories.get(0).getCategoryName());
        assertEquals("Exterior", categories.get(1).getCategoryName());
        assertEquals("Matt Emulsion", categories.get(0).getProductDetails().get(0).getName());
        assertEquals(7, categories.get(0).getProductDetails().get(0).getProductId());
        assertEquals("Silk Emulsion", categories.get(0).getProductDetails().get(1).getName());
        assertEquals(0, categories.get(0).getProductDetails().get(1).getProductId());
    }

    @Test
    public void calculatorTakesCategoryIdsFromTheKeys() {
        // Expected are main category ids 1 and 2 in order, sub-category 11, pack sizes as floats
        // 2.5 and 5, an empty store URL rather than null, and -1 as the second product's id.
        CalculatorModel model = manager.getCalculatorResponse(api + "calculator?appId=1042");

        List<Integer> mainIds = new ArrayList<Integer>();
        for (CalculatorCategory category : model.getMainCategories()) {
            mainIds.add(category.getId());
        }
        assertEquals(Arrays.asList(1, 2), mainIds);
        assertEquals(11, model.getSubCategories().get(0).getId());
        Product matt = model.getProducts().get(0);
        assertEquals(7, matt.getProductId());
        assertEquals(Arrays.asList(1, 2), matt.getMainCategoryIds());
        assertEquals(Arrays.asList(2.5f, 5f), matt.getPackSize());
        assertEquals("", matt.getStoreUrl());
        assertEquals(-1, model.getProducts().get(1).getProductId());
    }

    @Test
    public void inspirationSortsPremaskedImages() {
        InspirationResponse inspiration = manager.getInspirationResponse(api + "inspiration?appId=1042");

        // Categories, images and colours are maps keyed by name, so a colour is reached by key "2"
        // rather than by index, and each image is expected to carry its category's name.
        assertEquals("Harbour Blue", inspiration.categories.get("Living").images.get("sofa").colors.get("2").colorName);
        assertEquals("Living", inspiration.categories.get("Living").images.get("sofa").category);
        // Premasked images are grouped by category and then under "images", kept in order as
        // kitchen then bedroom.
        Masks[] rooms = inspiration.premasked.get("Rooms").get("images");
        assertArrayEquals(new String[] { "kitchen.png", "bedroom.png" }, new String[] { rooms[0].filename, rooms[1].filename });
        assertEquals("http://127.0.0.1:18765/images/matt.png", rooms[0].masksData.url);
    }

    @Test
    public void catalogueIsNullForAFailedDownloadOrAMalformedProduct() throws Exception {
        // With the backend stopped the download fails, the result is null, and the cache file is
        // expected to hold the bad_connection message itself.
        support.backend.stop();
        assertNull(manager.getProductCatalogResponse(api + "products?appId=1042"));
        assertEquals(context.getString(R.string.bad_connection), FileCache.getStringFromFile(ProductCacheDownloader.JSONFILE));

        // With the backend still stopped, these calls can only see the cache file written just
        // before: cached server_error text gives null, and so does a product carrying only Name
        // and url, which fails the whole catalogue rather than just that product.
        cache(ProductCacheDownloader.JSONFILE, context.getString(R.string.server_error));
        assertNull(manager.getProductCatalogResponse(api + "products?appId=1042"));

        cache(ProductCacheDownloader.JSONFILE, "{\"Categories\": [{\"Name\": \"Interior\", \"Products\": [{\"Name\": \"Matt\", \"url\": \"x\"}]}]}");
        assertNull(manager.getProductCatalogResponse(api + "products?appId=1042"));
    }

    @Test
    public void feedbackAnswerIsMappedToAMessage() {
        assertEquals(context.getString(R.string.your_feedback_is_sent_successfully),
                manager.sendFeedBack("ann@example.org", "Lovely greens", "Pixel 8"));
        // An empty address is expected to map to the general application-error message instead of
        // the sent message.
        assertEquals(context.getString(R.string.alert_on_application_error), manager.sendFeedBack("", "No address", "Pixel 8"));
    }

    @Test
    public void userCallsReturnTheBackendsReplies() {
        // Order matters: register, then a correct login gives "true" and a wrong password "false",
        // and after the reset the same correct login gives "false".
        assertEquals("true", manager.getRegisterCheckResponse(users + "/register", "ann@example.org", "Ann", "s3cret"));
        assertEquals("true", manager.getLoginCheckResponse(users + "/login", "ann@example.org", "s3cret"));
        assertEquals("false", manager.getLoginCheckResponse(users + "/login", "ann@example.org", "wrong"));
        assertEquals("true", manager.getResetCheckResponse(users + "/reset", "ann@example.org"));
        // Index 3 expects the reset to be the fourth request recorded, sent as DELETE with the
        // email in the query and "@" encoded as %40.
        assertEquals("DELETE /users/reset?email=ann%40example.org", support.backend.getRequests().get(3));
        assertEquals("false", manager.getLoginCheckResponse(users + "/login", "ann@example.org", "s3cret"));
        // The order check returns the HTTP status as text: 200 for the known app id 1042, 403 for
        // 9.
        assertEquals("200", manager.getOrderCheckResponse(users + "/registeredUsers/resetFromApp?appId=1042"));
        assertEquals("403", manager.getOrderCheckResponse(users + "/registeredUsers/resetFromApp?appId=9"));
        assertNotNull(manager.getDemoCheckResponse(context.getString(R.string.serial_code_url) + "token=demo"));
    }
}
