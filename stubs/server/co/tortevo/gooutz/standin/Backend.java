// Stand-in for the app's backend, part 2: its state (loaded from the seed data) and the rules of
// every `method` posted to /api, answered as JSON the way the app's parsers read it.
package co.tortevo.gooutz.standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Backend {
    // Nearby promos are those within this many km of the point or shop.
    private static final double PROMO_KM = 3;

    private final List<JSONObject> shops, photos, comments, offers, users, places, notices, nearbyPromos;
    private final List<JSONObject> orders = new ArrayList<>(), reports = new ArrayList<>(), suggestions = new ArrayList<>();
    private final Map<String, Integer> ratings = new HashMap<>(), categoryTaps = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final String minVersion;
    private int seq = 1000;
    volatile boolean paymentsPaid;

    Backend(Path dir) throws Exception {
        shops = list(new JSONArray(read(dir, "shops.json")));
        photos = list(new JSONArray(read(dir, "photos.json")));
        comments = list(new JSONArray(read(dir, "comments.json")));
        offers = list(new JSONArray(read(dir, "offers.json")));
        offers.sort(Comparator.comparing((JSONObject o) -> o.optString("created")).reversed());
        users = list(new JSONArray(read(dir, "users.json")));
        JSONObject promos = new JSONObject(read(dir, "promos.json")), app = new JSONObject(read(dir, "app.json"));
        notices = list(promos.getJSONArray("notices"));
        nearbyPromos = list(promos.getJSONArray("nearby"));
        places = list(app.getJSONArray("places"));
        minVersion = app.getString("min_version");
    }

    /** Answers one POST /api call; {@code base} is the server's own URL, for image links. */
    JSONObject call(String method, Map<String, String> p, String base) throws Exception {
        JSONObject shop = find(shops, "id", p.getOrDefault("shops_id", p.getOrDefault("shop_id", p.get("id"))));
        String user = p.getOrDefault("user_id", "");
        switch (String.valueOf(method)) {
            case "logIn": {
                JSONObject u;
                if (!p.getOrDefault("fb_id", "").isEmpty()) {
                    u = find(users, "fb_id", p.get("fb_id"));
                    if (u == null) users.add(u = new JSONObject().put("id", nextId()).put("name", p.getOrDefault("name", ""))
                            .put("email", p.getOrDefault("email", "")).put("fb_id", p.get("fb_id")));
                    return ok().put("userId", u.getString("id"));
                }
                u = byEmail(p.get("email"));
                if (u == null || !u.optString("password").equals(p.get("password"))) return refused("Wrong e-mail or password.");
                u.put("fcm_key", p.getOrDefault("fcm_key", ""));
                return ok().put("userId", u.getString("id"))
                        .put("login_in", new JSONArray().put(new JSONObject().put("name", u.getString("name"))));
            }
            case "register": {
                if (byEmail(p.get("email")) != null) return refused("This e-mail is already registered.");
                JSONObject u = new JSONObject().put("id", nextId()).put("name", p.get("name"))
                        .put("email", p.get("email")).put("password", p.get("password"));
                users.add(u);
                return ok().put("userId", u.getString("id"));
            }
            case "updateSignIn": {
                JSONObject u = byEmail(p.get("email"));
                if (u == null) return refused("Unknown e-mail.");
                u.put("fcm_key", p.getOrDefault("fcm_key", ""));
                return ok();
            }
            case "versionCheck":
                return compareVersions(p.get("version"), minVersion) < 0
                        ? code("2000").put("show_message", "Please update the app.") : ok();
            case "listAll": {
                List<JSONObject> all = new ArrayList<>(shops);
                all.sort(Comparator.comparingInt((JSONObject s) -> Integer.parseInt(s.optString("visited", "0"))).reversed());
                return page("listAll", shopList(all, base), p);
            }
            case "nearBy": {
                double lat = num(p.get("lat")), lng = num(p.get("lng")), max = num(p.get("distance"));
                List<JSONObject> near = new ArrayList<>();
                for (JSONObject s : shops) {
                    double d = km(lat, lng, s.getDouble("lat"), s.getDouble("lng"));
                    if (d <= max) near.add(shopJson(s, base).put("distance", Double.toString(Math.round(d * 1000) / 1000.0)));
                }
                near.sort(Comparator.comparingDouble(s -> Double.parseDouble(s.optString("distance"))));
                return new JSONObject().put("nearBy", new JSONArray(near));
            }
            case "promoList":
                return new JSONObject().put("promoList",
                        new JSONArray(shopList(filter(shops, s -> !s.getString("price").equals("null")), base)));
            case "promoNotice":
                return new JSONObject().put("promoNotice", new JSONArray(withImages(notices, "image_url", base)));
            case "getNearbyPromoShop": {
                boolean atShop = shop != null; // shop_id "0": around the point
                double lat = atShop ? shop.getDouble("lat") : num(p.get("lat")), lng = atShop ? shop.getDouble("lng") : num(p.get("lng"));
                List<JSONObject> near = filter(nearbyPromos, o -> km(lat, lng, o.getDouble("lat"), o.getDouble("lng")) <= PROMO_KM);
                near.sort(Comparator.comparingDouble(o -> km(lat, lng, o.optDouble("lat"), o.optDouble("lng"))));
                return new JSONObject().put("getNearbyPromoShop", new JSONArray(withImages(near, "image_url", base)));
            }
            case "getShopId":
                return shop == null ? refused("Shop not found.")
                        : new JSONObject().put("getShopId", new JSONArray().put(shopJson(shop, base)));
            case "getShopsPhotoByShopId": {
                JSONArray arr = new JSONArray();
                for (JSONObject ph : filter(photos, ph -> ph.getString("shops_id").equals(p.get("shops_id"))))
                    arr.put(new JSONObject().put("id", ph.getString("id")).put("name", ph.getString("name"))
                            .put("image_url", image(ph.getString("image"), base)));
                return new JSONObject().put("getShopsPhotoByShopId", arr);
            }
            case "addShopPhoto": {
                if (shop == null) return refused("Shop not found.");
                String id = nextId(), name = p.getOrDefault("name", "");
                uploads.put("uploads/" + id + ".jpg", Base64.getMimeDecoder().decode(p.getOrDefault("image", "")));
                photos.add(0, new JSONObject().put("id", id).put("shops_id", shop.getString("id")).put("user_id", user)
                        .put("name", name.isEmpty() ? userName(user) : name).put("image", "uploads/" + id + ".jpg"));
                return ok().put("id", id).put("image_url", image("uploads/" + id + ".jpg", base));
            }
            case "addTrackingShops":
                if (shop == null) return refused("Shop not found.");
                shop.put("visited", String.valueOf(Integer.parseInt(shop.optString("visited", "0")) + 1));
                return ok().put("visited", shop.getString("visited"));
            case "addTrackingCategory":
                return ok().put("count", String.valueOf(categoryTaps.merge(p.getOrDefault("name", ""), 1, Integer::sum)));
            case "addRating":
                if (shop == null) return refused("Shop not found.");
                ratings.put(shop.getString("id") + "/" + user, (int) num(p.get("rate")));
                return ok();
            case "getShopsComment": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject c : filter(comments, c -> c.getString("shops_id").equals(p.get("shops_id"))))
                    list.add(new JSONObject(c.toString()).put("name", userName(c.getString("user_id"))));
                list.sort(Comparator.comparing((JSONObject c) -> c.optString("created"))
                        .thenComparingLong(c -> Long.parseLong(c.optString("id"))).reversed());
                return page("getShopsComment", list, p);
            }
            case "addShopComment":
                if (shop == null) return refused("Shop not found.");
                if (myComment(shop, user) != null) return code("9999").put("show_message", "You have already commented on this shop.");
                comments.add(new JSONObject().put("id", nextId()).put("shops_id", shop.getString("id")).put("user_id", user)
                        .put("comment", p.getOrDefault("comment", "")).put("status", "0").put("created", now())
                        .put("rate", (int) num(p.get("rate"))));
                return ok();
            case "removeShopComment": {
                JSONObject c = shop == null ? null : myComment(shop, user);
                if (c == null) return refused("No comment to remove.");
                comments.remove(c);
                return ok();
            }
            case "addReport":
                reports.add(new JSONObject().put("id", nextId()).put("shops_id", p.get("shops_id")).put("user_id", user)
                        .put("reason", p.get("reason")));
                return ok().put("id", reports.get(reports.size() - 1).getString("id"));
            case "addSuggestion": {
                if ("FORGOT_PWD".equals(p.get("type")) && byEmail(p.get("subject")) == null)
                    return refused("This e-mail is not registered.");
                suggestions.add(new JSONObject().put("id", nextId()).put("subject", p.get("subject")).put("type", p.get("type"))
                        .put("reason", p.get("reason")).put("user_id", user));
                return ok().put("id", suggestions.get(suggestions.size() - 1).getString("id"));
            }
            case "search": {
                String q = p.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                List<JSONObject> hits = filter(shops, s -> (s.getString("name") + "\n" + s.getString("address") + "\n"
                        + s.getString("speciality")).toLowerCase(Locale.ROOT).contains(q));
                // Nothing found: no list key, as with getShopId; the app then says not found.
                return hits.isEmpty() ? new JSONObject().put("page_count", 0) : page("search", shopList(hits, base), p);
            }
            case "searchByCategoryList":
                return page("searchByCategoryList", shopList(filter(shops,
                        s -> List.of(s.getString("category_id").split(",")).contains(p.get("category_id"))), base), p);
            case "notifications":
                return page("notifications", withImages(offers, "img_url", base), p);
            case "makePurchase": {
                if (!paymentsPaid) return code("2000").put("show_message", "The payment was not confirmed.");
                if (shop == null) return refused("Shop not found.");
                int quantity = (int) num(p.get("quantity"));
                String[] times = shop.getString("collection_time").split("\\s*-\\s*", 2);
                orders.add(new JSONObject().put("id", nextId()).put("shop_id", shop.getString("id")).put("user_id", user)
                        .put("status", p.get("status")).put("price", p.get("price")).put("token", p.get("token"))
                        .put("quantity", String.valueOf(quantity))
                        .put("total", new BigDecimal(p.get("price")).multiply(BigDecimal.valueOf(quantity)).toPlainString())
                        .put("name", shop.getString("name")).put("address", shop.getString("address")).put("created", now())
                        .put("collection_time_start", times[0]).put("collection_time_end", times.length > 1 ? times[1] : times[0]));
                shop.put("stock", String.valueOf(Integer.parseInt(shop.getString("stock")) - quantity));
                return ok();
            }
            case "getPurchasedHistoryUser": {
                List<JSONObject> mine = filter(orders, o -> o.getString("user_id").equals(user));
                Collections.reverse(mine);
                return page("getPurchasedHistoryUser", mine, p);
            }
            default:
                return refused("Unknown method.");
        }
    }

    /** The geocode search: places by name or address, then shops by address, any case. */
    JSONObject geocode(String query) throws Exception {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> hits = filter(places,
                o -> (o.getString("name") + "\n" + o.getString("address")).toLowerCase(Locale.ROOT).contains(q));
        hits.addAll(filter(shops, s -> s.getString("address").toLowerCase(Locale.ROOT).contains(q)));
        JSONArray results = new JSONArray();
        for (JSONObject o : q.isEmpty() ? List.<JSONObject>of() : hits)
            results.put(new JSONObject().put("formatted_address", o.getString("address")).put("geometry", new JSONObject()
                    .put("location", new JSONObject().put("lat", o.getDouble("lat")).put("lng", o.getDouble("lng")))));
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    byte[] upload(String name) {
        return uploads.get(name);
    }

    private JSONObject page(String key, List<JSONObject> items, Map<String, String> p) throws Exception {
        int limit = Math.max(1, (int) num(p.getOrDefault("page_limit", "10"))), page = Math.max(1, (int) num(p.getOrDefault("page", "1")));
        JSONArray arr = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(items.size(), page * limit); i++) arr.put(items.get(i));
        return new JSONObject().put("page_count", (items.size() + limit - 1) / limit).put(key, arr);
    }

    private JSONObject shopJson(JSONObject s, String base) throws Exception {
        String id = s.getString("id");
        return new JSONObject(s.toString()).put("photoUrl", image(s.getString("photoUrl"), base))
                .put("comment_count", String.valueOf(filter(comments, c -> c.getString("shops_id").equals(id)).size()));
    }

    private List<JSONObject> shopList(List<JSONObject> list, String base) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : list) out.add(shopJson(s, base));
        return out;
    }

    private static List<JSONObject> withImages(List<JSONObject> list, String key, String base) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) out.add(new JSONObject(o.toString()).put(key, image(o.getString(key), base)));
        return out;
    }

    private static String image(String name, String base) {
        return base + "/images/" + name;
    }

    private JSONObject myComment(JSONObject shop, String user) {
        List<JSONObject> mine = filter(comments,
                c -> c.getString("shops_id").equals(shop.optString("id")) && c.getString("user_id").equals(user));
        return mine.isEmpty() ? null : mine.get(0);
    }

    private JSONObject byEmail(String email) {
        for (JSONObject u : users) if (u.optString("email").equalsIgnoreCase(String.valueOf(email))) return u;
        return null;
    }

    private String userName(String id) {
        JSONObject u = find(users, "id", id);
        return u == null ? "Guest" : u.optString("name");
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
        return null;
    }

    private interface Test { boolean test(JSONObject o) throws Exception; }

    private static List<JSONObject> filter(List<JSONObject> list, Test test) {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (JSONObject o : list) if (test.test(o)) out.add(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Dotted versions compared part by part as numbers ("1.10" is above "1.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private String nextId() {
        return String.valueOf(++seq);
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static double num(String s) {
        return Double.parseDouble(s.trim());
    }

    private static JSONObject code(String code) throws Exception {
        return new JSONObject().put("success_code", code);
    }

    private static JSONObject ok() throws Exception {
        return code("1000");
    }

    private static JSONObject refused(String message) throws Exception {
        return code("1001").put("show_message", message);
    }

    private static List<JSONObject> list(JSONArray arr) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        return out;
    }

    private static String read(Path dir, String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }
}
