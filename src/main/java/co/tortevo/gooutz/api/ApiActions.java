/*
 * String constants naming backend actions, one per action, each value spelled exactly like its
 * constant name. For example, RegisterActivity sends register and RecommendPhotoPostActivity sends
 * addShopPhoto. Changing a value changes what the server is asked to do on every screen that uses
 * it.
 */
package co.tortevo.gooutz.api;

/**
 * Backend method names, posted to AppConfig.apiBaseUrl as the form field "method".
 */
public class ApiActions {
    public static final String addRating = "addRating";
    public static final String addReport = "addReport";
    public static final String addShopComment = "addShopComment";
    /**
     * Sent together with the Base64 image, the shop id and the user fields that
     * RecommendPhotoPostActivity builds.
     */
    public static final String addShopPhoto = "addShopPhoto";
    public static final String addSuggestion = "addSuggestion";
    public static final String addTrackingCategory = "addTrackingCategory";
    public static final String addTrackingShops = "addTrackingShops";
    public static final String getNearbyPromoShop = "getNearbyPromoShop";
    public static final String getPurchasedHistoryUser = "getPurchasedHistoryUser";
    /**
     * Used both as the method name and as the JSON key under which ImagePanoramaActivity reads the
     * shop reply.
     */
    public static final String getShopId = "getShopId";
    public static final String getShopsComment = "getShopsComment";
    public static final String getShopsPhotoByShopId = "getShopsPhotoByShopId";
    public static final String listAll = "listAll";
    public static final String logIn = "logIn";
    public static final String makePurchase = "makePurchase";
    public static final String nearBy = "nearBy";
    public static final String notifications = "notifications";
    public static final String promoList = "promoList";
    public static final String promoNotice = "promoNotice";
    public static final String register = "register";
    public static final String removeShopComment = "removeShopComment";
    public static final String search = "search";
    public static final String searchByCategoryList = "searchByCategoryList";
    public static final String updateSignIn = "updateSignIn";
    public static final String versionCheck = "versionCheck";
}
