/*
 * Fetches JSON through FileCache for the inspiration gallery, the product catalog and the paint
 * calculator, and turns it into response beans. It also sends form posts for feedback, login,
 * registration, password reset and order checks through the shared WebService. Each parsing method
 * calls FileCache.getFile with the url and that downloader's JSON file name, then reads the file's
 * text back and walks it with Gson. A read failure and a parse failure are each recorded to
 * Crashlytics and logged under the "SpaApp" tag, and the method returns null instead of throwing.
 */
package com.evvotec.android.webservice;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.CalculatorCacheDownloader;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.cache.InspirationCacheDownloader;
import com.evvotec.android.cache.ProductCacheDownloader;
import com.evvotec.android.utils.ContextHolder;
import com.evvotec.android.webservice.responseBean.CategoriesData;
import com.evvotec.android.webservice.responseBean.ColorData;
import com.evvotec.android.webservice.responseBean.ImagesData;
import com.evvotec.android.webservice.responseBean.InspirationResponse;
import com.evvotec.android.webservice.responseBean.Masks;
import com.evvotec.android.webservice.responseBean.MasksData;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorCategory;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorModel;
import com.evvotec.android.webservice.responseBean.calculator.Product;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCatalog;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCategory;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stateless apart from the context and WebService captured at construction; every public method
 * builds its result from its arguments and the cached files alone.
 */
public class WebServiceManager {


    /**
     * Used only to look up the bad_connection and server_error strings when checking the product
     * catalog text.
     */
    private Context mContext;
    private WebService ws;

    /**
     * WebService.getInstance is called with the same context this manager keeps.
     */
    private WebServiceManager(Context context) {
        ws = WebService.getInstance(context);
        this.mContext = context;
    }

    /**
     * Each call builds a new manager, so callers do not share one instance through this method.
     */
    public static WebServiceManager getInstance(Context context) {
        return new WebServiceManager(context);
    }

