/*
 * Drives the app under Robolectric through the payment screens that show a web page, with the
 * backend's organisation set to one gateway at a time through its "paymentGateway". Each gateway
 * test signs in, puts one course in the cart, checks out, and payThrough asserts which screen that
 * gateway opens. The helpers then read what the page was given (a hidden-field form, a URL or HTML
 * data) and compare its order id, hash, reference or session with the last order the backend
 * recorded. They end the payment the way the gateway's page would: by calling a JavaScript bridge,
 * by posting the return form, or by offering the return URL to the WebViewClient. For any test
 * that set payingUser, the @After check staysUnpaid then confirms that the order was never paid.
 * Other tests open screens by handing the app a push message and tapping its notification, check
 * that a package order lists its courses, and walk a signed-out single-click purchase to its
 * post-payment screen.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.galridex.reader.activity.CcAvenueActivity;
import com.galridex.reader.activity.CompleteUserDetailsActivity;
import com.galridex.reader.activity.EsevaActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.InstamojoPayActivity;
import com.galridex.reader.activity.PayPalActivity;
import com.galridex.reader.activity.PayuActivity;
import com.galridex.reader.activity.PayuZaActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.SingleClickPostPaymentActivity;
import com.galridex.reader.activity.SslCommerzActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StripeActivity;
import com.galridex.reader.activity.TrackAndPayActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ziaias.courses.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * The web-page gateways, each chosen by the organisation's "paymentGateway": the hash, reference
 * or session they ask the backend for, and the way back to the app, which ends unpaid; and the
 * wallet opened from a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CartGatewayTest {

    /**
     * Catalogue ids. PYTHON and JAVA are matched as plain substrings of library and order JSON,
     * and COMBO is the id given to the package that
     * coursePackageIsCheckedOutWithItsCoursesLookedUp adds to the catalogue.
     */
    private static final String PYTHON = "6a1c0c0ffee0000000000203";
    private static final String JAVA = "6a1c0c0ffee0000000000204";
    private static final String COMBO = "6a1c0c0ffee0000000000209";

    /**
     * Assigned by each test that builds its own backend and read by staysUnpaid, so a test that
     * sets payingUser must assign this first, as payThrough does.
     */
    private BackendServer backend;
    /** Set when the test pays as the signed-in learner: her last order must stay unpaid. */
    private boolean payingUser;

    /**
     * The cart fragment lives in a static field, which outlives a single test; nulling it through
     * reflection keeps a cart left by an earlier test from showing up in this one.
     */
    @Before
    public void emptyCart() throws Exception {
        Field cart = ShoppingCartFragment.class.getDeclaredField("mInstance");
        cart.setAccessible(true);
        cart.set(null, null);
    }

    /**
     * Runs after every test but checks only when payingUser is set. JUnit builds a fresh instance
     * per test, so the flag starts false each time, and tests such as
     * walletNotificationOpensTheWallet skip the check. RESPCODE "123456" is the code the cancelled
     * orders in CartTest carry, against "01" for a paid one.
     */
    @After
    public void staysUnpaid() throws Exception {
        if (payingUser) {
            assertEquals("123456", CartTest.lastOrder(backend).getString("RESPCODE"));
            assertFalse(backend.state().user("asha@learn.example").getJSONArray("library").toString().contains(PYTHON));
        }
    }

    // --- Gateways whose return address hands the outcome to the app's bridge -----------------

    @Test
    public void payUFormCarriesTheBackendsHashAndItsSuccessReturnOfAnUnpaidOrderFails() throws Exception {
        // The 799 course less 120 credits gives 679, which the form must carry with two decimals
        // and a point.
        assertEquals("679.00", hashedFormReturnsUnpaid("payumoney", PayuActivity.class, "txnid", "surl").get("amount"));
    }

    @Test
    public void trakNPayFormCarriesTheBackendsHashAndItsReturnOfAnUnpaidOrderFails() throws Exception {
        // TrakNPay names its order field "order_id" and its return address "return_url", where
        // PayU uses "txnid" and "surl".
        assertEquals("679.00", hashedFormReturnsUnpaid("traknpay", TrackAndPayActivity.class, "order_id", "return_url").get("amount"));
    }

    @Test
    public void sslCommerzPageComesFromTheBackendAndItsCancelEndsUnpaid() throws Exception {
        // The page is fetched from the backend at the URL the screen loaded, so the amount text
        // comes from the backend's markup.
        assertTrue(backendPageEndsUnpaid("SslCommerz", SslCommerzActivity.class).contains("Amount INR 679.00"));
    }

    @Test
    public void ccAvenuePageOnTheOrganisationsDomainEndsUnpaid() throws Exception {
        // CCAvenue's page must name the order the backend just recorded, which shows that the
        // loaded URL belongs to this order.
        String html = backendPageEndsUnpaid("ccavenue", CcAvenueActivity.class);
        assertTrue(html.contains("Order " + CartTest.lastOrder(backend).getString("ORDERID")));
    }

    /**
     * Pays through a gateway whose form carries the backend's hash, and posts the order back to
     * the return address the form names, as the gateway's site does; returns the form.
     */
    private Map<String, String> hashedFormReturnsUnpaid(String gateway, Class<? extends Activity> type, String orderKey,
            String returnKey) throws Exception {
        // Signs in, checks out and lands on the gateway screen, which sets backend and payingUser
        // for the @After check.
        Activity screen = payThrough(gateway, type);
        WebView page = webView(screen);
        Map<String, String> form = loadedForm(page);
        String orderId = CartTest.lastOrder(backend).getString("ORDERID");
        // The form's order field must hold the id of the order the backend recorded for this
        // checkout.
        assertEquals(orderId, form.get(orderKey));
        // Only the hash's length is checked, so any 128-character value the backend returns
        // passes.
        assertEquals(128, form.get("hash").length());

        // Posts orderKey=orderId to the address the form names under returnKey (for PayU, "surl"),
        // as the gateway's site would, and feeds the answer to endThroughBridge. That helper
        // rejects a "success" call, so the unpaid order must end through some other bridge method,
        // and the screen must be finishing right after it.
        endThroughBridge(page, post(form.get(returnKey), orderKey, orderId));
        assertTrue(screen.isFinishing());
        return form;
    }

    /** The screen meets its gateway's return address: the backend refuses it, and the screen says so and closes. */
    private static void returnIsRefused(Activity screen, WebView page, String url) {
        // A true return means the screen's WebViewClient takes the URL itself instead of loading
        // it. The screen then checks with the backend, closes within 10 s, and its last toast must
        // be the app's generic error message.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        assertTrue(AppRun.waitFor(screen::isFinishing, 10000));
        assertEquals(screen.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }

    /** Pays through a gateway whose page the backend serves at the address the screen loads; returns the page. */
    private String backendPageEndsUnpaid(String gateway, Class<? extends Activity> type) throws Exception {
        Activity screen = payThrough(gateway, type);
        WebView page = webView(screen);
        // These screens load by URL. Robolectric's WebView renders nothing, so the same URL is
        // fetched over HTTP to get the markup the page would show.
        assertTrue(AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 10000));
        String html = CartTest.fetch(shadowOf(page).getLastLoadedUrl());

        endThroughBridge(page, html);
        assertTrue(screen.isFinishing());
        return html;
    }

    // --- Gateways whose outcome the app checks with the backend -----------------------------

    @Test
    public void payUZaReferenceComesFromTheBackendAndAnUnpaidOrderIsStillPending() throws Exception {
        Activity payUZa = payThrough("payuza", PayuZaActivity.class);
        WebView page = webView(payUZa);
        // PayU ZA loads HTML with a base URL rather than a plain URL. The PayUReference in that
        // HTML must equal the reference the backend stored on the order.
        assertTrue(AppRun.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 10000));
        Map<String, String> form = fields(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals(CartTest.lastOrder(backend).getString("payuReference"), form.get("PayUReference"));

        // Clears the dialogs recorded so far, so the latest dialog seen below is one this call
        // caused.
        ShadowAlertDialog.reset();
        Object bridge = shadowOf(page).getJavascriptInterface("PayUZA");
        // The page calls it on the WebView's own thread, not on the main one.
        Thread bridgeThread = new Thread(() -> {
            try {
                // Reflection calls complete(String) without naming the bridge's type; a reflective
                // failure is rethrown as an AssertionError.
                bridge.getClass().getMethod("complete", String.class).invoke(bridge, form.get("PayUReference"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // join only waits for the bridge call to return; the dialog appears later, hence the wait
        // that follows.
        bridgeThread.start();
        bridgeThread.join();
        // ProgressDialog extends AlertDialog, so the spinner shown while the backend is asked is
        // skipped; only the outcome dialog ends the wait.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
        AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
        // "NEW" is the status the backend reports for the order that was never paid. The neutral
        // button dismisses the dialog and must close the screen within 5 s.
        assertEquals("NEW", shadowOf(pending).getTitle().toString());
        assertEquals("You will be notified, once payment status changes.", shadowOf(pending).getMessage().toString());
        pending.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppRun.waitFor(payUZa::isFinishing, 5000));
    }

    @Test
    public void stripeSessionComesFromTheBackendAndItsSuccessReturnOfAnUnpaidOrderFails() throws Exception {
        Activity stripe = payThrough("stripe", StripeActivity.class);
        WebView page = webView(stripe);
        assertTrue(AppRun.waitFor(() -> shadowOf(page).getLastLoadData() != null, 10000));
        // The backend stores the Stripe session on the order. The page's data must embed its id as
        // sessionId: '<id>', and the session's own success_url is then offered back to the screen.
        JSONObject session = CartTest.lastOrder(backend).getJSONObject("stripeSession");
        assertTrue(shadowOf(page).getLastLoadData().data.contains("sessionId: '" + session.getString("id") + "'"));

        returnIsRefused(stripe, page, session.getString("success_url"));
    }

    @Test
    public void eSewaSuccessReturnOfAnUnpaidOrderIsRefusedByTheBackend() throws Exception {
        Activity eSewa = payThrough("esewa", EsevaActivity.class);
        WebView page = webView(eSewa);
        Map<String, String> form = loadedForm(page);
        // eSewa's form field "pid" carries the order id.
        assertEquals(CartTest.lastOrder(backend).getString("ORDERID"), form.get("pid"));

        // Builds the return URL as eSewa would send it: the success address from "su", then q=su,
        // oid set to the order id, amt set to the form's amount, and a made-up refId. The backend
        // then refuses it because the order is unpaid.
        String back = form.get("su") + "?q=su&oid=" + form.get("pid") + "&amt=" + form.get("amt") + "&refId=0006XYZ";
        returnIsRefused(eSewa, page, back);
    }

    @Test
    public void payPalSuccessOfAnUnpaidOrderIsNotConfirmedAndTheScreenStays() throws Exception {
        Activity payPal = payThrough("paypal", PayPalActivity.class);
        WebView page = webView(payPal);
        // PayPal's screen loads HTML with a base URL; that HTML must start payment at the
        // /paypal/<orderId>/payment/init path of this order.
        assertTrue(AppRun.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 10000));
        String orderId = CartTest.lastOrder(backend).getString("ORDERID");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("/paypal/" + orderId + "/payment/init"));

        Object bridge = shadowOf(page).getJavascriptInterface("PayPal");
        // The bridge's success() is called directly on the test thread. The app confirms with the
        // backend, gets an unpaid order, shows the error toast and, unlike the other gateways,
        // keeps the screen open.
        bridge.getClass().getMethod("success").invoke(bridge);
        assertTrue(AppRun.waitFor(() -> payPal.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(payPal.isFinishing());
    }

    // --- Wallet ------------------------------------------------------------------------------

    @Test
    public void walletNotificationOpensTheWallet() throws Exception {
        // Neither backend nor payingUser is set here, so staysUnpaid skips its check for this
        // test.
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();

        // A push with category WALLET must open WalletTransactionsActivity once its notification
        // is tapped; the balance of 120 credits comes from the backend's default data.
        Activity wallet = AppRun.start(tapPush(home, "category", "WALLET", "title", "50 credits added",
                "message", "Your referral reward is in your wallet."));
        assertEquals(WalletTransactionsActivity.class, wallet.getClass());
        assertTrue(AppRun.waitFor(() -> AppRun.texts(wallet).contains("120 credits"), 10000));
    }

    // --- A course package at checkout --------------------------------------------------------

    @Test
    public void coursePackageIsCheckedOutWithItsCoursesLookedUp() throws Exception {
        JSONObject data = AppRun.data();
        // Adds a package entry whose "courses" lists the two course ids in order, priced 1599
        // against an mrp of 2798.
        data.getJSONArray("catalogue").put(new JSONObject().put("_id", COMBO).put("type", "courses").put("courseType", "package")
                .put("title", "Coding Combo").put("webUrlId", "coding-combo").put("price", 1599).put("mrp", 2798)
                .put("courses", new org.json.JSONArray().put(PYTHON).put(JAVA)));
        backend = AppRun.backend(data);
        payingUser = true;
        HomeScreenActivity home = AppRun.signIn();
        // A COURSE push whose link and courseType name the package opens the package's store page.
        Activity course = AppRun.start(tapPush(home, "category", "COURSE", "title", "Coding Combo",
                "link", "https://learn.example/s/store/courses/coding-combo", "courseType", "package"));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("Coding Combo"), 10000));
        course.findViewById(R.id.course_buy_button).performClick();
        // The condition never holds, so the call serves only as a 100 ms pause, letting the cart
        // appear before checkoutCart reads it.
        AppRun.waitFor(() -> false, 100);

        // No paid payment id is set, so the Razorpay screen finishes without payment, and
        // staysUnpaid then checks the order left behind.
        Activity razorpay = CartTest.pay(CartTest.checkoutCart());
        assertTrue(AppRun.waitFor(razorpay::isFinishing, 10000));
        // The first ordered item must be the package, with its two course ids kept in order;
        // JSONArray.toString writes them with no spaces.
        JSONObject bought = CartTest.lastOrder(backend).getJSONArray("items").getJSONObject(0);
        assertEquals(COMBO, bought.getString("id"));
        assertEquals("[\"" + PYTHON + "\",\"" + JAVA + "\"]", bought.getJSONArray("courses").toString());
    }

    // --- A guest's single-click purchase -----------------------------------------------------

    @Test
    public void guestPaysThroughInstamojoAndCompletesTheNewAccountsDetails() throws Exception {
        // An e-mail with no account: Continue must lead to completing the new account's details,
        // and the course must already be in that account's library.
        Activity done = paidAsGuestWith("meera@learn.example");
        done.findViewById(R.id.continue_button).performClick();
        Intent details = AppRun.nextStarted(10000);
        // The latest toast is the failure message, so a missing start shows what the app said
        // instead.
        assertNotNull(ShadowToast.getTextOfLatestToast(), details);
        assertEquals(CompleteUserDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(backend.state().user("meera@learn.example").getJSONArray("library").toString().contains(JAVA));
    }

    @Test
    public void guestWithAnAccountIsAskedForItsPasswordAgainUntilRight() throws Exception {
        // The e-mail of an existing account: Continue asks for its password. A wrong one must give
        // the wrong_password2 toast and keep the screen open; the right one opens the home screen
        // on the "My Courses" tab.
        Activity done = paidAsGuestWith("asha@learn.example");
        EditText password = done.findViewById(R.id.password);
        password.setText("not-her-password");
        done.findViewById(R.id.continue_button).performClick();
        assertTrue(AppRun.waitFor(() -> done.getString(R.string.wrong_password2).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(done.isFinishing());

        password.setText("asha-secret-1");
        done.findViewById(R.id.continue_button).performClick();
        Intent courses = AppRun.nextStarted(10000);
        assertEquals(HomeScreenActivity.class.getName(), courses.getComponent().getClassName());
        assertEquals("My Courses", courses.getStringExtra("GO_TO_TAB"));
    }

    /**
     * Signed out, opens a single-click course from a push and pays for it through Instamojo with
     * this e-mail (the paid state set by the test alone); returns the screen after payment.
     */
    private Activity paidAsGuestWith(String email) throws Exception {
        // Builds a backend that pays through Instamojo, with catalogue entry 3 flagged for
        // single-click checkout, and leaves the app signed out on its login screen.
        JSONObject data = AppRun.data();
        data.getJSONObject("organization").put("paymentGateway", "instamojo");
        data.getJSONArray("catalogue").getJSONObject(3).put("singleClickCheckout", true);
        backend = AppRun.backend(data);
        Activity login = AppRun.login();

        Activity course = AppRun.start(tapPush(login, "category", "COURSE", "title", "Data Structures in Java",
                "link", "https://learn.example/s/store/courses/data-structures-in-java", "courseType", "normal"));
        // The push opens the store's course page even while signed out; its buy button then goes
        // through SingleClickCheckoutActivity straight to the Instamojo screen.
        assertEquals(StoreCourseDetailActivity.class, course.getClass());
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).contains("Data Structures in Java"), 10000));
        course.findViewById(R.id.course_buy_button).performClick();
        Activity checkout = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(SingleClickCheckoutActivity.class, checkout.getClass());
        Activity instamojo = AppRun.start(AppRun.nextStarted(10000));
        WebView page = CartTest.loadedPage(instamojo, InstamojoPayActivity.class);

        // The guest's order carries an empty userEmail. The test itself marks it paid ("01") and
        // sets buyerEmail, because no gateway pays here.
        JSONObject order = backend.state().guestBuyer().getJSONArray("orders").getJSONObject(0);
        assertEquals("", order.getString("userEmail"));
        order.put("RESPCODE", "01").put("buyerEmail", email);
        // The page the screen loaded contains a call successSingleCheckout('<arg>'). The captured
        // argument is passed to the bridge exactly as that script would pass it.
        Matcher paid = Pattern.compile("successSingleCheckout\\('([^']*)'\\)").matcher(CartTest.fetch(shadowOf(page).getLastLoadedUrl()));
        assertTrue(paid.find());
        Object bridge = shadowOf(page).getJavascriptInterface("Instamojo");
        bridge.getClass().getMethod("successSingleCheckout", String.class).invoke(bridge, paid.group(1));

        Activity done = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(SingleClickPostPaymentActivity.class, done.getClass());
        // The post-payment screen must name the paid order's id.
        assertTrue(AppRun.texts(done).contains(order.getString("ORDERID")));
        return done;
    }

    // ---------------------------------------------------------------------------------------

    /** Signs in with the organisation paying through this gateway and pays for a course in the cart. */
    private Activity payThrough(String gateway, Class<? extends Activity> type) throws Exception {
        // The backend is assigned before payingUser, so staysUnpaid always finds one when the flag
        // is set.
        backend = CartTest.backendPayingThrough(gateway);
        payingUser = true;
        // Sign in, open the store, put the Python course in the cart, check out, then pay from the
        // billing screen.
        Activity screen = CartTest.pay(CartTest.checkout(CartTest.store(AppRun.signIn()), "Python for Beginners"));
        assertEquals(type, screen.getClass());
        return screen;
    }

    /** Hands a push message to the app and taps the notification it shows; returns the screen started. */
    private static Intent tapPush(Context context, String... keysAndValues) throws Exception {
        // Reads the arguments as pairs: ("category","WALLET","title","x") gives {category=WALLET,
        // title=x}. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // setupService creates the messaging service, and onMessageReceived gets the data as a
        // real push would bring it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The last notification posted is the one this message produced; sending its content
        // intent starts the screen that nextStarted then returns.
        shown.get(shown.size() - 1).contentIntent.send();
        Intent started = AppRun.nextStarted(10000);
        assertNotNull(started);
        return started;
    }

    private static WebView webView(Activity gateway) {
        // Gateway screens are searched by type rather than by id: the first WebView in the
        // window's view tree.
        WebView page = AppRun.first(gateway.getWindow().getDecorView(), WebView.class);
        assertNotNull(page);
        return page;
    }

    /** The fields of the self-submitting form the screen loads, once loaded. */
    private static Map<String, String> loadedForm(WebView page) {
        // These screens load their form as HTML data, not as a URL, so the wait is on the last
        // loadData call.
        assertTrue(AppRun.waitFor(() -> shadowOf(page).getLastLoadData() != null, 10000));
        return fields(shadowOf(page).getLastLoadData().data);
    }

    private static Map<String, String> fields(String html) {
        Map<String, String> fields = new HashMap<>();
        // Matches only single-quoted hidden inputs with name before type before value; other
        // inputs are ignored. A name that repeats keeps its last value, and "&amp;" is turned back
        // into "&" so URLs in values can be used again.
        Matcher input = Pattern.compile("<input name='([^']*)' type='hidden' value='([^']*)'").matcher(html);
        while (input.find()) {
            fields.put(input.group(1), input.group(2).replace("&amp;", "&"));
        }
        return fields;
    }

    /** Posts a form to a page of the replacement, as the gateway's site does, and returns the page. */
    private static String post(String url, String... keysAndValues) throws Exception {
        // Joins the pairs as a form body: no "&" before the first, values URL-encoded as UTF-8,
        // keys as given. So ("txnid","A B") gives "txnid=A+B".
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Does what the page's script does: calls the app's bridge method it names, as Bridge.method(). */
    private static void endThroughBridge(WebView page, String html) throws Exception {
        // Finds the first quoted call of the form "Name.method()": group 1 is the JavaScript
        // interface name registered on the WebView, and group 2 is a method taking no arguments.
        Matcher call = Pattern.compile("\"(\\w+)\\.(\\w+)\\(\\)\"").matcher(html);
        assertTrue(html, call.find());
        Object bridge = shadowOf(page).getJavascriptInterface(call.group(1));
        assertNotNull(call.group(1), bridge);
        // A "success" call would mean the page reported payment; for these unpaid orders it must
        // name another method.
        assertFalse(html, call.group(2).equals("success"));
        bridge.getClass().getMethod(call.group(2)).invoke(bridge);
    }

    @Test
    public void payUFormAmountKeepsItsDecimalPointInACommaLocale() throws Exception {
        // Locale.GERMANY writes decimals with a comma, so an amount formatted with the default
        // locale would come out as "679,00". The finally block restores the default so later tests
        // keep their locale.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("679.00", hashedFormReturnsUnpaid("payumoney", PayuActivity.class, "txnid", "surl").get("amount"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
