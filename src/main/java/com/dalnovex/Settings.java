/*
 * Holds app-wide constants, keys and shared static state, plus helpers that read them. Product
 * classification works only on a product's subcategory id: isProduct and getProductType each test
 * it against the subcategory arrays below, so editing an array changes both results. isDensityHd
 * and the two camera lookups read device state through SabApplication.applicationContext, so that
 * context must be set before any of them runs. The three image option sets share one caching setup
 * and differ only in their placeholder drawables.
 */
package com.dalnovex;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.models.Product;
import com.dalnovex.models.User;
import com.dalnovex.sab.R;
import com.dalnovex.sab.SabApplication;

import java.util.Arrays;

public class Settings {

    public final static boolean isProd = true;
    public static final String TAG = "SABLOG";
    public static final String SAB_API_URL = "https://shop.example/";
    public static final String TRACKER_CODE = "YOUR_TRACKER_CODE";
    /**
     * Mutable and not assigned here, so it stays null until some code stores a Tracker in it.
     */
    public static Tracker tracker ;
    public static final String PINTEREST_ID = "YOUR_PINTEREST_APP_ID";
    /**
     * ImageLoader.getInstance returns the library's single shared loader, and the library requires
     * it to be initialised with a configuration before it displays images.
     */
    public static final ImageLoader IMAGE_LOADER = ImageLoader.getInstance();

    public static final int LAUNCH_COUNT_BEFORE_RATE = 11;
    public static final int LAUNCH_COUNT_BEFORE_RECOMMEND = 10;
    public static Integer PRODUCT_VIEW_COLLECTIONS = 2;
    public static Integer PRODUCT_VIEW_PRODUCT_DETAILS = 3;
    public static Integer PRODUCT_VIEW_REDIRECT_FROM_DETAILS = 8;
    public static Integer PRODUCT_VIEW_REDIRECT_FROM_BUY_LIST = 9;
    public static Integer PRODUCT_VIEW_IMAGE_GALLERY = 10;
    public static Integer PRODUCT_VIEW_SHARED_ON_ANDROID = 11;

    public static Integer COLLECTION_VIEW_SHARED_ON_ANDROID = 12;
    public static final String PHOTO_ALBUM_NAME = "SAB";

    /**
     * The category arrays are public and non-final, so their contents can be changed at runtime
     * and every helper here sees the change. They hold Integer rather than int so Arrays.asList
     * can wrap each one directly as a List<Integer>.
     */
    public static Integer[] DRESS_CATEGORY = {6, 14};
    public static Integer[] TOP_CATEGORY = {7};
    public static Integer[] PANTS_CATEGORY = {8, 1};
    public static Integer[] SHOES_CATEGORY = {2};
    public static Integer[] SHORTS_CATEGORY = {24};
    public static Integer[] SKIRT_CATEGORY = {9};
    public static Integer[] ACCESSORIES_CATEGORY = {3, 11};
    public static Integer[] BAG_CATEGORY = {4};
    public static Integer[] ONEPIECE_CATEGORY = {12, 10, 13};
    public static Integer[] HAT_CATEGORY = {22};
    public static Integer[] BACKGROUND_CATEGORY = {17};
    public static Integer[] FRAME_CATEGORY = {18};
    public static Integer[] PEOPLE_CATEGORY = {19};
    public static Integer[] OUTWEAR_CATEGORY = {5};
    public static Integer[] TEXT_CATEGORY = {20};

    /**
     * No id appears in more than one of the top, bottom, shoe and background groups, so the order
     * of checks in getProductType does not currently change any result.
     */
    public static Integer[] DRESS_SUBCATEGORY = {54, 22, 28, 55, 56, 23, 24, 25, 58};
    public static Integer[] TOP_SUBCATEGORY = {1, 34, 35, 32, 33, 29, 30, 31, 3, 61, 60, 82, 83};
    public static Integer[] PANTS_SUBCATEGORY = {44, 45, 86, 84, 85};
    public static Integer[] SHOES_SUBCATEGORY = {37, 40, 36, 4, 39, 42};
    public static Integer[] SHORTS_SUBCATEGORY = {77, 78, 80, 81, 79};
    public static Integer[] SKIRT_SUBCATEGORY = {46, 89, 88, 87};
    public static Integer[] ACCESSORIES_SUBCATEGORY = {8, 62, 11, 9, 49, 51, 48, 52, 50};
    public static Integer[] BAG_SUBCATEGORY = {13, 12, 17, 16, 94, 15};
    public static Integer[] ONEPIECE_SUBCATEGORY = {53, 47, 57};
    public static Integer[] HAT_SUBCATEGORY = {70, 72, 73, 71};
    public static Integer[] BACKGROUND_SUBCATEGORY = {63};
    public static Integer[] FRAME_SUBCATEGORY = {64};
    public static Integer[] PEOPLE_SUBCATEGORY = {65};
    public static Integer[] OUTWEAR_SUBCATEGORY = {21, 92, 20, 90, 19, 93, 91, 68};
    public static Integer[] TEXT_SUBCATEGORY = {66};

