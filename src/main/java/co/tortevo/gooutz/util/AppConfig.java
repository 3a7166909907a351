package co.tortevo.gooutz.util;

/**
 * App settings. Not final, so tests can point the URLs at the port their API stand-in took.
 */
public class AppConfig {

    // API stand-in on this machine (see the README).
    public static String apiBaseUrl = "http://localhost:8080/api";
    // "[ADDRESS]" is replaced with the URL-encoded query.
    public static String GEOCODE_URL = "http://localhost:8080/geocode?address=[ADDRESS]";
    // The receipt appends its token.
    public static String qrCodeUrl = "http://localhost:8080/qr?size=150x150&data=";

    // "[SHOP_ID]" becomes "goto=<id>" in the share text and "<id>" in the Facebook link.
    public static String shopShareLink = "https://gooutz.example.com/shop?[SHOP_ID]";
    /**
     * Tests compare the built links word for word, so changing either pattern changes the expected
     * share text and Facebook link.
     */
    public static String shopFacebookLink = "https://gooutz.example.com/shop/[SHOP_ID]";

    // Prefs key of the stored Profile.
    public static String defaultUserName = "USER_PROFILE";

    // Server success_code values: success, and update required / payment issue.
    public static String successCodeOk = "1000";
    public static String maxPageSize = "2000";

    // Page sizes (page_limit).
    public static String listAllPageLimit = "10";
    public static String pageLimit = "10";

    // Category ids: bars, cafés, Asian, Western.
    public static String barsCategoryId = "1";
    public static String cafesCategoryId = "2";
    public static String asianCategoryId = "3";
    public static String westernCategoryId = "4";
}
