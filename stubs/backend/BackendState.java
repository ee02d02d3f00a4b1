/*
 * Stand-in for the app's backend: the in-memory state of the replacement server (see
 * BackendServer) and the answers it computes from each request and that state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendState {

    /** Answers a request; null leaves it to the next route that matches (another area's items). */
    interface Handler {
        BackendServer.Reply answer(Matcher path, Map<String, String> params) throws JSONException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean session;
        final Handler handler;

        Route(String method, String path, boolean session, Handler handler) {
            this.method = method;
            this.path = Pattern.compile("/readerapi/" + path);
            this.session = session;
            this.handler = handler;
        }

        /** A web page (of the organisation's site or another host): the path is matched as given, no session. */
        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.session = false;
            this.handler = handler;
        }
    }

    final JSONObject data;
    /** The one-time passwords sent, by phone number (see {@link #otpFor}). */
    private final Map<String, String> otps = new HashMap<>();
    /** The e-mail verification codes sent, by user id, with the address they were sent to. */
    private final Map<String, String[]> emailCodes = new HashMap<>();
    /** The profile pictures uploaded, by user id. */
    private final Map<String, byte[]> pictures = new HashMap<>();
    final Random random = new Random();
    private final List<Route> routes = new ArrayList<>();
    private volatile boolean maintenance;

    BackendState(JSONObject data) {
        this.data = data;
        route("GET", "organizations/alias/([^/]+)", false, this::organizationByAlias);
        route("POST", "login", false, this::login);
        route("GET", "user/getById", true, this::userById);
        route("POST", "fcm/token", false, this::fcmToken);
        route("POST", "users/([^/]+)/logout", false, this::logout);
        route("POST", "users/resetPassword/v[12]", false, this::resetPassword);
        route("POST", "signup/mobile/sendotp", false, this::sendOtp);
        route("POST", "users", false, this::signUp);
        route("GET", "user/get", true, this::userByEmail);
        route("POST", "users/([^/]+)/profile", true, this::updateProfile);
        route("POST", "users/([^/]+)/uploadpic", true, this::uploadPicture);
        route("GET", "profile/([^/]+)/thumb", false, this::pictureThumb);
        route("POST", "users/changePassword", true, this::changePassword);
        route("POST", "users/emailVerify/sendEmail", true, this::sendEmailCode);
        route("POST", "users/emailVerify/verifyCode", true, this::verifyEmailCode);
        route("GET", "users/notifications/get", false, this::notifications);
        route("GET", "bs/organizations/([^/]+)/institutes/list", false, this::institutes);
        route("GET", "v1/users/circleData/get", true, this::libraryItems);
        route("GET", "organizations/([^/]+)/activeUsers/count", true, this::activeUserCount);
        route("GET", "activities/organization/([^/]+)", true, this::organizationFeed);
        route("GET", "userfeed/get", true, this::userFeed);
        route("GET", "([^/]+)/trendinghashtags", true, this::trendingHashtags);
        routes.add(new Route("GET", Pattern.compile("/(faqs|contactus|aboutus)"), this::organizationPage));
        routes.add(new Route("GET", Pattern.compile("/pages/([^/]+)/(contactus|aboutus)\\.html"), this::organizationPage));
        new StoreRoutes(this);
        new CartRoutes(this);
        new LibraryRoutes(this);
        new CourseRoutes(this);
        new AssessmentRoutes(this);
        new DiscussionRoutes(this);
    }

    void route(String method, String path, boolean session, Handler handler) {
        routes.add(new Route(method, path, session, handler));
    }

    /** A web page's route: the whole path as given, on any host, with no session. */
    void webPage(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    /** While set, every request is answered 503, as the real backend does during maintenance. */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /** The stored record of a user, found by e-mail (without the organisation alias). */
    public synchronized JSONObject user(String email) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The guest buyer's record (the orders of single-click purchases made signed out), or null. */
    public synchronized JSONObject guestBuyer() {
        return data.optJSONObject("guestBuyer");
    }

    /** Sends a notification to the organisation's users now: later polls get it as new. */
    public synchronized void sendNotification(JSONObject notification) throws JSONException {
        if (!data.has("notifications")) {
            data.put("notifications", new JSONArray());
        }
        data.getJSONArray("notifications").put(notification.put("timeInMillis", System.currentTimeMillis()));
    }

    synchronized BackendServer.Reply answer(String method, String host, String path, Map<String, String> params)
            throws JSONException {
        if (maintenance) {
            return reply(503, "Service under maintenance");
        }
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (route.method.equals(method) && matcher.matches()) {
                if (route.session && sessionUser(params) == null) {
                    return reply(200, "Session time out");
                }
                BackendServer.Reply reply = route.handler.answer(matcher, params);
                if (reply != null) {
                    return reply;
                }
            }
        }
        return reply(404, new JSONObject().put("message", "No such endpoint: " + method + " " + path).toString());
    }

    static BackendServer.Reply reply(int status, String body) {
        return new BackendServer.Reply(status, body);
    }

    static BackendServer.Reply ok(JSONObject body) {
        return reply(200, body.toString());
    }

    JSONObject organization() throws JSONException {
        return data.getJSONObject("organization");
    }

    /** The signed-in user whose userId and authToken the request carries, or null. */
    JSONObject sessionUser(Map<String, String> params) throws JSONException {
        String userId = params.getOrDefault("userId", "");
        String token = params.getOrDefault("authToken", "");
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("userId").equals(userId) && !token.isEmpty()
                    && token.equals(user.optString("authToken"))) {
                return user;
            }
        }
        return null;
    }

    private BackendServer.Reply organizationByAlias(Matcher path, Map<String, String> params) throws JSONException {
        if (!organization().getString("alias").equals(path.group(1))) {
            return reply(404, new JSONObject().put("message", "Organisation not found").toString());
        }
        return ok(new JSONObject().put("response", organization()));
    }

    /** The e-mail the app sends is "<orgAlias>-<email>"; alternate login ids come as entered. */
    private BackendServer.Reply login(Matcher path, Map<String, String> params) throws JSONException {
        String login = params.getOrDefault("email", "");
        String prefix = organization().getString("alias") + "-";
        JSONObject user = user(login.startsWith(prefix) ? login.substring(prefix.length()) : login);
        if (user == null || !user.getString("password").equals(params.get("password"))) {
            return reply(404, new JSONObject().put("message", "Wrong e-mail or password").toString());
        }
        if (user.optBoolean("blocked")) {
            return reply(403, new JSONObject().put("message", "Your account is blocked. Please contact support.")
                    .put("errorCode", 101).toString());
        }
        user.put("authToken", UUID.randomUUID().toString());
        user.put("deviceId", params.getOrDefault("deviceId", ""));
        return ok(new JSONObject()
                .put("_id", organization().getString("_id"))
                .put("userId", user.getString("userId"))
                .put("authToken", user.getString("authToken"))
                .put("userEmail", user.getString("email"))
                .put("phone", user.optString("phone"))
                .put("downloadedBooks", user.optJSONArray("downloadedBooks") == null ? new JSONArray()
                        : user.getJSONArray("downloadedBooks")));
    }

    private BackendServer.Reply userById(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = new JSONObject(sessionUser(params).toString());
        user.put("email", organization().getString("alias") + "-" + user.getString("email"));
        user.remove("password");
        user.remove("authToken");
        return ok(user);
    }

    private BackendServer.Reply fcmToken(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = sessionUser(params);
        if (user == null) {
            return reply(401, new JSONObject().put("message", "Not signed in").toString());
        }
        user.put("fcmToken", params.getOrDefault("token", ""));
        return ok(new JSONObject().put("message", "Token saved"));
    }

    private BackendServer.Reply logout(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = sessionUser(params);
        if (user == null || !user.getString("userId").equals(path.group(1))) {
            return reply(401, new JSONObject().put("message", "Not signed in").toString());
        }
        user.remove("authToken");
        return ok(new JSONObject().put("message", "Logged out"));
    }

    /** The last one-time password sent to this phone number, or null. */
    public synchronized String otpFor(String phone) {
        return otps.get(phone);
    }

    /** The last e-mail verification code sent for this user, or null. */
    public synchronized String emailCodeFor(String userId) {
        String[] sent = emailCodes.get(userId);
        return sent == null ? null : sent[0];
    }

    String withoutAlias(String email) throws JSONException {
        String prefix = organization().getString("alias") + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    static String message(String text) throws JSONException {
        return new JSONObject().put("message", text).toString();
    }

    private BackendServer.Reply resetPassword(Matcher path, Map<String, String> params) throws JSONException {
        String email = withoutAlias(params.getOrDefault("email", ""));
        if (user(email) == null) {
            return reply(404, message("No user with this e-mail"));
        }
        return ok(new JSONObject().put("email", email)
                .put("message", "A link to reset your password has been sent to " + email));
    }

    private BackendServer.Reply sendOtp(Matcher path, Map<String, String> params) throws JSONException {
        String phone = params.getOrDefault("phone", "");
        if (!phone.matches("\\+?\\d{8,15}")) {
            return ok(new JSONObject().put("response", false).put("message", "Invalid phone number"));
        }
        String email = params.get("email");
        if (email != null && user(withoutAlias(email)) != null) {
            return ok(new JSONObject().put("response", false).put("message", "Account exists with this e-mail"));
        }
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(phone, otp);
        return ok(new JSONObject().put("response", true).put("message", "OTP sent").put("otp", otp));
    }

    private BackendServer.Reply signUp(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = new JSONObject(params.getOrDefault("user", "{}"));
        String email = withoutAlias(user.optString("email"));
        if (email.isEmpty() || user.optString("password").isEmpty()) {
            return reply(400, "E-mail and password are required");
        }
        if (user(email) != null) {
            return reply(400, "Account exists with this e-mail");
        }
        user.put("email", email);
        user.put("userId", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        user.put("emailVerified", false);
        data.getJSONArray("users").put(user);
        return ok(new JSONObject().put("userId", user.getString("userId")));
    }

    private BackendServer.Reply userByEmail(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = user(withoutAlias(params.getOrDefault("email", "")));
        if (user == null) {
            return reply(404, message("No such user"));
        }
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        copy.remove("authToken");
        return ok(copy);
    }

    private BackendServer.Reply updateProfile(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = sessionUser(params);
        if (!user.getString("userId").equals(path.group(1))) {
            return reply(403, message("Not your profile"));
        }
        JSONObject fields = new JSONObject(params.getOrDefault("userData", "{}"));
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("userId") && !key.equals("authToken") && !key.equals("email")) {
                user.put(key, fields.get(key));
            }
        }
        return ok(new JSONObject().put("message", "Profile updated"));
    }

    /** Keeps the uploaded "file" part as the user's picture and counts up its version, as the app does. */
    private BackendServer.Reply uploadPicture(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = sessionUser(params);
        if (!user.getString("userId").equals(path.group(1))) {
            return reply(403, message("Not your profile"));
        }
        String file = params.getOrDefault("file", "");
        if (file.isEmpty()) {
            return reply(400, message("No picture sent"));
        }
        pictures.put(path.group(1), file.getBytes(StandardCharsets.ISO_8859_1));
        user.put("profilePicVersion", user.optInt("profilePicVersion", 1) + 1);
        return ok(new JSONObject().put("message", "Picture saved"));
    }

    /** The stored picture of a user (uploaded as JPEG by the app), or 404 when there is none. */
    private BackendServer.Reply pictureThumb(Matcher path, Map<String, String> params) throws JSONException {
        byte[] picture = pictures.get(path.group(1));
        if (picture == null) {
            return reply(404, message("No picture"));
        }
        return new BackendServer.Reply(200, picture, "image/jpeg");
    }

    private BackendServer.Reply changePassword(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = sessionUser(params);
        if (!user.getString("password").equals(params.get("oldPassword"))) {
            return reply(400, new JSONObject().put("error", "The current password is wrong").toString());
        }
        String newPassword = params.getOrDefault("newPassword", "");
        if (newPassword.length() < 6) {
            return reply(400, new JSONObject().put("error", "The new password is too short").toString());
        }
        user.put("password", newPassword);
        return ok(new JSONObject().put("message", "Password changed"));
    }

    private BackendServer.Reply sendEmailCode(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = sessionUser(params);
        String email = withoutAlias(params.getOrDefault("email", ""));
        JSONObject owner = user(email);
        if (owner != null && owner != user) {
            return reply(409, message("E-mail already in use"));
        }
        String code = String.format("%05d", random.nextInt(100000));
        emailCodes.put(user.getString("userId"), new String[]{code, email});
        return ok(new JSONObject().put("message", "Code sent to " + email));
    }

    private BackendServer.Reply verifyEmailCode(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = sessionUser(params);
        String[] sent = emailCodes.get(user.getString("userId"));
        if (sent == null || !sent[0].equals(params.get("code"))) {
            return reply(400, message("Wrong verification code"));
        }
        JSONObject owner = user(sent[1]);
        if (owner != null && owner != user) {
            return reply(409, message("E-mail already in use"));
        }
        emailCodes.remove(user.getString("userId"));
        user.put("email", sent[1]);
        user.put("emailVerified", true);
        return ok(new JSONObject().put("message", "E-mail verified"));
    }

    /**
     * Notifications newer than "millis", a page of them by limit/skip. A user whose token was
     * replaced by a later sign-in gets "Auth token do not match"; any other request without a
     * session gets "Session time out".
     */
    private BackendServer.Reply notifications(Matcher path, Map<String, String> params) throws JSONException {
        if (sessionUser(params) == null) {
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("userId").equals(params.get("userId"))
                        && !params.getOrDefault("authToken", "").isEmpty()) {
                    return reply(200, "Auth token do not match");
                }
            }
            return reply(200, "Session time out");
        }
        String millis = params.getOrDefault("millis", "");
        long since = millis.isEmpty() ? 0 : Long.parseLong(millis);
        JSONArray all = data.optJSONArray("notifications");
        List<JSONObject> newer = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).optLong("timeInMillis") > since) {
                newer.add(all.getJSONObject(i));
            }
        }
        return ok(new JSONObject().put("data", page(newer, params)).put("total", newer.size()));
    }

    private BackendServer.Reply institutes(Matcher path, Map<String, String> params) throws JSONException {
        if (!organization().getString("_id").equals(path.group(1))) {
            return reply(404, message("Organisation not found"));
        }
        return ok(new JSONObject().put("data", organization().optJSONArray("institutes") == null
                ? new JSONArray() : organization().getJSONArray("institutes")));
    }

    /** The items of the catalogue of one type whose filters match the query data, in order. */
    List<JSONObject> catalogueItems(String type, String queryData) throws JSONException {
        JSONObject query = new JSONObject(queryData == null || queryData.isEmpty() ? "{}" : queryData);
        JSONArray all = data.optJSONArray("catalogue");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            JSONObject resource = item.optJSONObject("galridex:resource");
            boolean matches = item.optString("type").equals(type);
            for (Iterator<String> keys = query.keys(); matches && keys.hasNext(); ) {
                String key = keys.next();
                String field = key.substring(key.lastIndexOf('.') + 1);
                matches = resource != null && resource.optString(field).equals(query.optString(key));
            }
            if (matches) {
                items.add(item);
            }
        }
        return items;
    }

    /** Whether the array (which may be null) holds this value. */
    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** A package's courses, owned through the package: those its catalogue entry lists, if the library holds it; else null. */
    JSONArray packageCourses(JSONArray library, String packageId) throws JSONException {
        JSONObject item = byId("catalogue", packageId);
        return item != null && contains(library, packageId) ? item.optJSONArray("galridex:courses") : null;
    }

    /** The stored object with this id in the state's list of this name, or null. */
    JSONObject byId(String list, String id) throws JSONException {
        JSONArray all = data.optJSONArray(list);
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).optString("_id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** The page [skip, skip + limit) of a list, as a JSON array. */
    static JSONArray page(List<JSONObject> items, Map<String, String> params) {
        int skip = Math.max(Integer.parseInt(params.getOrDefault("skip", "0")), 0);
        int limit = Integer.parseInt(params.getOrDefault("limit", "12"));
        JSONArray page = new JSONArray();
        for (int i = skip; i < items.size() && i < skip + limit; i++) {
            page.put(items.get(i));
        }
        return page;
    }

    /**
     * The signed-in user's own items (their library, or the courses of a package of theirs) of the type asked for, whose title holds the search query;
     * archived ones only when "archived" is asked; with vertical filters, the counts of the next category level among them.
     */
    private BackendServer.Reply libraryItems(Matcher path, Map<String, String> params) throws JSONException {
        JSONArray library = sessionUser(params).optJSONArray("library");
        JSONArray archived = sessionUser(params).optJSONArray("archivedCourses");
        JSONObject query = new JSONObject(params.getOrDefault("queryData", "").isEmpty() ? "{}" : params.get("queryData"));
        Object packageId = query.remove("packageId");
        if (packageId != null) {
            library = packageCourses(library, packageId.toString());
        }
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject item : catalogueItems(params.getOrDefault("type", ""), query.toString())) {
            if (contains(library, item.getString("_id")) && item.optString("title").toLowerCase()
                    .contains(params.getOrDefault("searchQuery", "").toLowerCase())
                    && contains(archived, item.getString("_id")) == "true".equals(params.get("archived"))) {
                owned.add(item);
            }
        }
        JSONObject answer = new JSONObject().put("data", new JSONObject().put("data", page(owned, params)).put("total", owned.size()));
        if ("true".equals(params.get("isVerticalFilters"))) {
            answer.put("verticalFilters", StoreRoutes.counts(owned, Integer.parseInt(params.getOrDefault("categoryLevel", "0")) + 1));
        }
        return ok(answer);
    }

    private BackendServer.Reply activeUserCount(Matcher path, Map<String, String> params) throws JSONException {
        if (!organization().getString("_id").equals(path.group(1))) {
            return reply(404, message("Organisation not found"));
        }
        JSONArray users = data.getJSONArray("users");
        int count = 0;
        for (int i = 0; i < users.length(); i++) {
            if (!users.getJSONObject(i).optBoolean("blocked")) {
                count++;
            }
        }
        return ok(new JSONObject().put("count", count));
    }

    /** The stored discussion posts, as requests left them (see DiscussionRoutes). */
    public synchronized JSONArray discussions() throws JSONException {
        return data.getJSONArray("discussions");
    }

    /** Which discussion posts a feed keeps (see DiscussionRoutes). */
    interface PostFilter {
        boolean keep(JSONObject post) throws JSONException;
    }

    /** Discussion posts, newest first, that the filter keeps, each with its owner's and its commenters' names. */
    List<JSONObject> posts(PostFilter filter) throws JSONException {
        JSONArray all = data.optJSONArray("discussions");
        List<JSONObject> posts = new ArrayList<>();
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            if (filter.keep(post)) {
                JSONObject copy = new JSONObject(post.toString());
                copy.put("owner-info", DiscussionRoutes.ownerInfo(users, post.optString("ownerId")));
                JSONArray comments = copy.optJSONArray("comments");
                for (int j = 0; comments != null && j < comments.length(); j++) {
                    comments.getJSONObject(j).put("comment-owner-info",
                            DiscussionRoutes.ownerInfo(users, comments.getJSONObject(j).optString("userId")));
                }
                posts.add(copy);
            }
        }
        posts.sort((a, b) -> b.optJSONObject("createdDate").optString("$date")
                .compareTo(a.optJSONObject("createdDate").optString("$date")));
        return posts;
    }

    /** The organisation's posts, of one course, item or group, or matching a search, when the request asks. */
    private BackendServer.Reply organizationFeed(Matcher path, Map<String, String> params) throws JSONException {
        if (!organization().getString("_id").equals(path.group(1))) {
            return reply(404, message("Organisation not found"));
        }
        JSONObject user = sessionUser(params);
        List<JSONObject> posts = posts(post -> DiscussionRoutes.inFeed(post, user, params));
        return ok(new JSONObject().put("data", page(posts, params)).put("total", posts.size()));
    }

    /** The signed-in user's own posts (of one course or item when asked). */
    private BackendServer.Reply userFeed(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = sessionUser(params);
        List<JSONObject> posts = posts(post -> user.getString("userId").equals(post.optString("ownerId"))
                && DiscussionRoutes.inFeed(post, user, params));
        return ok(new JSONObject().put("data", page(posts, params)).put("total", posts.size()));
    }

    /** The hashtags of all posts with the number of posts using each, most used first. */
    private BackendServer.Reply trendingHashtags(Matcher path, Map<String, String> params) throws JSONException {
        if (!organization().getString("_id").equals(path.group(1))) {
            return reply(404, message("Organisation not found"));
        }
        Map<String, Integer> counts = new HashMap<>();
        JSONObject user = sessionUser(params);
        for (JSONObject post : posts(post -> DiscussionRoutes.inFeed(post, user, params))) {
            for (String tag : DiscussionRoutes.hashtags(post.optString("post-html-text"))) {
                counts.merge(tag, 1, Integer::sum);
            }
        }
        List<JSONObject> trends = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            trends.add(new JSONObject().put("_id", entry.getKey()).put("count", entry.getValue()));
        }
        trends.sort((a, b) -> b.optInt("count") != a.optInt("count") ? b.optInt("count") - a.optInt("count")
                : a.optString("_id").compareTo(b.optString("_id")));
        return reply(200, page(trends, params).toString());
    }

    static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The organisation's FAQ, contact and about pages (on its own domain, or under /pages/<alias>/
     * on the static hosts), as plain HTML built from the organisation record.
     */
    private BackendServer.Reply organizationPage(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject org = organization();
        if (path.groupCount() == 2 && !org.getString("alias").equals(path.group(1))) {
            return reply(404, "<html><body><p>Page not found</p></body></html>");
        }
        String name = escapeHtml(org.getString("name"));
        String email = escapeHtml(org.optString("supportEmail"));
        String kind = path.group(path.groupCount());
        StringBuilder body = new StringBuilder();
        if (kind.equals("aboutus")) {
            body.append("<h1>About ").append(name).append("</h1><p>").append(escapeHtml(org.optString("aboutText")))
                    .append("</p>");
        } else if (kind.equals("contactus")) {
            body.append("<h1>Contact ").append(name).append("</h1><p>E-mail: <a href=\"mailto:").append(email).append("\">")
                    .append(email).append("</a></p>");
            if (!org.optString("supportPhone").isEmpty()) {
                body.append("<p>Phone: ").append(escapeHtml(org.optString("supportPhone"))).append("</p>");
            }
        } else {
            body.append("<h1>").append(name).append(" FAQs</h1>");
            JSONArray faqs = org.optJSONArray("faqList");
            for (int i = 0; faqs != null && i < faqs.length(); i++) {
                body.append("<h3>").append(escapeHtml(faqs.getJSONObject(i).optString("question"))).append("</h3><p>")
                        .append(escapeHtml(faqs.getJSONObject(i).optString("answer"))).append("</p>");
            }
            body.append("<p>Other questions: write to <a href=\"mailto:").append(email).append("\">").append(email)
                    .append("</a></p>");
        }
        return reply(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>"
                + body + "</body></html>");
    }
}