    public static String LANGUAGE_CODE = null;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    //Fitting Room Background ID
    public static Integer FITTING_ROOM_BACKGROUND_ID = 2046;
    public static final String RECOMMEND_LAUNCH_COUNT = "launchRecommendCount";
    public static final String LAUNCH_COUNT = "launchCount";

    //Logged in user
    public static User USER = null;


    //image options
    public static DisplayImageOptions IMAGE_USER_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ui_base_placeholder_avatar)
            .showImageForEmptyUri(R.drawable.ui_base_placeholder_avatar)
            .showImageOnFail(R.drawable.ui_base_placeholder_avatar)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * Unlike the user and collection option sets, this one sets no loading, empty-URI or failure
     * drawable.
     */
    public static DisplayImageOptions IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    public static DisplayImageOptions IMAGE_COLLECTION_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ui_base_placeholder_collection)
            .showImageForEmptyUri(R.drawable.ui_base_placeholder_collection)
            .showImageOnFail(R.drawable.ui_base_placeholder_collection)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * Both start null and are plain statics, so readers must handle null if they run before a
     * value is stored.
     */
    public static String DEVICE_ID = null;
    public static String VERSION = null;
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    public static final int COLLECTION_DETAIL_REQUEST = 140;

    /**
     * @param product
     * @return Bool
     * true unless the product is text, people, background or frame
     */
    public static boolean isProduct(Product product) {

        // The id is held as an int and boxed again for contains, which compares with
        // Integer.equals, so matching is by value.
        int subcategory = product.getSubcategory_id();
        // Arrays.asList wraps each array without copying it. Example: 64 is in FRAME_SUBCATEGORY,
        // so excluded is true and the method returns false, while 44 is in none of the four lists
        // and returns true.
        boolean excluded = Arrays.asList(TEXT_SUBCATEGORY).contains(subcategory) ||
                Arrays.asList(PEOPLE_SUBCATEGORY).contains(subcategory) ||
                Arrays.asList(BACKGROUND_SUBCATEGORY).contains(subcategory) ||
                Arrays.asList(FRAME_SUBCATEGORY).contains(subcategory);

        return !excluded;

    }


    public enum ProductType {
        TOP,
        BOTTOM,
        FOOT,
        WILD,
        BACKGROUND
    }

    /**
     * Picks the first match in the order top (tops, dresses, outerwear), bottom (pants, shorts,
     * skirts), shoes, then background. Any other id, including text, people, frame, accessory,
     * bag, one-piece and hat ids, falls through to WILD. Example: 20 is in OUTWEAR_SUBCATEGORY and
     * gives TOP, 63 gives BACKGROUND, and 8 from ACCESSORIES_SUBCATEGORY gives WILD.
     */
    public static ProductType getProductType(Product product) {

        int subcategory = product.getSubcategory_id();

        boolean isTop = Arrays.asList(TOP_SUBCATEGORY).contains(subcategory)
                || Arrays.asList(DRESS_SUBCATEGORY).contains(subcategory)
                || Arrays.asList(OUTWEAR_SUBCATEGORY).contains(subcategory);

        boolean isBottom = Arrays.asList(PANTS_SUBCATEGORY).contains(subcategory)
                || Arrays.asList(SHORTS_SUBCATEGORY).contains(subcategory)
                || Arrays.asList(SKIRT_SUBCATEGORY).contains(subcategory);

        boolean isFoot = Arrays.asList(SHOES_SUBCATEGORY).contains(subcategory);

        boolean isBackground = Arrays.asList(BACKGROUND_SUBCATEGORY).contains(subcategory);


        // WILD is the default, so an id found in no list still gets a type and the method never
        // returns null.
        ProductType result = ProductType.WILD;

        if (isTop) {
            result = ProductType.TOP;
        } else if (isBottom) {
            result = ProductType.BOTTOM;
        } else if (isFoot) {
            result = ProductType.FOOT;
        } else if (isBackground) {
            result = ProductType.BACKGROUND;
        }

        return result;

    }

    /**
     * Returns a boxed Boolean that is never null. Logged in means only that USER is non-null; none
     * of the user's fields are checked.
     */
    public static Boolean isLogin() {
        if (USER != null) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDensityHd(){
        DisplayMetrics metrics = SabApplication.applicationContext.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // DENSITY_HIGH is 240 dpi, so a 240 or 480 dpi screen counts as HD and a 160 dpi screen
        // does not.
        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the index of a front-facing camera, or -1 if the device lacks the camera feature or
     * no camera faces front. The loop never breaks, so with several front cameras the highest
     * index wins. A single CameraInfo is reused because getCameraInfo fills it in place for each
     * index.
     */
    public static int getFrontCameraId() {
        int cameraId = -1;
        if (SabApplication.applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                }
            }
        }

        return cameraId;
    }

    /**
     * Runs the same scan as getFrontCameraId but matches back-facing cameras, returning -1 when
     * none is found. The two lookups share no state, so they can be called in either order.
     */
    public static int getBackCameraId() {
        int cameraId = -1;
        if (SabApplication.applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                }
            }
        }

        return cameraId;
    }

}
