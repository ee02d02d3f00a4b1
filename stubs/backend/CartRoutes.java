/*
 * Stand-in for the app's backend: the routes of the cart, checkout and payments, coupons, purchases, transactions and the wallet, registered on the
 * replacement's state (see BackendState), each answer computed from the request and that state.
 *
 * State used (seeded from backend-data.json, changed by the requests): the users' libraries, "orders"
 * (made by pretransactions, completed when paid), "promoCodes", "coupons" (access codes that give
 * items), "creditCodes" (codes that give wallet credits), "creditSettings" and each user's wallet.
 * Orders and wallet rows are kept on the user's record, seeded from the top-level "orders" and
 * "walletTransactions" entries with the user's id.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;

final class CartRoutes {

    /** Response code of a transaction that was started and not paid yet, and of a paid one. */
    static final String INITIATED = "123456";
    static final String PAID = "01";

    private final BackendState state;

    CartRoutes(BackendState state) {
        this.state = state;
        state.route("POST", "bs/users/add(Book|Video|Assessment|Package|Course)", true, this::addFreeItem);
        state.route("GET", "promocodes/applicable/get", true, this::applicablePromoCodes);
        state.route("POST", "promocodes/([^/]+)/redeem", true, this::redeemPromoCode);
        state.route("GET", "transactions/credits/applicable/get", true, this::applicableCredits);
        state.route("POST", "pretransactions", false, this::preTransaction);
        state.route("POST", "rzp/checkout/final", true, this::razorpayFinal);
        state.route("POST", "generate/checksum", false, this::paytmChecksum);
        state.route("POST", "v[12]/coupans/code", true, this::redeemAccessCode);
        state.route("POST", "creditcodes/redeem", true, this::redeemCreditCode);
        state.route("GET", "users/transactions/get", true, this::purchaseHistory);
        state.route("GET", "users/wallet/transactions/get", true, this::walletTransactions);
        state.route("GET", "instamojo/([^/]+)/request/get", false, this::instamojoRequest);
        state.route("GET", "sslcommerz/([^/]+)/session/get", true, this::sslCommerzSession);
        state.route("GET", "paystack/([^/]+)/request/get", true, this::payStackRequest);
        state.route("POST", "paystack/checkout/final", true, this::payStackFinal);
        state.webPage("GET", "/readerapi/gateway/(instamojo|sslcommerz|paystack)/([^/]+)", this::gatewayPage);
        state.webPage("GET", "/readerapi/mobile/ccavenue/checkout", this::ccAvenuePage);
        state.route("POST", "payum/hash", true, this::payUHash);
        state.webPage("POST", "/readerapi/payum/checkout/(final|failure|cancel)", this::payUReturn);
        state.route("POST", "traknpay/hash", true, this::trakNPayHash);
        state.webPage("POST", "/readerapi/mobile/traknpay/checkout/final", this::trakNPayReturn);
        state.route("POST", "payuza/checkout", true, this::payUZaCheckout);
        state.route("POST", "payuza/checkout/(final|cancel)", true, this::payUZaResult);
        state.route("GET", "stripe/([^/]+)/session/create", true, this::stripeSession);
        state.route("POST", "stripe/([^/]+)/checkout/(final|cancel)", true, this::stripeResult);
        state.route("POST", "paypal/([^/]+)/payment/init", true, this::payPalInit);
        state.route("POST", "paypal/payment/execute", true, this::payPalExecute);
        state.route("POST", "paypal/checkout/final", true, this::payPalFinal);
        state.route("GET", "esewa/mobile/checkout/final", false, this::eSewaReturn);
    }

    // ---------------------------------------------------------------------------------------
    // Catalogue, library, money
    // ---------------------------------------------------------------------------------------

    private JSONObject catalogueItem(String id) throws JSONException {
        return state.byId("catalogue", id);
    }

    private static boolean owns(JSONObject user, String id) {
        return BackendState.contains(user.optJSONArray("library"), id);
    }

    private static void addToLibrary(JSONObject user, String id) throws JSONException {
        if (!owns(user, id)) {
            if (!user.has("library")) {
                user.put("library", new JSONArray());
            }
            user.getJSONArray("library").put(id);
        }
    }

    /** The price a buyer pays for an item: its listed price with the organisation's GST added. */
    private double price(JSONObject item) throws JSONException {
        int gstRate = state.organization().optInt("gstRate", 0);
        return round(item.optDouble("price", 0) * (100 + gstRate) / 100);
    }

    private static boolean isFree(JSONObject item) {
        return item.optDouble("price", 0) == 0 || item.optDouble("mrp", 0) == 0;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** The catalogue items named by the "_id" of each entry of a JSON array of items, in order. */
    private List<JSONObject> items(String itemsJson) throws JSONException {
        JSONArray array = new JSONArray(itemsJson == null || itemsJson.isEmpty() ? "[]" : itemsJson);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = catalogueItem(array.getJSONObject(i).optString("_id"));
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private static String now() {
        return isoDate(new Date());
    }

    private static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Free items only: paid ones come to the library through an order. */
    private BackendServer.Reply addFreeItem(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String kind = path.group(1);
        String type = kind.equals("Book") ? "eBooks" : kind.equals("Course") ? "courses" : kind.toLowerCase() + "s";
        JSONObject item = catalogueItem(params.getOrDefault(kind.toLowerCase() + "Id", ""));
        if (item == null || !item.optString("type").equals(type)) {
            return BackendState.reply(404, BackendState.message("No such item"));
        }
        if (!isFree(item)) {
            return BackendState.reply(400, BackendState.message("This item is not free"));
        }
        addToLibrary(user, item.getString("_id"));
        return BackendState.ok(new JSONObject().put("message", "Added to your library"));
    }

    // ---------------------------------------------------------------------------------------
    // Promo codes and credits
    // ---------------------------------------------------------------------------------------

    private JSONObject promoCode(String key, String value) throws JSONException {
        JSONArray codes = state.data.optJSONArray("promoCodes");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            if (codes.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return codes.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Why a promo code cannot be used by this user on these items, or null when it can. A code
     * limited to some items counts only those; "minAmount" applies to the whole cart.
     */
    private String promoRefusal(JSONObject code, JSONObject user, List<JSONObject> items, double amount)
            throws JSONException {
        if (code == null) {
            return "Invalid promo code";
        }
        if (!code.optString("validTill").isEmpty() && code.optString("validTill").compareTo(now()) < 0) {
            return "This promo code has expired";
        }
        if (BackendState.contains(code.optJSONArray("usedBy"), user.getString("userId"))) {
            return "You have already used this promo code";
        }
        if (amount < code.optDouble("minAmount", 0)) {
            return "This promo code needs a total of at least " + state.organization().optString("currency")
                    + (long) code.optDouble("minAmount", 0);
        }
        if (promoBase(code, items, amount) <= 0) {
            return "This promo code does not apply to the items in your cart";
        }
        return null;
    }

    /** The part of the amount a code's discount is taken from. */
    private double promoBase(JSONObject code, List<JSONObject> items, double amount) throws JSONException {
        JSONArray only = code.optJSONArray("items");
        if (only == null || only.length() == 0) {
            return amount;
        }
        double base = 0;
        for (JSONObject item : items) {
            if (BackendState.contains(only, item.getString("_id"))) {
                base += price(item);
            }
        }
        return base;
    }

    private double promoDiscount(JSONObject code, List<JSONObject> items, double amount) throws JSONException {
        double base = promoBase(code, items, amount);
        double discount = code.has("discountPercent") ? base * code.getDouble("discountPercent") / 100
                : code.optDouble("discountAmount", 0);
        return round(Math.min(discount, base));
    }

    private double cartAmount(List<JSONObject> items, Map<String, String> params) throws JSONException {
        if (items.isEmpty()) {
            return Double.parseDouble(params.getOrDefault("amount", "0"));
        }
        double amount = 0;
        for (JSONObject item : items) {
            amount += price(item);
        }
        return round(amount);
    }

    private BackendServer.Reply applicablePromoCodes(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        List<JSONObject> items = items(params.get("items"));
        double amount = cartAmount(items, params);
        JSONArray codes = state.data.optJSONArray("promoCodes");
        JSONArray applicable = new JSONArray();
        for (int i = 0; codes != null && i < codes.length(); i++) {
            JSONObject code = codes.getJSONObject(i);
            if (promoRefusal(code, user, items, amount) == null) {
                applicable.put(new JSONObject().put("_id", code.getString("_id")).put("code", code.getString("code"))
                        .put("description", code.optString("description")));
            }
        }
        return BackendState.reply(200, applicable.toString());
    }

    /** A refused code is answered 200 with valid false and the reason, as the app reads it. */
    private BackendServer.Reply redeemPromoCode(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        List<JSONObject> items = items(params.get("itemsData"));
        double amount = cartAmount(items, params);
        JSONObject code = promoCode("code", path.group(1));
        String refusal = promoRefusal(code, user, items, amount);
        if (refusal != null) {
            return BackendState.ok(new JSONObject().put("valid", false).put("error", refusal));
        }
        double discount = promoDiscount(code, items, amount);
        return BackendState.ok(new JSONObject().put("valid", true).put("_id", code.getString("_id"))
                .put("code", code.getString("code")).put("discount", discount).put("total", round(amount - discount)));
    }

    /** The user's wallet, oldest first. */
    private JSONArray wallet(JSONObject user) throws JSONException {
        return own(user, "walletTransactions");
    }

    /**
     * A list kept on the user's record (wallet rows, orders), seeded on first use from the entries
     * of the data's top-level list of that name that carry the user's id.
     */
    private JSONArray own(JSONObject user, String key) throws JSONException {
        if (!user.has(key)) {
            JSONArray seeded = new JSONArray();
            JSONArray all = state.data.optJSONArray(key);
            for (int i = 0; all != null && i < all.length(); i++) {
                if (all.getJSONObject(i).optString("userId").equals(user.getString("userId"))) {
                    seeded.put(new JSONObject(all.getJSONObject(i).toString()));
                }
            }
            user.put(key, seeded);
        }
        return user.getJSONArray(key);
    }

    private long balance(JSONObject user) throws JSONException {
        JSONArray wallet = wallet(user);
        long balance = 0;
        for (int i = 0; i < wallet.length(); i++) {
            balance += wallet.getJSONObject(i).optLong("amount");
        }
        return balance;
    }

    /** Credits usable on an amount: the balance, up to the organisation's share of the amount. */
    private long creditsApplicable(JSONObject user, double amount) throws JSONException {
        JSONObject settings = state.data.optJSONObject("creditSettings");
        double value = settings == null ? 1 : settings.optDouble("monetaryValue", 1);
        double share = settings == null ? 100 : settings.optDouble("maxPercentOfAmount", 100);
        return Math.max(0, Math.min(balance(user), (long) Math.floor(amount * share / 100 / value)));
    }

    private double creditValue() {
        JSONObject settings = state.data.optJSONObject("creditSettings");
        return settings == null ? 1 : settings.optDouble("monetaryValue", 1);
    }

    private BackendServer.Reply applicableCredits(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        double amount = Double.parseDouble(params.getOrDefault("amount", "0"));
        long credits = creditsApplicable(user, amount);
        return BackendState.ok(new JSONObject().put("creditsApplicable", credits)
                .put("creditsValue", round(credits * creditValue())).put("monetaryValue", formatAmount(creditValue())));
    }

    private static String formatAmount(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }

    // ---------------------------------------------------------------------------------------
    // Orders and payments
    // ---------------------------------------------------------------------------------------

    private JSONObject order(JSONObject user, String orderId) throws JSONException {
        JSONArray orders = own(user, "orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).optString("ORDERID").equals(orderId)) {
                return orders.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject userById(String userId) throws JSONException {
        JSONArray users = state.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("userId").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Records a transaction the app is about to pay. The amount must be what the items cost after
     * the promo code and credits it names; an order id used before is a conflict (409). An order
     * with nothing to pay is completed at once.
     */
    private BackendServer.Reply preTransaction(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = buyer(params);
        if (user == null) {
            return BackendState.reply(200, "Session time out");
        }
        JSONObject transaction = new JSONObject(params.getOrDefault("transaction", "{}"));
        if (!transaction.optString("userId").equals(user.getString("userId"))) {
            return BackendState.reply(403, BackendState.message("Not your transaction"));
        }
        if (transaction.optString("ORDERID").isEmpty() || order(user, transaction.getString("ORDERID")) != null) {
            return BackendState.reply(409, BackendState.message("Order exists"));
        }
        JSONArray sent = transaction.optJSONArray("items");
        List<JSONObject> items = items(sent == null ? "[]" : sent.toString());
        if (items.isEmpty() || items.size() != sent.length()) {
            return BackendState.reply(400, BackendState.message("Unknown items"));
        }
        JSONArray orderItems = new JSONArray();
        for (int n = 0; n < items.size(); n++) {
            JSONObject item = items.get(n);
            if (owns(user, item.getString("_id"))) {
                return BackendState.reply(400, BackendState.message(item.optString("title") + " is already in your library"));
            }
            double mrp = Math.max(item.optDouble("mrp", 0), item.optDouble("price", 0));
            orderItems.put(new JSONObject().put("type", item.optString("type")).put("id", item.getString("_id"))
                    .put("title", item.optString("title")).put("quantity", "1").put("price", formatAmount(price(item)))
                    .put("discount", mrp > 0 ? round((mrp - item.optDouble("price", 0)) * 100 / mrp) : 0)
                    .put("mrp", formatAmount(mrp)).put("pubProductId", item.getString("_id"))
                    .put("courses", packageCourses(item, sent.getJSONObject(n).optJSONArray("courses"))));
        }
        double amount = cartAmount(items, params);
        double payable = amount;
        if (transaction.has("promocodeId")) {
            JSONObject code = promoCode("_id", transaction.getString("promocodeId"));
            String refusal = promoRefusal(code, user, items, amount);
            if (refusal != null) {
                return BackendState.reply(400, BackendState.message(refusal));
            }
            payable -= promoDiscount(code, items, amount);
        }
        long credits = transaction.optLong("creditsUsed", 0);
        if (credits > 0) {
            if (credits > creditsApplicable(user, round(payable))) {
                return BackendState.reply(400, BackendState.message("Not enough credits"));
            }
            payable -= credits * creditValue();
        }
        if (Math.abs(transaction.optDouble("TXNAMOUNT", -1) - Math.max(0, round(payable))) > 0.005) {
            return BackendState.reply(400, BackendState.message("The amount does not match the items"));
        }
        JSONObject order = new JSONObject(transaction.toString()).put("items", orderItems)
                .put("createdDate", new JSONObject().put("$date", now()));
        own(user, "orders").put(order);
        if (order.getDouble("TXNAMOUNT") == 0) {
            complete(order, user, "NA");
        }
        return BackendState.ok(new JSONObject().put("message", "Transaction initiated")
                .put("ORDERID", order.getString("ORDERID")));
    }

    /**
     * The ids of a course package's courses, as the app sent them with the package (it looks them
     * up before checkout); they must be the package's own. Null for other items.
     */
    private static JSONArray packageCourses(JSONObject item, JSONArray sent) throws JSONException {
        JSONArray own = item.optJSONArray("courses");
        if (own == null) {
            return null;
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            String id = sent.getJSONObject(i).optString("_id");
            if (BackendState.contains(own, id)) {
                ids.put(id);
            }
        }
        return ids;
    }

    /** A paid order: its items (and a package's courses) join the library, its promo code and credits are used up. */
    private void complete(JSONObject order, JSONObject user, String transactionId) throws JSONException {
        order.put("RESPCODE", PAID).put("RESPMSG", "Txn Success").put("STATUS", "TXN_SUCCESS").put("TXNID", transactionId)
                .put("isOrderProcessed", true);
        addOrderItems(user, order);
        if (order.has("promocodeId")) {
            JSONObject code = promoCode("_id", order.getString("promocodeId"));
            if (!code.has("usedBy")) {
                code.put("usedBy", new JSONArray());
            }
            code.getJSONArray("usedBy").put(user.getString("userId"));
        }
        long credits = order.optLong("creditsUsed", 0);
        if (credits > 0) {
            spendCredits(user, credits, "Used on order " + order.getString("ORDERID"));
        }
    }

    private static void addOrderItems(JSONObject user, JSONObject order) throws JSONException {
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            addToLibrary(user, items.getJSONObject(i).getString("id"));
            JSONArray courses = items.getJSONObject(i).optJSONArray("courses");
            for (int c = 0; courses != null && c < courses.length(); c++) {
                addToLibrary(user, courses.getString(c));
            }
        }
    }

    /** Takes credits from the unused ones that expire first, and records the spending. */
    private void spendCredits(JSONObject user, long credits, String message) throws JSONException {
        JSONArray wallet = wallet(user);
        List<JSONObject> unused = new ArrayList<>();
        for (int i = 0; i < wallet.length(); i++) {
            if (wallet.getJSONObject(i).optLong("unused") > 0) {
                unused.add(wallet.getJSONObject(i));
            }
        }
        unused.sort(Comparator.comparing(row -> validTill(row)));
        long left = credits;
        for (JSONObject row : unused) {
            long taken = Math.min(left, row.getLong("unused"));
            row.put("unused", row.getLong("unused") - taken);
            left -= taken;
        }
        wallet.put(new JSONObject().put("amount", -credits).put("message", message)
                .put("createdDate", new JSONObject().put("$date", now())));
    }

    private static String validTill(JSONObject row) {
        JSONObject validTill = row.optJSONObject("validTill");
        return validTill == null ? "" : validTill.optString("$date");
    }

    /**
     * Razorpay's payment id for the user's latest Razorpay order still waiting for payment (the
     * checkout notes name the order); that order is completed.
     */
    private BackendServer.Reply razorpayFinal(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        String paymentId = params.getOrDefault("paymentId", "");
        JSONObject waiting = null;
        JSONArray orders = own(user, "orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optString("RESPCODE").equals(INITIATED)
                    && order.optString("paymentGateway").equalsIgnoreCase("razorpay")) {
                waiting = order;
            }
        }
        if (!paymentId.startsWith("pay_") || waiting == null) {
            return BackendState.reply(400, BackendState.message("No payment to confirm"));
        }
        waiting.put("PAYMENTMODE", "razorpay");
        complete(waiting, user, paymentId);
        return BackendState.ok(new JSONObject().put("message", "Payment confirmed").put("ORDERID", waiting.getString("ORDERID")));
    }

    /**
     * Paytm's checksum of the order parameters, for an order of this customer that waits for
     * payment of exactly this amount.
     */
    private BackendServer.Reply paytmChecksum(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = userById(params.getOrDefault("CUST_ID", ""));
        JSONObject order = user == null ? null : order(user, params.getOrDefault("ORDER_ID", ""));
        if (order == null || !order.optString("RESPCODE").equals(INITIATED)
                || Math.abs(order.optDouble("TXNAMOUNT") - Double.parseDouble(params.getOrDefault("TXN_AMOUNT", "-1"))) > 0.005) {
            return BackendState.reply(400, BackendState.message("No such order to pay"));
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('|');
        }
        text.append(state.organization().getString("_id"));
        return BackendState.ok(new JSONObject().put("CHECKSUMHASH", digest("SHA-256", text.toString()))
                .put("ORDER_ID", order.getString("ORDERID")));
    }

    /** The hex digest of a text. */
    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Codes, purchase history, wallet
    // ---------------------------------------------------------------------------------------

    private JSONObject code(String listKey, String code) throws JSONException {
        JSONArray codes = state.data.optJSONArray(listKey);
        for (int i = 0; codes != null && i < codes.length(); i++) {
            if (codes.getJSONObject(i).optString("code").equalsIgnoreCase(code.trim())) {
                return codes.getJSONObject(i);
            }
        }
        return null;
    }

    /** Why a code cannot be redeemed by this user, or null; the code is marked used when it can. */
    private String useCode(JSONObject code, JSONObject user) throws JSONException {
        if (code == null) {
            return "This code is not valid";
        }
        if (!code.has("usedBy")) {
            code.put("usedBy", new JSONArray());
        }
        JSONArray usedBy = code.getJSONArray("usedBy");
        if (BackendState.contains(usedBy, user.getString("userId")) || usedBy.length() >= code.optInt("maxUses", 1)) {
            return "This code has already been used";
        }
        usedBy.put(user.getString("userId"));
        return null;
    }

    /** What redeeming a code does for the user; it answers the details to send back. */
    private interface CodeUse {
        JSONObject apply(JSONObject code, JSONObject user) throws JSONException;
    }

    /** A code of the list named; a refused one is answered 200 with response false and the reason. */
    private BackendServer.Reply redeem(String listKey, Map<String, String> params, CodeUse use) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONObject code = code(listKey, params.getOrDefault("code", ""));
        String refusal = useCode(code, user);
        if (refusal != null) {
            return BackendState.ok(new JSONObject().put("response", false).put("error", refusal));
        }
        return BackendState.ok(use.apply(code, user).put("response", true));
    }

    /** An access code: its items join the user's library. */
    private BackendServer.Reply redeemAccessCode(Matcher path, Map<String, String> params) throws JSONException {
        return redeem("coupons", params, (code, user) -> {
            JSONArray items = code.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                addToLibrary(user, items.getString(i));
            }
            return new JSONObject().put("items", items);
        });
    }

    /** A credit code: its credits join the user's wallet, valid for its number of days. */
    private BackendServer.Reply redeemCreditCode(Matcher path, Map<String, String> params) throws JSONException {
        return redeem("creditCodes", params, (code, user) -> {
            long credits = code.getLong("credits");
            Date validTill = new Date(System.currentTimeMillis() + code.optLong("validDays", 365) * 24 * 60 * 60 * 1000);
            wallet(user).put(new JSONObject().put("amount", credits).put("unused", credits)
                    .put("message", "Code " + code.getString("code") + " redeemed")
                    .put("createdDate", new JSONObject().put("$date", now()))
                    .put("validTill", new JSONObject().put("$date", isoDate(validTill))));
            return new JSONObject().put("credits", credits);
        });
    }

    /** The user's paid orders, newest first. */
    private BackendServer.Reply purchaseHistory(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        List<JSONObject> paid = new ArrayList<>();
        JSONArray orders = own(user, "orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optString("RESPCODE").equals(PAID)) {
                paid.add(order);
            }
        }
        paid.sort(Comparator.comparing((JSONObject order) -> order.optJSONObject("createdDate").optString("$date")).reversed());
        return BackendState.ok(new JSONObject().put("data", BackendState.page(paid, params)).put("total", paid.size()));
    }

    /**
     * The wallet, newest first, each row with the balance after it. queryData may ask for rows
     * whose field is greater than a number ({unused: {$gt: 0}}); sortBy "validTill" orders them
     * by expiry, soonest first.
     */
    private BackendServer.Reply walletTransactions(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONArray wallet = wallet(user);
        JSONObject query = new JSONObject(params.getOrDefault("queryData", "{}"));
        List<JSONObject> rows = new ArrayList<>();
        long balance = 0;
        for (int i = 0; i < wallet.length(); i++) {
            JSONObject row = new JSONObject(wallet.getJSONObject(i).toString());
            balance += row.optLong("amount");
            row.put("balance", balance);
            boolean matches = true;
            for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject condition = query.optJSONObject(key);
                matches &= condition != null && row.optDouble(key, 0) > condition.optDouble("$gt", 0);
            }
            if (matches) {
                rows.add(0, row);
            }
        }
        if ("validTill".equals(params.get("sortBy"))) {
            rows.sort(Comparator.comparing(CartRoutes::validTill));
        }
        return BackendState.ok(new JSONObject().put("data", BackendState.page(rows, params)).put("total", rows.size()));
    }

    // ---------------------------------------------------------------------------------------
    // Web-page gateways: their pages are served here and can only be cancelled
    // ---------------------------------------------------------------------------------------

    /**
     * The signed-in user or, for a request with no user at all, the guest buyer (single-click
     * checkout lets a signed-out buyer pay through Instamojo); null when the session ran out.
     */
    private JSONObject buyer(Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        if (user != null || !params.getOrDefault("userId", "").isEmpty()) {
            return user;
        }
        if (!state.data.has("guestBuyer")) {
            state.data.put("guestBuyer", new JSONObject().put("userId", ""));
        }
        return state.data.getJSONObject("guestBuyer");
    }

    /** The buyer's order that waits for payment, or null. */
    private JSONObject waitingOrder(Map<String, String> params, String orderId) throws JSONException {
        JSONObject user = buyer(params);
        JSONObject order = user == null ? null : order(user, orderId);
        return order != null && order.optString("RESPCODE").equals(INITIATED) ? order : null;
    }

    private static String pageUrl(String gateway, String orderId) {
        return "https://learn.example/readerapi/gateway/" + gateway + "/" + orderId;
    }

    private BackendServer.Reply instamojoRequest(Matcher path, Map<String, String> params) throws JSONException {
        if (waitingOrder(params, path.group(1)) == null) {
            return BackendState.reply(400, "No payment is due for this order");
        }
        return BackendState.ok(new JSONObject().put("success", true).put("payment_request", new JSONObject()
                .put("id", "MOJO" + path.group(1)).put("longurl", pageUrl("instamojo", path.group(1)))));
    }

    private BackendServer.Reply sslCommerzSession(Matcher path, Map<String, String> params) throws JSONException {
        if (waitingOrder(params, path.group(1)) == null) {
            return BackendState.reply(400, "No payment is due for this order");
        }
        return BackendState.ok(new JSONObject().put("status", "success")
                .put("redirectGatewayURL", pageUrl("sslcommerz", path.group(1))));
    }

    private BackendServer.Reply payStackRequest(Matcher path, Map<String, String> params) throws JSONException {
        if (waitingOrder(params, path.group(1)) == null) {
            return BackendState.reply(400, BackendState.message("No payment is due for this order"));
        }
        return BackendState.ok(new JSONObject().put("status", true).put("data", new JSONObject()
                .put("authorization_url", pageUrl("paystack", path.group(1))).put("reference", path.group(1))));
    }

    /** Paystack's answer for a reference: only a paid order is "true", and none is paid here. */
    private BackendServer.Reply payStackFinal(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject order = order(state.sessionUser(params), params.getOrDefault("reference", ""));
        return BackendState.ok(new JSONObject().put("response", String.valueOf(order != null
                && order.optString("RESPCODE").equals(PAID))));
    }

    /** The order with this id, of any user or a guest, or null. */
    private JSONObject anyOrder(String orderId) throws JSONException {
        JSONArray users = state.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject order = order(users.getJSONObject(i), orderId);
            if (order != null) {
                return order;
            }
        }
        JSONObject guest = state.data.optJSONObject("guestBuyer");
        return guest == null ? null : order(guest, orderId);
    }

    /**
     * The gateway's payment page for an order: its amount and a way to cancel, through the page's
     * bridge to the app (Instamojo, SSLCOMMERZ) or Paystack's return address. Nothing can be paid
     * here; an Instamojo order held as paid is handed to the app as paid.
     */
    private BackendServer.Reply gatewayPage(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject order = anyOrder(path.group(2));
        if (order != null && order.optString("RESPCODE").equals(PAID) && path.group(1).equals("instamojo")) {
            return BackendState.reply(200, "<!DOCTYPE html><html><body><p>Payment received</p><script>Instamojo."
                    + (order.optString("userId").isEmpty() ? "successSingleCheckout('" + guestAccount(order) + "')" : "success()")
                    + ";</script></body></html>");
        }
        if (order == null || !order.optString("RESPCODE").equals(INITIATED)) {
            return BackendState.reply(404, "<html><body><p>No payment is due for this order</p></body></html>");
        }
        String cancel = path.group(1).equals("paystack")
                ? "<a id=\"cancel\" href=\"https://learn.example/s/paystack/checkout/final?trxref=" + order.getString("ORDERID")
                        + "&reference=" + order.getString("ORDERID") + "\">Cancel payment</a>"
                : "<button id=\"cancel\" onclick=\"" + (path.group(1).equals("instamojo") ? "Instamojo" : "SSLCOMMERZ")
                        + ".cancel()\">Cancel payment</button>";
        return paymentPage(order, path.group(1), cancel);
    }

    /**
     * The account of a guest's paid order, made for the e-mail the buyer paid with when there is
     * none (with a password, which the app signs in with); the order's items join its library.
     */
    private JSONObject guestAccount(JSONObject order) throws JSONException {
        String email = order.getString("buyerEmail");
        JSONObject account = new JSONObject().put("email", email);
        JSONObject user = state.user(email);
        if (user == null) {
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                password.append((char) ('a' + state.random.nextInt(26)));
            }
            account.put("password", password.toString());
            user = new JSONObject().put("email", email).put("password", password.toString()).put("emailVerified", true)
                    .put("userId", Long.toHexString(state.random.nextLong() & Long.MAX_VALUE));
            state.data.getJSONArray("users").put(user);
        }
        addOrderItems(user, order);
        return account;
    }

    /** CCAvenue's page, opened on the organisation's domain with the user's session and order id. */
    private BackendServer.Reply ccAvenuePage(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject user = state.sessionUser(params);
        JSONObject order = user == null ? null : order(user, params.getOrDefault("orderId", ""));
        if (order == null || !order.optString("RESPCODE").equals(INITIATED)) {
            return BackendState.reply(404, "<html><body><p>No payment is due for this order</p></body></html>");
        }
        return paymentPage(order, "ccavenue", "<button id=\"cancel\" onclick=\"CCAvenue.cancel()\">Cancel payment</button>");
    }

    private BackendServer.Reply paymentPage(JSONObject order, String gateway, String cancel) throws JSONException {
        String amount = String.format(Locale.US, "%.2f", order.getDouble("TXNAMOUNT"));
        return BackendState.reply(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + gateway
                + "</title></head><body><h1>" + BackendState.escapeHtml(state.organization().getString("name")) + "</h1><p>Order "
                + BackendState.escapeHtml(order.getString("ORDERID")) + "</p><p>Amount " + order.optString("currencyCode", "INR") + " "
                + amount + "</p><p>Card payments cannot be taken here.</p>" + cancel + "</body></html>");
    }

    // ---------------------------------------------------------------------------------------
    // Gateways that take the buyer to their own site: the hash, reference or session the app
    // asks for, and what their return addresses answer. Nothing can be paid through them here.
    // ---------------------------------------------------------------------------------------

    /** The user's order waiting for payment of exactly this amount, or null. */
    private JSONObject waitingOrder(Map<String, String> params, String orderId, String amount) throws JSONException {
        JSONObject order = waitingOrder(params, orderId);
        return order != null && isAmountOf(order, amount) ? order : null;
    }

    private static boolean isAmountOf(JSONObject order, String amount) throws JSONException {
        return amount != null && amount.matches("\\d*\\.?\\d+")
                && Math.abs(order.getDouble("TXNAMOUNT") - Double.parseDouble(amount)) < 0.005;
    }

    /** A gateway's hash of the fields named, for a waiting order of the amount sent; the organisation's id is the salt. */
    private BackendServer.Reply hashOf(Map<String, String> params, String orderKey, String... fields) throws JSONException {
        if (waitingOrder(params, params.getOrDefault(orderKey, ""), params.get("amount")) == null) {
            return BackendState.reply(400, BackendState.message("No payment of this amount is due for this order"));
        }
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            text.append(params.getOrDefault(field, "")).append('|');
        }
        return BackendState.reply(200, digest("SHA-512", text.append(state.organization().getString("_id")).toString()));
    }

    private BackendServer.Reply payUHash(Matcher path, Map<String, String> params) throws JSONException {
        return hashOf(params, "txnid", "key", "txnid", "amount", "productinfo", "firstname", "email", "udf1", "udf2", "udf3", "udf4");
    }

    private BackendServer.Reply trakNPayHash(Matcher path, Map<String, String> params) throws JSONException {
        return hashOf(params, "order_id", "api_key", "order_id", "mode", "amount", "currency", "description", "email", "name",
                "phone", "city", "country", "zip_code", "return_url", "udf1");
    }

    /**
     * The page a gateway's return address shows: it hands the outcome to the app's bridge. A
     * success return ("final") counts only for an order held as paid.
     */
    private static BackendServer.Reply bridgePage(String bridge, String outcome, JSONObject order) {
        String call = !outcome.equals("final") ? outcome
                : order != null && order.optString("RESPCODE").equals(PAID) ? "success" : "failure";
        return BackendState.reply(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body onload=\"" + bridge + "."
                + call + "()\"><p>" + (call.equals("success") ? "Payment received" : "No payment was received") + "</p></body></html>");
    }

    /** PayU posts the order back as txnid to the success, failure or cancel address. */
    private BackendServer.Reply payUReturn(Matcher path, Map<String, String> params) throws JSONException {
        return bridgePage("PayUMoney", path.group(1), anyOrder(params.getOrDefault("txnid", "")));
    }

    private BackendServer.Reply trakNPayReturn(Matcher path, Map<String, String> params) throws JSONException {
        return bridgePage("TraknPay", "final", anyOrder(params.getOrDefault("order_id", "")));
    }

    /** A PayU reference for the order and amount named in "data", kept on the order. */
    private BackendServer.Reply payUZaCheckout(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject data = new JSONObject(params.getOrDefault("data", "{}"));
        JSONObject order = waitingOrder(params, data.optString("orderId"), data.optString("totalAmount"));
        if (order == null) {
            return BackendState.reply(400, BackendState.message("No payment of this amount is due for this order"));
        }
        String reference = String.valueOf(100000000000L + state.random.nextInt(Integer.MAX_VALUE));
        order.put("payuReference", reference);
        return BackendState.reply(200, reference);
    }

    /**
     * PayU's state of the user's order with this reference: SUCCESSFUL when paid, FAILED once
     * cancelled, else still NEW (so the app says it will notify).
     */
    private BackendServer.Reply payUZaResult(Matcher path, Map<String, String> params) throws JSONException {
        JSONArray orders = own(state.sessionUser(params), "orders");
        JSONObject order = null;
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).optString("payuReference").equals(params.getOrDefault("payuReference", "-"))) {
                order = orders.getJSONObject(i);
            }
        }
        if (order == null) {
            return BackendState.reply(404, BackendState.message("No such PayU reference"));
        }
        boolean paid = order.optString("RESPCODE").equals(PAID);
        if (path.group(1).equals("cancel") && !paid) {
            order.put("STATUS", "TXN_FAILURE").put("RESPMSG", "Cancelled by the buyer");
        }
        return BackendState.ok(new JSONObject().put("successful", true).put("payUReference", order.getString("payuReference"))
                .put("merchantReference", order.getString("ORDERID")).put("transactionState", paid ? "SUCCESSFUL"
                        : order.optString("STATUS").equals("TXN_FAILURE") ? "FAILED" : "NEW"));
    }

    /** A Stripe checkout session for a waiting order, kept on it with the addresses Stripe returns to. */
    private BackendServer.Reply stripeSession(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject order = waitingOrder(params, path.group(1));
        if (order == null) {
            return BackendState.reply(400, BackendState.message("No payment is due for this order"));
        }
        String session = "cs_" + Long.toString(state.random.nextLong() & Long.MAX_VALUE, 36);
        String back = "https://learn.example/readerapi/stripe/" + order.getString("ORDERID") + "/checkout/";
        order.put("stripeSession", new JSONObject().put("id", session)
                .put("success_url", back + "final?session_id=" + session).put("cancel_url", back + "cancel"));
        return BackendState.reply(200, session);
    }

    /** Stripe's return: "true" only for a paid order. */
    private BackendServer.Reply stripeResult(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject order = order(state.sessionUser(params), path.group(1));
        return BackendState.ok(new JSONObject().put("response", String.valueOf(path.group(2).equals("final")
                && order != null && order.optString("RESPCODE").equals(PAID))));
    }

    /** A PayPal payment for a waiting order, kept on the order. */
    private BackendServer.Reply payPalInit(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject order = waitingOrder(params, path.group(1));
        if (order == null) {
            return BackendState.reply(400, BackendState.message("No payment is due for this order"));
        }
        order.put("payPalPaymentId", "PAYID-" + Long.toString(state.random.nextLong() & Long.MAX_VALUE, 36).toUpperCase(Locale.US));
        return BackendState.ok(new JSONObject().put("id", order.getString("payPalPaymentId")));
    }

    /** Executing a payment needs the payer's approval at PayPal, which cannot be given here. */
    private BackendServer.Reply payPalExecute(Matcher path, Map<String, String> params) throws JSONException {
        JSONArray orders = own(state.sessionUser(params), "orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).optString("payPalPaymentId").equals(params.getOrDefault("paymentId", "-"))) {
                return BackendState.reply(400, BackendState.message("The payer has not approved this payment"));
            }
        }
        return BackendState.reply(404, BackendState.message("No such payment"));
    }

    /** Confirms a PayPal order: 200 only when it is paid. */
    private BackendServer.Reply payPalFinal(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject order = order(state.sessionUser(params), params.getOrDefault("orderId", ""));
        if (order == null || !order.optString("RESPCODE").equals(PAID)) {
            return BackendState.reply(400, BackendState.message("No payment was received for this order"));
        }
        return BackendState.ok(new JSONObject().put("message", "Payment confirmed").put("ORDERID", order.getString("ORDERID")));
    }

    /** eSewa's return (oid, amt, refId): "true" only for a paid order of that amount. */
    private BackendServer.Reply eSewaReturn(Matcher path, Map<String, String> params) throws JSONException {
        JSONObject order = anyOrder(params.getOrDefault("oid", ""));
        return BackendState.ok(new JSONObject().put("response", String.valueOf(order != null
                && order.optString("RESPCODE").equals(PAID) && isAmountOf(order, params.get("amt")))));
    }
}
