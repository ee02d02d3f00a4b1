/*
 * Stand-in for the app's backend: the routes of the store: catalogue pages, search, item pages, reviews, wishlist, offers and affiliate, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;

final class StoreRoutes {

    private final BackendState state;

    StoreRoutes(BackendState state) {
        this.state = state;
        state.route("GET", "bs/organizations/([^/]+)/subFilters(?:/v3)?", false, this::storeItems);
        state.route("GET", "bs/organizations/([^/]+)/categories/level(?:/v2)?", false, this::categories);
        state.route("GET", "bs/organizations/([^/]+)/suggest", false, this::suggest);
        state.route("GET", "bs/organizations/([^/]+)/content/([^/]+)/related/get(?:/v2)?", false, this::related);
        state.route("GET", "(books|videos|assessments|packages|courses)/description/([^/]+)", false, this::description);
        state.route("GET", "books/([^/]+)/toc", false, this::bookToc);
        state.route("GET", "packages/([^/]+)/(books|courses|assessments|videos)", false, this::packageItems);
        state.route("GET", "courses/([^/]+)/description/reviews/get", false, this::reviews);
        state.route("POST", "courses/([^/]+)/review/add", true, this::addReview);
        state.route("POST", "courses/([^/]+)/review/([^/]+)/delete", true, this::deleteReview);
        state.route("GET", "wishlist/get", true, this::wishlist);
        state.route("POST", "wishlist/(add|remove)", true, this::changeWishlist);
        state.route("GET", "organizations/suggestions", false, this::courseTitles);
        state.route("GET", "courses/suggestions", true, this::courseSuggestions);
        state.route("GET", "users/affiliatelinks/get", true, this::affiliateLinks);
        state.route("GET", "users/affiliatecodes/get", true, this::affiliateCodes);
        state.route("GET", "transactions/([^/]+)/get", true, this::affiliateSales);
    }

    /** A field of an item: galridex:{name} in its resource (or on it), else its plain {name}. */
    private static Object field(JSONObject item, String name) {
        JSONObject resource = item.optJSONObject("galridex:resource");
        if (resource != null && resource.has("galridex:" + name)) {
            return resource.opt("galridex:" + name);
        }
        return item.has("galridex:" + name) ? item.opt("galridex:" + name) : item.opt(name);
    }

    /** The values of a field as texts (an array gives each element; authors may be nested). */
    private static List<String> values(JSONObject item, String name) {
        Object value = field(item, name);
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("galridex:author");
        }
        List<String> values = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                values.add(((JSONArray) value).optString(i));
            }
        } else if (value != null && value != JSONObject.NULL) {
            values.add(value.toString());
        }
        return values;
    }

    private static String text(JSONObject item, String name) {
        List<String> values = values(item, name);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static double price(JSONObject item) {
        try {
            return Double.parseDouble(text(item, "price"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The catalogue item whose id, web id or "{id}--{slug}" link segment this is, or null. */
    private JSONObject item(String id) throws JSONException {
        JSONArray all = state.data.optJSONArray("catalogue");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            String itemId = item.getString("_id");
            if (id.equals(itemId) || id.startsWith(itemId + "--") || id.equals(text(item, "webUrlId"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * A copy of an item with its title, web id and content id also under its resource, the form
     * the package lists and affiliate links read.
     */
    private static JSONObject withResource(JSONObject item) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        JSONObject resource = copy.optJSONObject("galridex:resource");
        if (resource == null) {
            resource = new JSONObject();
            copy.put("galridex:resource", resource);
        }
        resource.put("galridex:title", text(item, "title"));
        resource.put("galridex:courseUrl", text(item, "webUrlId"));
        if (!resource.has("id")) {
            resource.put("id", item.getString("_id"));
        }
        return copy;
    }

    /**
     * Whether an item meets one condition of the query data. The key's last part names the field
     * (filterN, price, language, author, publisher, title); a list matches any of its values, a
     * price "low-high" is a range, "packageId" keeps the courses of that course package.
     */
    private boolean matches(JSONObject item, String key, Object wanted) throws JSONException {
        String name = key.substring(key.lastIndexOf('.') + 1).replace("galridex:", "");
        if (name.equals("packageId")) {
            JSONObject bundle = item(wanted.toString());
            return bundle != null && values(bundle, "courses").contains(item.getString("_id"));
        }
        List<String> have = values(item, name.equals("author") ? "authors" : name);
        if (wanted instanceof JSONArray) {
            JSONArray any = (JSONArray) wanted;
            for (int i = 0; i < any.length(); i++) {
                if (have.contains(any.optString(i))) {
                    return true;
                }
            }
            return any.length() == 0;
        }
        String value = wanted.toString();
        if (name.equals("price") && value.matches("\\d+(\\.\\d+)?-\\d+(\\.\\d+)?")) {
            double low = Double.parseDouble(value.substring(0, value.indexOf('-')));
            double high = Double.parseDouble(value.substring(value.indexOf('-') + 1));
            return price(item) >= low && price(item) <= high;
        }
        if (name.equals("title")) {
            return text(item, "title").toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
        }
        return have.contains(value);
    }

    /**
     * The store's items of a type that meet every condition of the query (JSON) and contain the
     * search words in their title, author or publisher, sorted as asked (newest first by default).
     */
    List<JSONObject> items(String type, String queryData, String search, String sortBy, String sortDir)
            throws JSONException {
        JSONObject query = new JSONObject(queryData == null || queryData.isEmpty() ? "{}" : queryData);
        JSONArray all = state.data.optJSONArray("catalogue");
        List<JSONObject> items = new ArrayList<>();
        String words = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            boolean keep = type == null || item.optString("type").equals(type);
            for (Iterator<String> keys = query.keys(); keep && keys.hasNext(); ) {
                String key = keys.next();
                keep = matches(item, key, query.get(key));
            }
            if (keep && !words.isEmpty()) {
                String haystack = (text(item, "title") + " " + String.join(" ", values(item, "authors")) + " "
                        + text(item, "publisher") + " " + text(item, "instructor")).toLowerCase(Locale.ROOT);
                keep = haystack.contains(words);
            }
            if (keep) {
                items.add(item);
            }
        }
        if (sortBy != null && !sortBy.isEmpty()) {
            int direction = "1".equals(sortDir) ? 1 : -1;
            boolean byPrice = sortBy.endsWith("price");
            items.sort((a, b) -> direction * (byPrice ? Double.compare(price(a), price(b))
                    : text(a, sortBy.substring(sortBy.lastIndexOf('.') + 1).replace("galridex:", ""))
                    .compareTo(text(b, sortBy.substring(sortBy.lastIndexOf('.') + 1).replace("galridex:", "")))));
        }
        return items;
    }

    private boolean ownOrganization(Matcher path) throws JSONException {
        return state.organization().getString("_id").equals(path.group(1));
    }

    /**
     * A page of the store (subFilters), with the counts of the next category level under the
     * query when vertical filters are asked for.
     */
    private BackendServer.Reply storeItems(Matcher path, Map<String, String> params) throws JSONException {
        if (!ownOrganization(path)) {
            return BackendState.reply(404, BackendState.message("Organisation not found"));
        }
        List<JSONObject> items = items(params.getOrDefault("type", ""), params.get("queryData"),
                params.get("searchQuery"), params.get("sortBy"), params.get("sortDir"));
        JSONObject answer = new JSONObject().put("sub-home", new JSONObject()
                .put("data", BackendState.page(items, params)).put("total", items.size()));
        if ("true".equals(params.get("isVerticalFilters"))) {
            int level = Integer.parseInt(params.getOrDefault("categoryLevel", "0"));
            answer.put("verticalFilters", counts(items, level + 1));
        }
        return BackendState.ok(answer);
    }

    /** [{_id: {filterN: value}, count}] for each value of filterN among the items, in first-seen order. */
    static JSONArray counts(List<JSONObject> items, int level) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject item : items) {
            String value = text(item, "filter" + level);
            if (!value.isEmpty()) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        JSONArray answer = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            answer.put(new JSONObject().put("_id", new JSONObject()
                    .put("galridex:resource.galridex:filter" + level, entry.getKey())).put("count", entry.getValue()));
        }
        return answer;
    }

    /** The category tags of a level: the values of filter(level+1) among the items under the query. */
    private BackendServer.Reply categories(Matcher path, Map<String, String> params) throws JSONException {
        if (!ownOrganization(path)) {
            return BackendState.reply(404, BackendState.message("Organisation not found"));
        }
        List<JSONObject> items = items(params.getOrDefault("type", ""), params.get("queryData"), null, null, null);
        return BackendState.reply(200, counts(items, Integer.parseInt(params.getOrDefault("level", "0")) + 1).toString());
    }

    /** Titles of the type that contain the words typed, as [{_id: title}]. */
    private BackendServer.Reply suggest(Matcher path, Map<String, String> params) throws JSONException {
        if (!ownOrganization(path)) {
            return BackendState.reply(404, BackendState.message("Organisation not found"));
        }
        JSONArray answer = new JSONArray();
        for (JSONObject item : items(params.getOrDefault("type", ""), "{}", params.get("query"), null, null)) {
            answer.put(new JSONObject().put("_id", text(item, "title")));
        }
        return BackendState.reply(200, answer.toString());
    }

    /** Course titles containing the value typed (affiliate search), as a list of texts. */
    private BackendServer.Reply courseTitles(Matcher path, Map<String, String> params) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject item : items("courses", "{}", null, null, null)) {
            if (matches(item, "title", params.getOrDefault("value", ""))) {
                answer.put(text(item, "title"));
            }
        }
        return BackendState.reply(200, answer.toString());
    }

    /** The store's courses whose title holds the name typed, with their ids (the item filter of affiliate sales). */
    private BackendServer.Reply courseSuggestions(Matcher path, Map<String, String> params) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject item : items("courses", "{}", null, null, null)) {
            if (matches(item, "title", params.getOrDefault("name", ""))) {
                answer.put(new JSONObject().put("_id", item.getString("_id"))
                        .put("galridex:resource", new JSONObject().put("galridex:title", text(item, "title"))));
            }
        }
        return BackendState.ok(new JSONObject().put("data", answer));
    }

    /** Other items of the same type and first category as this one. */
    private BackendServer.Reply related(Matcher path, Map<String, String> params) throws JSONException {
        if (!ownOrganization(path)) {
            return BackendState.reply(404, BackendState.message("Organisation not found"));
        }
        JSONObject item = item(path.group(2));
        if (item == null) {
            return BackendState.reply(404, BackendState.message("No such item"));
        }
        List<JSONObject> related = new ArrayList<>();
        for (JSONObject other : items(item.optString("type"), "{}", null, null, null)) {
            if (other != item && text(other, "filter1").equals(text(item, "filter1"))) {
                related.add(other);
            }
        }
        return BackendState.ok(new JSONObject().put("data", BackendState.page(related, params)).put("total", related.size()));
    }

    /**
     * An item's page. A course also carries its rating from the reviews and whether it is in the
     * signed-in user's wishlist.
     */
    private BackendServer.Reply description(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject item = item(path.group(2));
        String type = path.group(1).equals("books") ? "eBooks" : path.group(1);
        if (item == null || !item.optString("type").equals(type)) {
            // The user's library books are LibraryRoutes' items.
            return type.equals("eBooks") ? null : BackendState.reply(404, BackendState.message("No such item"));
        }
        JSONObject copy = new JSONObject(item.toString());
        if (type.equals("courses")) {
            List<JSONObject> reviews = reviewsOf(item.getString("_id"));
            double sum = 0;
            for (JSONObject review : reviews) {
                sum += review.optDouble("rating");
            }
            copy.put("totalRatings", reviews.size()).put("rating", reviews.isEmpty() ? 0 : sum / reviews.size());
            JSONObject user = state.sessionUser(params);
            copy.put("wishlisted", user != null && wishlistOf(user).contains(item.getString("_id")));
        }
        return BackendState.ok(new JSONObject().put("data", new JSONArray().put(copy)));
    }

    /** A book's table of contents: its "toc" entries. */
    private BackendServer.Reply bookToc(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject book = null;
        JSONArray all = state.data.optJSONArray("catalogue");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            JSONObject resource = item.optJSONObject("galridex:resource");
            if (item.optString("type").equals("eBooks") && (path.group(1).equals(item.getString("_id"))
                    || resource != null && path.group(1).equals(resource.optString("id")))) {
                book = item;
            }
        }
        if (book == null) {
            return null; // a library book: LibraryRoutes answers
        }
        return BackendState.ok(new JSONObject().put("toc", book.optJSONArray("toc") == null ? new JSONArray() : book.getJSONArray("toc")));
    }

    /** The books, courses, assessments or videos a package holds (its galridex:{kind} ids). */
    private BackendServer.Reply packageItems(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject bundle = item(path.group(1));
        if (bundle == null) {
            return BackendState.reply(404, BackendState.message("No such package"));
        }
        JSONArray answer = new JSONArray();
        for (String id : values(bundle, path.group(2))) {
            JSONObject item = item(id);
            if (item != null) {
                answer.put(withResource(item));
            }
        }
        return BackendState.ok(new JSONObject().put("data", answer).put("total", answer.length()));
    }

    private List<JSONObject> reviewsOf(String courseId) throws JSONException {
        JSONArray all = state.data.optJSONArray("reviews");
        List<JSONObject> reviews = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).optString("courseId").equals(courseId)) {
                reviews.add(all.getJSONObject(i));
            }
        }
        reviews.sort((a, b) -> b.optString("createdDate").compareTo(a.optString("createdDate")));
        return reviews;
    }

    /** A review as the app reads it: with its writer's name and whether the writer owns the course. */
    private JSONObject shown(JSONObject review) throws JSONException {
        JSONObject copy = new JSONObject(review.toString());
        JSONArray users = state.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("userId").equals(review.optString("userId"))) {
                copy.put("name", user.optString("fname"));
                JSONArray library = user.optJSONArray("library");
                boolean owns = false;
                for (int j = 0; library != null && j < library.length(); j++) {
                    owns |= library.getString(j).equals(review.optString("courseId"));
                }
                copy.put("verifiedPurchase", owns);
            }
        }
        return copy;
    }

    /** A page of a course's reviews, newest first; the signed-in user's own review comes apart as "userReview". */
    private BackendServer.Reply reviews(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        List<JSONObject> others = new ArrayList<>();
        JSONObject answer = new JSONObject();
        for (JSONObject review : reviewsOf(path.group(1))) {
            if (user != null && user.getString("userId").equals(review.optString("userId"))) {
                answer.put("userReview", shown(review));
            } else {
                others.add(shown(review));
            }
        }
        return BackendState.ok(answer.put("data", BackendState.page(others, params)).put("total", others.size()));
    }

    /** One review per user and course, with a rating of 1 to 5. */
    private BackendServer.Reply addReview(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONObject course = item(path.group(1));
        int rating = Integer.parseInt(params.getOrDefault("rating", "0"));
        if (course == null || !course.optString("type").equals("courses")) {
            return BackendState.reply(404, BackendState.message("No such course"));
        }
        if (rating < 1 || rating > 5) {
            return BackendState.reply(400, BackendState.message("Rating must be 1 to 5"));
        }
        for (JSONObject review : reviewsOf(course.getString("_id"))) {
            if (review.optString("userId").equals(user.getString("userId"))) {
                return BackendState.reply(409, BackendState.message("You have already reviewed this course"));
            }
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject review = new JSONObject().put("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24))
                .put("courseId", course.getString("_id")).put("userId", user.getString("userId"))
                .put("rating", rating).put("review", params.getOrDefault("review", ""))
                .put("createdDate", iso.format(new Date()));
        if (!state.data.has("reviews")) {
            state.data.put("reviews", new JSONArray());
        }
        state.data.getJSONArray("reviews").put(review);
        return BackendState.ok(new JSONObject().put("message", "Review added").put("_id", review.getString("_id")));
    }

    /** Deletes a review of the signed-in user's own. */
    private BackendServer.Reply deleteReview(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONArray all = state.data.optJSONArray("reviews");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.optString("_id").equals(path.group(2)) && review.optString("courseId").equals(path.group(1))) {
                if (!review.optString("userId").equals(user.getString("userId"))) {
                    return BackendState.reply(403, BackendState.message("Not your review"));
                }
                all.remove(i);
                return BackendState.ok(new JSONObject().put("message", "Review deleted"));
            }
        }
        return BackendState.reply(404, BackendState.message("No such review"));
    }

    /** The course ids in a user's wishlist ("wishlists" keeps them by user id), in the order added. */
    private List<String> wishlistOf(JSONObject user) throws JSONException {
        JSONObject wishlists = state.data.optJSONObject("wishlists");
        JSONArray ids = wishlists == null ? null : wishlists.optJSONArray(user.getString("userId"));
        List<String> list = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            list.add(ids.getString(i));
        }
        return list;
    }

    private BackendServer.Reply wishlist(Matcher path, Map<String, String> params) throws JSONException {
        List<JSONObject> courses = new ArrayList<>();
        for (String id : wishlistOf(state.sessionUser(params))) {
            JSONObject course = item(id);
            if (course != null) {
                courses.add(course);
            }
        }
        return BackendState.ok(new JSONObject().put("data", BackendState.page(courses, params)).put("total", courses.size()));
    }

    private BackendServer.Reply changeWishlist(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONObject course = item(params.getOrDefault("courseId", ""));
        if (course == null) {
            return BackendState.reply(404, BackendState.message("No such course"));
        }
        List<String> ids = wishlistOf(user);
        ids.remove(course.getString("_id"));
        if (path.group(1).equals("add")) {
            ids.add(course.getString("_id"));
        }
        if (!state.data.has("wishlists")) {
            state.data.put("wishlists", new JSONObject());
        }
        state.data.getJSONObject("wishlists").put(user.getString("userId"), new JSONArray(ids));
        return BackendState.ok(new JSONObject().put("message", path.group(1).equals("add") ? "Added" : "Removed"));
    }

    /** The courses an affiliate can link to, filtered by the title in "queries", a page at a time. */
    private BackendServer.Reply affiliateLinks(Matcher path, Map<String, String> params) throws JSONException {
        List<JSONObject> courses = items("courses", params.getOrDefault("queries", "{}"), null,
                params.get("sortBy"), params.get("sortDir"));
        JSONArray page = new JSONArray();
        for (int i = 0; i < BackendState.page(courses, params).length(); i++) {
            page.put(withResource(BackendState.page(courses, params).getJSONObject(i)));
        }
        return BackendState.ok(new JSONObject().put("data", page).put("total", courses.size()));
    }

    /** The signed-in user's affiliate codes ("affiliateCodes" with their userId), with the courses they apply to. */
    private BackendServer.Reply affiliateCodes(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONArray all = state.data.optJSONArray("affiliateCodes");
        List<JSONObject> codes = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject code = all.getJSONObject(i);
            if (code.optString("userId").equals(user.getString("userId"))) {
                JSONObject copy = new JSONObject(code.toString());
                JSONArray courses = new JSONArray();
                for (String id : code.optString("contentId").split(",")) {
                    JSONObject course = item(id.trim());
                    if (course != null) {
                        courses.put(withResource(course));
                    }
                }
                codes.add(copy.put("course", courses));
            }
        }
        return BackendState.ok(new JSONObject().put("data", BackendState.page(codes, params)).put("total", codes.size()));
    }

    /**
     * The sales made with the signed-in user's affiliate codes ("affiliateSales"), filtered by the
     * query data (RESPCODE, CHANNELID, items.id, createdDate as a number of days back or
     * "custom-d/M/yyyy-d/M/yyyy"), newest first, with the count and amount of the successful ones
     * per currency.
     */
    private BackendServer.Reply affiliateSales(Matcher path, Map<String, String> params) throws JSONException {
        if (!ownOrganization(path)) {
            return BackendState.reply(404, BackendState.message("Organisation not found"));
        }
        JSONObject user = state.sessionUser(params);
        List<String> codes = new ArrayList<>();
        JSONArray allCodes = state.data.optJSONArray("affiliateCodes");
        for (int i = 0; allCodes != null && i < allCodes.length(); i++) {
            if (allCodes.getJSONObject(i).optString("userId").equals(user.getString("userId"))) {
                codes.add(allCodes.getJSONObject(i).optString("code"));
            }
        }
        JSONObject query = new JSONObject(params.getOrDefault("queryData", "{}"));
        JSONArray all = state.data.optJSONArray("affiliateSales");
        List<JSONObject> sales = new ArrayList<>();
        JSONObject successful = new JSONObject();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject sale = all.getJSONObject(i);
            boolean keep = codes.contains(sale.optString("affiliateCode"))
                    && (!query.has("RESPCODE") || query.getString("RESPCODE").equals(sale.optString("RESPCODE")))
                    && (!query.has("CHANNELID") || query.getString("CHANNELID").equals(sale.optString("CHANNELID")))
                    && (!query.has("items.id") || sale.optJSONArray("items").toString()
                            .contains("\"" + query.getString("items.id") + "\""))
                    && inDays(sale.getJSONObject("createdDate").getString("$date"), query.optString("createdDate"));
            if (keep) {
                sales.add(sale);
                if (sale.optString("RESPCODE").equals("01")) {
                    JSONObject sum = successful.optJSONObject(sale.optString("currencyCode", "INR"));
                    if (sum == null) {
                        sum = new JSONObject().put("count", 0).put("amount", 0.0);
                        successful.put(sale.optString("currencyCode", "INR"), sum);
                    }
                    sum.put("count", sum.getInt("count") + 1).put("amount", sum.getDouble("amount") + sale.getDouble("TXNAMOUNT"));
                }
            }
        }
        sales.sort((a, b) -> b.optJSONObject("createdDate").optString("$date")
                .compareTo(a.optJSONObject("createdDate").optString("$date")));
        return BackendState.ok(new JSONObject().put("data", BackendState.page(sales, params)).put("total", sales.size())
                .put("successfulTransactionData", successful));
    }

    /** Whether an ISO date lies in the period: the last N days, a custom d/M/yyyy range, or any time. */
    private static boolean inDays(String iso, String period) {
        try {
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            long time = isoFormat.parse(iso).getTime();
            if (period.matches("\\d+")) {
                return time >= System.currentTimeMillis() - Long.parseLong(period) * 24 * 3600 * 1000;
            }
            if (period.startsWith("custom-")) {
                String[] range = period.substring(7).split("-");
                SimpleDateFormat day = new SimpleDateFormat("d/M/yyyy", Locale.US);
                day.setTimeZone(TimeZone.getTimeZone("UTC"));
                return time >= day.parse(range[0]).getTime() && time < day.parse(range[1]).getTime() + 24 * 3600 * 1000;
            }
            return true;
        } catch (java.text.ParseException e) {
            return false;
        }
    }
}