    /**
     * Builds a map of category key to images, and a map of premasked categories, from the
     * inspiration JSON. Both maps keep the JSON key order because each is a LinkedHashMap filled
     * while iterating. Returns null if the file cannot be read, holds no text, or any required
     * field is missing or of the wrong type.
     */
    public InspirationResponse getInspirationResponse(String url){

        String responseStr;
        try {
            // Called before reading so the cached JSON file named by
            // InspirationCacheDownloader.JSONFILE is the one read on the next line; an exception
            // from either call ends the method with null.
            FileCache.getFile(url, InspirationCacheDownloader.JSONFILE);

            responseStr = FileCache.getStringFromFile(InspirationCacheDownloader.JSONFILE);
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getInspirationResponse Exception 1 " + e, e);
            return null;
        }

        try {
            // Null text is treated like a failed read, so callers see the same null result.
            if (responseStr == null)
                return  null;

            InspirationResponse iRes = new InspirationResponse();

            // A root that is not a JSON object throws ClassCastException here, which the outer
            // catch turns into null.
            JsonObject jObj = (JsonObject) JsonParser.parseString(responseStr);
            JsonObject inspiration = jObj.getAsJsonObject("inspiration");
            iRes.categories = new LinkedHashMap<String, CategoriesData>();

            for (Map.Entry<String, JsonElement> categoryEntry : inspiration.entrySet()) {

                CategoriesData categoryData = new CategoriesData();
                categoryData.images = new LinkedHashMap<String, ImagesData>();

                JsonObject jsonCategory = inspiration.getAsJsonObject(categoryEntry.getKey());

                // The category goes into the map before its images are parsed, but any failure
                // below still discards the whole response via the outer catch.
                iRes.categories.put(categoryEntry.getKey(), categoryData);


                JsonObject images = jsonCategory.getAsJsonObject("images");

                for (Map.Entry<String, JsonElement> imageEntry : images.entrySet()) {

                    ImagesData imagesData = new ImagesData();

                    categoryData.images.put(imageEntry.getKey(), imagesData);

                    JsonObject jsonImage = imageEntry.getValue().getAsJsonObject();
                    // "url" is required on every image; a missing key makes get return null and
                    // the call throws, failing the whole parse.
                    imagesData.url = jsonImage.get("url").getAsString();
                    imagesData.category = categoryEntry.getKey();


                    // Colors are optional, so an image without them leaves imagesData.colors unset
                    // rather than empty.
                    if (jsonImage.has("colors")) {
                        imagesData.colors = new LinkedHashMap<String, ColorData>();

                        JsonObject colors = jsonImage.getAsJsonObject("colors");
                        for (Map.Entry<String, JsonElement> colorEntry : colors.entrySet()) {

                            ColorData colorData = new ColorData();

                            String colorKey = colorEntry.getKey();

                            // The entry is inserted first and removed in the catch, so a color
                            // missing colorRGB or colorName drops only that one color while the
                            // image and its other colors stay.
                            imagesData.colors.put(colorKey, colorData);

                            try {
                                JsonObject jsonColor = colorEntry.getValue().getAsJsonObject();

                                colorData.color = jsonColor.get("colorRGB").getAsString();
                                colorData.colorName = jsonColor.get("colorName").getAsString();
                            }
                            catch (Exception e){
                                FirebaseCrashlytics.getInstance().recordException(e);
                                imagesData.colors.remove(colorKey);
                            }

                        }
                    }

                }

            }

            // Unlike colors, the premasked section is required; its absence throws and the method
            // returns null.
            JsonObject jsonObjectPremasked = jObj.getAsJsonObject("premasked");
            iRes.premasked = new LinkedHashMap<String, Map<String, Masks[]>>();

            for (Map.Entry<String, JsonElement> e : jsonObjectPremasked.entrySet()) {

                String key = e.getKey();

                JsonObject jsonObjectCategory = jsonObjectPremasked.getAsJsonObject(key);

                Map<String, Masks[]> maskData = new LinkedHashMap<>();
                iRes.premasked.put(key, maskData);

                JsonArray jsonArrayImages = jsonObjectCategory.getAsJsonArray("images");

                // The array length matches the JSON array, and slots are filled in index order, so
                // the original order holds until the sort below.
                Masks[] maskDatas = new Masks[jsonArrayImages.size()];
                maskData.put("images", maskDatas);

                for (int i = 0; i < jsonArrayImages.size(); i++) {

                    maskDatas[i] = new Masks();

                    JsonObject jsonObjectSubCategory = jsonArrayImages.get(i).getAsJsonObject();
                    maskDatas[i].filename = jsonObjectSubCategory.get("filename").getAsString();
                    maskDatas[i].sortorder = jsonObjectSubCategory.get("sortorder").getAsInt();

                    JsonObject masksObj = jsonObjectSubCategory.get("masks").getAsJsonObject();
                    // Only the mask stored under key "1" is read; other keys in the masks object
                    // are ignored.
                    maskDatas[i].masksData = new MasksData(masksObj.get("1").getAsString());


                }


                // Sorts the mask arrays of every category added so far, so each run of this loop
                // re-sorts earlier categories too and only the order of their entries changes.
                for (String colCategory : iRes.premasked.keySet()) {
                    Map<String, Masks[]> map = iRes.premasked.get(colCategory);

                    for (String s : map.keySet()) {

                        Masks[] m = map.get(s);

                        LinkedList<Masks> ll = new LinkedList<Masks>(Arrays.asList(m));
                        // Orders masks by ascending sortorder; for example sortorder values 3, 1,
                        // 2 come out as 1, 2, 3. Collections.sort is stable, so masks with equal
                        // sortorder keep their JSON order.
                        Collections.sort(ll, new Comparator<Masks>() {
                            @Override
                            public int compare(Masks lhs, Masks rhs) {
                                if (lhs.sortorder > rhs.sortorder) {
                                    return 1;
                                } else if (lhs.sortorder < rhs.sortorder) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        // The sorted list replaces the array under the same key, which is allowed
                        // while iterating because replacing a value does not change the map's
                        // structure.
                        map.put(s, ll.toArray(new Masks[0]));

                    }

                }

            }
            LinkedList<String> l = new LinkedList<String>(iRes.premasked.keySet());

            // Copy the premasked categories into a new LinkedHashMap in key order
            Map<String, Map<String, Masks[]>> lhm = new LinkedHashMap<String, Map<String, Masks[]>>();

            // The copy visits keys in the order of premasked's key set, so lhm has the same
            // iteration order as the map it replaces.
            for (String key : l) {
                lhm.put(key, iRes.premasked.get(key));
            }

            iRes.premasked = lhm;


            return iRes;
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getInspirationResponse Exception 2 " + e, e);
        }
            return null;
    }


    /**
     * Delegates to WebService.getBaseResponse with the target class, so the returned object is
     * whatever that call builds for DemoCheckResponse.
     */
    public DemoCheckResponse getDemoCheckResponse(String url) {
        DemoCheckResponse res = ws.getBaseResponse(url, DemoCheckResponse.class);
        return res;
    }

    /**
     * Same pattern as the demo check, typed to SerialKeyCheckResponse.
     */
    public SerialKeyCheckResponse getSerialKeysCheckResponse(String url) {
        SerialKeyCheckResponse res = ws.getBaseResponse(url, SerialKeyCheckResponse.class);
        return res;
    }


    /**
     * Builds a ProductCatalog of categories, each holding its product details in JSON array order.
     * Returns null on a read failure, null text, a cached error message, or any missing required
     * field.
     */
    public ProductCatalog getProductCatalogResponse(String url){

        String responseStr;
        try {
            FileCache.getFile(url, ProductCacheDownloader.JSONFILE);
            responseStr = FileCache.getStringFromFile(ProductCacheDownloader.JSONFILE);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getProductCatalogResponse Exception 1 " + e, e);
            return null;
        }

        try {
            if (responseStr == null)
                return  null;
            // The cached text may be one of these two localized messages instead of JSON; matching
            // either returns null before parsing is tried.
            if (responseStr.equals(mContext.getResources().getString(R.string.bad_connection)) || responseStr.equals(mContext.getResources().getString(R.string.server_error)))
                return  null;
            ProductCatalog productCatalog = new ProductCatalog();
            List<ProductCategory> productCategories = new ArrayList<ProductCategory>();
            productCatalog.setProductCategories(productCategories);
            JsonObject mainArray = (JsonObject) JsonParser.parseString(responseStr);
            JsonArray jsonObjectCategories = mainArray.getAsJsonArray("Categories");

            for (int i = 0; i < jsonObjectCategories.size(); i++) {

                JsonObject jsonObjCat = jsonObjectCategories.get(i).getAsJsonObject();
                ProductCategory productCategory = new ProductCategory();
                String name = jsonObjCat.get("Name").getAsString();
                productCategory.setCategoryName(name);
                List<ProductDetail> productDetails = new ArrayList<ProductDetail>();
                productCategory.setProductDetails(productDetails);
                // The category is added to the catalog before its products are parsed; there is no
                // per-product catch, so one bad product makes the whole method return null.
                productCategories.add(productCategory);
                JsonArray products = jsonObjCat.getAsJsonArray("Products");

                for (int j = 0; j < products.size(); j++) {

                    JsonObject jsonObjProduct = products.get(j).getAsJsonObject();
                    ProductDetail productDetail = new ProductDetail();
                    String nameProduct = jsonObjProduct.get("Name").getAsString();
                    productDetail.setName(nameProduct);
                    String description = jsonObjProduct.get("Description").getAsString();
                    productDetail.setDescription(description);
                    String urlProduct = jsonObjProduct.get("url").getAsString();
                    productDetail.setUrl(urlProduct);
                    // Id is optional; when absent setProductId is not called and the detail keeps
                    // whatever default ProductDetail has.
                    if(jsonObjProduct.has("Id")){
                        int productID = jsonObjProduct.get("Id").getAsInt();
                        productDetail.setProductId(productID);
                    }

                    productDetails.add(productDetail);
                }
            }

            return productCatalog;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getProductCatalogResponse Exception 2 " + e, e);
        }

        return null;
    }

    /**
     * Builds a CalculatorModel with main categories, subcategories and products. Category entries
     * that fail are logged and skipped one array element at a time, while any product failure
     * returns null for the whole model.
     */
    public CalculatorModel getCalculatorResponse(String url){

        String responseStr;
        try {
            FileCache.getFile(url, CalculatorCacheDownloader.JSONFILE);
            responseStr = FileCache.getStringFromFile(CalculatorCacheDownloader.JSONFILE);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getCalculatorResponse Exception 1 " + e, e);
            return null;
        }

        try {
            if (responseStr == null)
                return  null;
            CalculatorModel calculatorModel = new CalculatorModel();
            List<CalculatorCategory> mainCategories = new ArrayList<CalculatorCategory>();
            List<CalculatorCategory> subCategories = new ArrayList<CalculatorCategory>();
            List<Product> productList = new ArrayList<Product>();

            // The empty lists are attached first and filled in place afterwards, so the model sees
            // every item added below.
            calculatorModel.setMainCategories(mainCategories);
            calculatorModel.setSubCategories(subCategories);
            calculatorModel.setProducts(productList);

            JsonObject mainArray = (JsonObject) JsonParser.parseString(responseStr);
            JsonArray mainCategoriesObj = mainArray.get("MainCategories").getAsJsonArray();
            for (int i = 0; i < mainCategoriesObj.size(); i++){
                // The try wraps the whole element, so if one key fails, that key and the keys
                // after it in the same object are skipped, while entries added earlier remain.
                try {
                    for (String key : mainCategoriesObj.get(i).getAsJsonObject().keySet()) {
                        JsonObject rowObj = mainCategoriesObj.get(i).getAsJsonObject().get(key).getAsJsonObject();
                        // Each key must be an integer string, since it becomes the category id; a
                        // key like "12" gives id 12, and a non-numeric key throws
                        // NumberFormatException, which the catch below records.
                        CalculatorCategory calculatorCategory = new CalculatorCategory(Integer.parseInt(key), rowObj);
                        mainCategories.add(calculatorCategory);
                    }
                }
                catch (Exception e){
                    Log.i("SpaApp", "getCalculatorResponse mainCategoriesArray " + i + " " + e, e);

                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            JsonArray subCategoryObj = mainArray.get("SubCategories").getAsJsonArray();

            for (int i = 0; i < subCategoryObj.size(); i++){
                try {

                    for (String key : subCategoryObj.get(i).getAsJsonObject().keySet()) {
                        JsonObject rowObj = subCategoryObj.get(i).getAsJsonObject().get(key).getAsJsonObject();
                        CalculatorCategory calculatorCategory = new CalculatorCategory(Integer.parseInt(key), rowObj);
                        subCategories.add(calculatorCategory);
                    }
                }
                catch (Exception e){
                    Log.i("SpaApp", "getCalculatorResponse subCategoriesArray " + i + " " + e, e);

                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            JsonArray productsObj = mainArray.get("Products").getAsJsonArray();

            // Products have no per-item catch: any missing required field, such as Name,
            // MainCategory, Coverage or ImageUrl, fails the whole method.
            for (int i = 0; i < productsObj.size(); i++){
                Product product = new Product();
                List<Integer> mainCatIds = new ArrayList<Integer>();
                List<Integer> subCatIds = new ArrayList<Integer>();
                List<Float> packSize = new ArrayList<Float>();
                JsonObject productsObject = productsObj.get(i).getAsJsonObject();
                String name = productsObject.get("Name").getAsString();
                String description = productsObject.get("Description").getAsString();

                // -1 marks a product that has no ProductId in the JSON.
                int id = -1;
                if(productsObject.has("ProductId")){
                     id = productsObject.get("ProductId").getAsInt();
                }

                JsonArray mainCatIdsObj = productsObject.get("MainCategory").getAsJsonArray();
                for (int j = 0; j < mainCatIdsObj.size(); j++){
                    int mainCatId = mainCatIdsObj.get(j).getAsInt();
                    mainCatIds.add(mainCatId);
                }

                JsonArray subCatIdsObj = productsObject.get("SubCategory").getAsJsonArray();
                for (int j = 0; j < subCatIdsObj.size(); j++){
                    int subCatId = subCatIdsObj.get(j).getAsInt();
                    subCatIds.add(subCatId);
                }

                // Coverage is read with getAsInt, so a fractional value such as 10.5 is cut to 10,
                // while pack sizes below keep fractions as floats.
                int coverage = productsObject.get("Coverage").getAsInt();

                JsonArray packSizeObj = productsObject.get("PackSizes").getAsJsonArray();
                for (int j = 0; j < packSizeObj.size(); j++){
                    float packSizeValue = packSizeObj.get(j).getAsFloat();
                    packSize.add(packSizeValue);
                }

                String urlImage = productsObject.get("ImageUrl").getAsString();
                String storeUrl = "";
                // StoreUrl must be present as a key; a JSON null value becomes an empty string,
                // but a missing key makes get return null and fails the parse.
                if(!productsObject.get("StoreUrl").isJsonNull()) {
                    storeUrl = productsObject.get("StoreUrl").getAsString();
                }


                product.setName(name);
                product.setDescription(description);
                product.setProductId(id);
                product.setMainCategoryIds(mainCatIds);
                product.setSubCategoryIds(subCatIds);
                product.setCoverage(coverage);
                product.setPackSize(packSize);
                product.setImageUrl(urlImage);
                product.setStoreUrl(storeUrl);

                productList.add(product);
            }

            return calculatorModel;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getCalculatorResponse Exception 2 " + e, e);
        }

        return null;
    }


    /**
     * Posts the app id, email, feedback text and phone details as form fields and maps the reply
     * to a user-facing message. A reply containing "true" becomes the success string, and one
     * containing "false" becomes the error string; any other reply is returned unchanged.
     */
    public String sendFeedBack(String email, String text, String phone) {
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("appID", WhiteLabelApplication.getInstance().getAppId()));
        qparams.add(new BasicNameValuePair("email", email));
        qparams.add(new BasicNameValuePair("feedback_text", text));
        qparams.add(new BasicNameValuePair("phone_specs", phone));
        // The endpoint comes from resources through ContextHolder, not from mContext or a
        // caller-supplied url.
        String url = ContextHolder.getContext().getString(R.string.feedback_url);
        String res = ws.postBaseResponse(url, qparams, BaseResponse.class);
        // "true" is checked first, so a reply containing both words is reported as success.
        if (res.contains("true")) {
            res = ContextHolder.getContext().getString(R.string.your_feedback_is_sent_successfully);
        } else if (res.contains("false")) {
            res = ContextHolder.getContext().getString(R.string.alert_on_application_error);
        }

        return res;

    }

    /**
     * Posts email and password as form fields and returns the raw reply text from postBaseResponse
     * for the caller to interpret.
     */
    public String getLoginCheckResponse(String url, String email, String password) {
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("email", email));
        qparams.add(new BasicNameValuePair("password", password));
        String res = ws.postBaseResponse(url, qparams, BaseResponse.class);
        return res;

    }

    /**
     * Same form-post pattern as login, with an added name field.
     */
    public String getRegisterCheckResponse(String url, String email, String name, String password) {
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("email", email));
        qparams.add(new BasicNameValuePair("name", name));
        qparams.add(new BasicNameValuePair("password", password));

        String res = ws.postBaseResponse(url, qparams, BaseResponse.class);

        return res;

    }

    /**
     * Unlike the other form calls, this goes through deleteBaseResponse, carrying only the email.
     */
    public String getResetCheckResponse(String url, String email){
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("email", email));
        String res = ws.deleteBaseResponse(url, qparams, BaseResponse.class);
        return res;

    }

    /**
     * Sends no parameters; the string returned is the one from postBaseResponseReturnsStatusCode.
     */
    public String getOrderCheckResponse(String url) {

        String res = ws.postBaseResponseReturnsStatusCode(url, BaseResponse.class);

        return res;

    }


}
