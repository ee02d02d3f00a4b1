/*
 * Exercises the store, cart, billing step, payment outcomes, access codes, purchase history and
 * wallet against the backend's data for one signed-in account. The package-visible static helpers
 * here (store, checkout, checkoutCart, pay, lastOrder, fetch, loadedPage, backendPayingThrough)
 * are reused by CartGatewayTest. Their waits and assertions impose an order of calls: open the
 * store first, buy or checkout to reach billing, then pay to reach a gateway screen. Backend state
 * is read back through backend.state() to check orders, library and wallet rows after each flow.
 * Static fields in the app and in the Razorpay Checkout class are reset through reflection before
 * and after each test, because they outlive it.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.InstamojoPayActivity;
import com.galridex.reader.activity.PayStackActivity;
import com.galridex.reader.activity.PaytmActivity;
import com.galridex.reader.activity.PostPaymentActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.activity.RazorPayActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.Utility;
import com.razorpay.Checkout;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/** Store buttons, cart, checkout with promo codes and credits, payment outcomes, coupons, purchases and wallet. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Backend state is looked up by this account's e-mail; the course ids are matched as
     * substrings of library and order JSON.
     */
    private static final String EMAIL = "asha@learn.example";
    private static final String ALGEBRA = "6a1c0c0ffee0000000000202";
    private static final String PYTHON = "6a1c0c0ffee0000000000203";
    private static final String JAVA = "6a1c0c0ffee0000000000204";

    /**
     * The cart lives in a static field that outlives a test, so it is cleared before each one.
     */
    @Before
    public void emptyCart() throws Exception {
        setStatic(ShoppingCartFragment.class, "mInstance", null);
    }

    /**
     * When sPaidPaymentId is set, as paidRazorpayPaymentReachesMyCourses sets it, Razorpay's
     * Checkout reports that id as paid; left null, the payment ends cancelled. It is cleared here
     * together with the two static restart flags, so the next test starts clean.
     */
    @After
    public void unpaid() throws Exception {
        setStatic(Checkout.class, "sPaidPaymentId", null);
        Utility.mRestartHomeScreen = false;
        HomeScreenActivity.mActivitityRestartedFlag = false;
    }

    @Test
    public void freeCourseFromStoreGoesToMyCourses() throws Exception {
        JSONObject data = AppRun.data();
        // The first user's library already holds one course id before the test adds Algebra.
        data.getJSONArray("users").getJSONObject(0).put("library", new JSONArray().put("6a1c0c0ffee0000000000201"));
        BackendServer backend = AppRun.backend(data);
        HomeScreenActivity home = store(AppRun.signIn());

        buy(home, "Algebra Foundations");
        AlertDialog added = waitForDialog();
        // The dialog's text is built from adding_item_to_library_msg with the course label as its
        // argument.
        assertEquals(home.getString(R.string.adding_item_to_library_msg, home.getString(R.string.course_label)),
                shadowOf(added).getMessage().toString());
        okToMyCourses(added, backend, "Algebra Foundations", ALGEBRA);
    }

    @Test
    public void cartAddsListsRemovesAndTotalsItsItems() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = store(AppRun.signIn());

        buy(home, "Python for Beginners");
        ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
        assertTrue(cart.isAdded());
        View dialog = cart.getView();
        // 799 against an mrp of 1499 is 700/1499, about 46.7% off, shown as 47%.
        assertTrue(texts(dialog).containsAll(Arrays.asList("Python for Beginners", "₹1499", " (47% off)")));
        // While the cart shows, another buy adds nothing.
        buy(home, "Data Structures in Java");
        assertEquals(1, cart.getCartItems().size());
        dialog.findViewById(R.id.close_cart_dialog).performClick();
        // Waits up to 2 s for the cart to close; the result is not asserted.
        AppRun.waitFor(() -> !cart.isAdded(), 2000);

        buy(home, "Data Structures in Java");
        buy(home, "Python for Beginners");
        ShoppingCartFragment shown = ShoppingCartFragment.getInstance();
        assertEquals(2, shown.getCartItems().size());
        ListView rows = shown.getView().findViewById(R.id.shopping_cart_orders_listview);
        // cart_item_count formatted with 2 must match the count label.
        assertEquals(home.getString(R.string.cart_item_count, 2),
                ((TextView) shown.getView().findViewById(R.id.cart_count_textview)).getText().toString());

        // getView builds row 0 outside the list, and an ACTION_DOWN touch on its remove icon opens
        // the popup. Choosing the first entry leaves only Data Structures in Java, so row 0 held
        // Python.
        View remove = rows.getAdapter().getView(0, null, rows).findViewById(R.id.order_item_remove_image);
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        chooseFirstPopupItem();
        assertEquals(1, shown.getCartItems().size());
        assertEquals("Data Structures in Java", shown.getCartItems().get(0).getItemName());

        // Checkout goes straight to the billing screen, which fetches the wallet credits.
        shown.getView().findViewById(R.id.btn_checkout).performClick();
        Activity billing = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(BillingDetailsActivity.class, billing.getClass());
        // 1299, less the 20% of credits the wallet allows (120 of 120).
        assertTrue(AppRun.waitFor(() -> "₹1179.00".equals(text(billing, R.id.total_payable_amount_text)), 10000));
        // The total before credits is the price of the one course left.
        assertEquals("₹1299.00", text(billing, R.id.total_amount_text));
    }

    @Test
    public void billingDetailsAreCheckedInTheCodesOrder() throws Exception {
        JSONObject data = AppRun.data();
        JSONObject org = data.getJSONObject("organization");
        // GST invoice support and a required checkout field keyed "college" each add a check to
        // the first billing step.
        org.put("invoiceUserGSTSupport", true);
        org.getJSONArray("userProfileFields").put(new JSONObject().put("key", "college").put("displayName", "College")
                .put("type", "text").put("isPartOfCheckout", true).put("isRequired", true));
        AppRun.backend(data);
        Activity billing = checkout(store(AppRun.signIn()), "Python for Beginners");
        ViewFlipper steps = billing.findViewById(R.id.view_flipper);
        View next = billing.findViewById(R.id.next_button);

        ((EditText) billing.findViewById(R.id.first_name)).setText("");
        next.performClick();
        assertEquals(billing.getString(R.string.valid_name_alert), error(billing, R.id.input_layout_first_name));
        ((EditText) billing.findViewById(R.id.first_name)).setText("Asha Verma");
        ((EditText) billing.findViewById(R.id.phone_number)).setText("");
        next.performClick();
        assertEquals(billing.getString(R.string.valid_phone_number_alert), error(billing, R.id.input_layout_phone_number));
        ((EditText) billing.findViewById(R.id.phone_number)).setText("9876543210");

        next.performClick();
        assertEquals("Please enter College.", alertMessage());
        ((EditText) billing.findViewById(R.id.inner_container).findViewWithTag("college")).setText("Fergusson College");
        next.performClick();
        assertEquals(billing.getString(R.string.valid_state_alert), alertMessage());
        ((Spinner) billing.findViewById(R.id.state_spinner)).setSelection(12);

        ((CheckBox) billing.findViewById(R.id.gstin_checkbox)).performClick();
        ((EditText) billing.findViewById(R.id.gstin_name)).setText("Verma Tutors");
        ((EditText) billing.findViewById(R.id.gstin_address)).setText("Pune");
        ((EditText) billing.findViewById(R.id.gstin_number)).setText("27AAPFU0939F1ZX");
        // The two GSTINs differ only in their last character. The first is refused and the flipper
        // stays on step 0; the second moves it to step 1.
        next.performClick();
        assertEquals(billing.getString(R.string.valid_gstin_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(0, steps.getDisplayedChild());

        ((EditText) billing.findViewById(R.id.gstin_number)).setText("27AAPFU0939F1ZV");
        next.performClick();
        assertEquals(1, steps.getDisplayedChild());
    }

    @Test
    public void promoCodesAndCreditsMakeThePayableTotal() throws Exception {
        JSONObject data = AppRun.data();
        data.getJSONObject("organization").put("promoCodeSupport", true);
        AppRun.backend(data);
        Activity billing = checkout(store(AppRun.signIn()), "Python for Beginners");

        // 799 less 120 credits (at most 20% of the amount, and no more than the wallet holds).
        assertTrue(AppRun.waitFor(() -> "₹679.00".equals(text(billing, R.id.total_payable_amount_text)), 10000));
        // The promo codes are listed on the payment step, laid out so both rows exist, in the
        // order LEARN20 then PYTHON100.
        toPaymentStep(billing);
        RecyclerView codes = layOut(billing.findViewById(R.id.promo_codes_recycler_view));
        assertEquals(Arrays.asList("LEARN20", "PYTHON100"), Arrays.asList(
                text(codes.getChildAt(0), R.id.promo_code), text(codes.getChildAt(1), R.id.promo_code)));

        // An expired code and an unknown code each give their own toast and leave the total at
        // 679.
        applyCode(billing, "newyear26");
        assertTrue(AppRun.waitFor(() -> "This promo code has expired".equals(ShadowToast.getTextOfLatestToast()), 10000));
        applyCode(billing, "FREE4ALL");
        assertTrue(AppRun.waitFor(() -> "Invalid promo code".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("₹679.00", text(billing, R.id.total_payable_amount_text));

        // Apply is tapped on the first listed code, LEARN20.
        codes.getChildAt(0).findViewById(R.id.apply_button).performClick();
        // 20% of 799 is 159.80; credits are fetched again for 639.20 and stay at 120.
        assertTrue(AppRun.waitFor(() -> "₹519.20".equals(text(billing, R.id.total_payable_amount_text)), 10000));
        // The offer shown is 20% of the 799 price.
        assertEquals("₹159.80", text(billing, R.id.offer_amount_text));
        // Clicking the credits box drops the 120 credits: 519.20 + 120 = 639.20.
        billing.findViewById(R.id.credits_checkbox).performClick();
        assertEquals("₹639.20", text(billing, R.id.total_payable_amount_text));
    }

    @Test
    public void refusedPromoCodeIsNotSentWithThePayment() throws Exception {
        JSONObject data = AppRun.data();
        data.getJSONObject("organization").put("promoCodeSupport", true);
        BackendServer backend = AppRun.backend(data);
        Activity billing = checkout(store(AppRun.signIn()), "Python for Beginners");
        toPaymentStep(billing);
        // A refused code must not reach the payment: the amount sent stays 679 and the order
        // carries no "promocode" key.
        applyCode(billing, "SAIL-150");
        assertTrue(AppRun.waitFor(() -> "Invalid promo code".equals(ShadowToast.getTextOfLatestToast()), 10000));

        Activity razorpay = pay(billing);
        assertEquals(RazorPayActivity.class, razorpay.getClass());
        assertEquals(679.0, razorpay.getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        assertEquals(679.0, lastOrder(backend).getDouble("TXNAMOUNT"), 0.001);
        assertFalse(lastOrder(backend).has("promocode"));
    }

    @Test
    public void razorpayAnswersCancelledAndTheOrderStaysUnpaidUntilPaidAgain() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity billing = checkout(store(AppRun.signIn()), "Python for Beginners");
        toPaymentStep(billing);
        // Applies LEARN20, the first listed code, before paying.
        layOut(billing.findViewById(R.id.promo_codes_recycler_view)).getChildAt(0).findViewById(R.id.apply_button).performClick();
        assertTrue(AppRun.waitFor(() -> "₹519.20".equals(text(billing, R.id.total_payable_amount_text)), 10000));

        Activity razorpay = pay(billing);
        assertEquals(RazorPayActivity.class, razorpay.getClass());
        assertEquals("LEARN20", razorpay.getIntent().getStringExtra("PROMO_CODE"));
        // No paid id is set, so the Razorpay screen closes unpaid and billing stays open for
        // another try.
        assertTrue(AppRun.waitFor(razorpay::isFinishing, 10000));
        assertFalse(billing.isFinishing());
        JSONObject order = lastOrder(backend);
        // "123456" is the code of a cancelled order; the course must not be in the library.
        assertEquals("123456", order.getString("RESPCODE"));
        assertEquals(519.2, order.getDouble("TXNAMOUNT"), 0.001);
        assertFalse(backend.state().user(EMAIL).getJSONArray("library").toString().contains(PYTHON));

        // Paying again records a new order with the same promo code and amount.
        billing.findViewById(R.id.payment_button).performClick();
        // Billing is already on the payment step, so the button starts Razorpay directly.
        assertEquals(RazorPayActivity.class.getName(), AppRun.nextStarted(10000).getComponent().getClassName());
        JSONObject again = lastOrder(backend);
        assertFalse(order.getString("ORDERID").equals(again.getString("ORDERID")));
        assertEquals("LEARN20", again.getString("promocode"));
        assertEquals(519.2, again.getDouble("TXNAMOUNT"), 0.001);
    }

    @Test
    public void paidRazorpayPaymentReachesMyCourses() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity billing = checkout(store(AppRun.signIn()), "Python for Beginners");
        // This id makes the Razorpay checkout report the payment as paid; the @After method clears
        // it.
        setStatic(Checkout.class, "sPaidPaymentId", "pay_T3stPa1d");

        pay(billing);
        Activity done = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(PostPaymentActivity.class, done.getClass());
        // payment_success_msg is formatted with "₹" and "679.00".
        assertTrue(AppRun.texts(done).containsAll(Arrays.asList(done.getString(R.string.payment_success_msg, "₹", "679.00"),
                "₹679.00", done.getString(R.string.go_to_my_courses))));
        // Once paid, the cart must be empty.
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
        JSONObject order = lastOrder(backend);
        assertEquals("01", order.getString("RESPCODE"));
        assertEquals("pay_T3stPa1d", order.getString("TXNID"));
        // The 120 credits spent on the order appear as the last wallet row, with amount -120.
        assertEquals(-120, lastWalletRow(backend).getLong("amount"));

        done.findViewById(R.id.go_to_library_btn).performClick();
        Activity courses = AppRun.start(AppRun.nextStarted(10000));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(courses).contains("Python for Beginners"), 10000));
    }

    @Test
    public void paytmAnswersCancelledWithItsMessage() throws Exception {
        BackendServer backend = backendPayingThrough("paytm");
        Activity paytm = pay(checkout(store(AppRun.signIn()), "Python for Beginners"));

        assertEquals(PaytmActivity.class, paytm.getClass());
        // Paytm's cancelled answer surfaces as this toast, with its trailing space.
        assertTrue(AppRun.waitFor(() -> "Payment Transaction Failed ".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("123456", lastOrder(backend).getString("RESPCODE"));
    }

    @Test
    public void instamojoPageComesFromTheBackendAndItsCancelEndsUnpaid() throws Exception {
        BackendServer backend = backendPayingThrough("instamojo");
        Activity instamojo = pay(checkout(store(AppRun.signIn()), "Python for Beginners"));

        // The Instamojo screen loads a URL, and the page at that URL must name the order, the
        // amount and a cancel call on the Instamojo bridge.
        WebView page = loadedPage(instamojo, InstamojoPayActivity.class);
        String orderId = lastOrder(backend).getString("ORDERID");
        String html = fetch(shadowOf(page).getLastLoadedUrl());
        assertTrue(html, html.contains("Order " + orderId) && html.contains("Amount INR 679.00")
                && html.contains("Instamojo.cancel()"));

        Object bridge = shadowOf(page).getJavascriptInterface("Instamojo");
        // Calling cancel() finishes the screen at once, so no wait is needed before the check; the
        // order stays unpaid.
        bridge.getClass().getMethod("cancel").invoke(bridge);
        assertTrue(instamojo.isFinishing());
        assertEquals("123456", lastOrder(backend).getString("RESPCODE"));
        assertFalse(backend.state().user(EMAIL).getJSONArray("library").toString().contains(PYTHON));
    }

    @Test
    public void payStackReturnIsCheckedWithTheBackendAndEndsUnpaid() throws Exception {
        BackendServer backend = backendPayingThrough("paystack");
        Activity payStack = pay(checkout(store(AppRun.signIn()), "Python for Beginners"));

        WebView page = loadedPage(payStack, PayStackActivity.class);
        // The first href on the PayStack page is taken as its cancel link. Offering it to the
        // WebViewClient makes the screen check with the backend, which reports the order unpaid,
        // so the screen shows the error toast and closes.
        Matcher cancel = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(shadowOf(page).getLastLoadedUrl()));
        assertTrue(cancel.find());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, cancel.group(1)));
        assertTrue(AppRun.waitFor(payStack::isFinishing, 10000));
        assertEquals(payStack.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertEquals("123456", lastOrder(backend).getString("RESPCODE"));
    }

    @Test
    public void singleClickCourseGoesStraightToTheGateway() throws Exception {
        JSONObject data = AppRun.data();
        // Flags catalogue entry 3 for single-click checkout, so buying it skips the cart and
        // billing.
        data.getJSONArray("catalogue").getJSONObject(3).put("singleClickCheckout", true);
        BackendServer backend = AppRun.backend(data);
        HomeScreenActivity home = store(AppRun.signIn());

        buy(home, "Data Structures in Java");
        Activity checkout = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(SingleClickCheckoutActivity.class, checkout.getClass());
        Intent gateway = AppRun.nextStarted(10000);
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        // SingleClickCheckoutActivity sends the full 1299 with no credits deducted, then finishes
        // itself.
        assertEquals(1299.0, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        assertTrue(checkout.isFinishing());
        // Starts the gateway and waits for it to close unpaid; the order must name JAVA as its
        // only item.
        assertTrue(AppRun.waitFor(AppRun.start(gateway)::isFinishing, 10000));
        assertEquals(JAVA, lastOrder(backend).getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals("123456", lastOrder(backend).getString("RESPCODE"));
    }

    @Test
    public void redeemedAccessCodeGivesItsCourseAndUsedOrUnknownCodesAreRefused() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity profile = profile(AppRun.signIn());
        profile.findViewById(R.id.redeem_coupon_view).performClick();
        Activity redeem = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(RedeemCouponActivity.class, redeem.getClass());

        // An empty code is stopped with a toast. Used or unknown codes bring the backend's message
        // in a dialog, and a valid one adds its course to the library.
        redeemCode(redeem, "");
        assertEquals(redeem.getString(R.string.enter_access_code_msg), ShadowToast.getTextOfLatestToast());
        redeemCode(redeem, "SPOKEN-OLD");
        assertEquals("This code has already been used", dialogMessage(waitForDialog()));
        redeemCode(redeem, "NO-SUCH-CODE");
        assertEquals("This code is not valid", dialogMessage(waitForDialog()));

        redeemCode(redeem, "DSJAVA-2026");
        AlertDialog done = waitForDialog();
        assertEquals(redeem.getString(R.string.access_code_success_msg), dialogMessage(done));
        okToMyCourses(done, backend, "Data Structures in Java", JAVA);
    }

    @Test
    public void purchaseHistoryListsPaidOrdersWithTheirDetail() throws Exception {
        AppRun.backend();
        Activity profile = profile(AppRun.signIn());
        profile.findViewById(R.id.purchase_history_view).performClick();
        Activity history = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(PurchaseHistoryActivity.class, history.getClass());

        // The history lists the account's one paid order, with its payment id and amount.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(history).contains("ORD-2026-0001"), 10000));
        assertTrue(AppRun.texts(history).containsAll(Arrays.asList("Spoken English in 30 Days", "pay_9Hc2kLm4QpX7aZ", "₹ 469")));
        RecyclerView list = history.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // Tapping the order's card opens its detail screen.
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        Activity detail = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(PurchaseTransactionActivity.class, detail.getClass());
        assertTrue(AppRun.waitFor(() -> AppRun.texts(detail).contains("Spoken English in 30 Days"), 5000));
        assertTrue(AppRun.texts(detail).contains("ORD-2026-0001"));
    }

    @Test
    public void walletShowsBalanceRowsAndSoonestExpiringCreditsAndTakesACreditCode() throws Exception {
        AppRun.backend();
        Activity profile = profile(AppRun.signIn());
        profile.findViewById(R.id.my_wallet_view).performClick();
        Intent opened = AppRun.nextStarted(10000);
        Activity wallet = AppRun.start(opened);
        assertEquals(WalletTransactionsActivity.class, wallet.getClass());

        // The first page shows the balance, a row for credits used on an order, and the closing
        // balance.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(wallet).contains("120 credits"), 10000));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(wallet).contains("Used on order ORD-2026-0001"), 10000));
        assertTrue(AppRun.texts(wallet).contains("Closing balance : 120"));
        ((androidx.viewpager.widget.ViewPager) wallet.findViewById(R.id.wallet_view_pager)).setCurrentItem(1);
        // Unused credits, soonest expiry first.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(wallet).contains("70 credits"), 10000));
        // The ViewPager keeps its pages as child views, so the page that lists the 70-credit row
        // is picked from them; if several match, the last one wins.
        ViewGroup pager = wallet.findViewById(R.id.wallet_view_pager);
        List<String> expiring = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains("70 credits")) {
                expiring = texts(pager.getChildAt(i));
            }
        }
        // Compares positions in the texts gathered in view order: the course completion reward and
        // its 70 credits come before the referral reward and its 50, and "Welcome credits" must
        // not appear.
        assertTrue(String.valueOf(expiring), expiring.indexOf("Course completion reward") < expiring.indexOf("Referral reward")
                && expiring.indexOf("70 credits") < expiring.indexOf("50 credits") && !expiring.contains("Welcome credits"));

        // Menu item 1 opens the redeem screen with IS_WALLET set, so the code there is taken as a
        // credit code.
        shadowOf(wallet).clickMenuItem(1);
        Intent redeemIntent = AppRun.nextStarted(10000);
        assertTrue(redeemIntent.getBooleanExtra("IS_WALLET", false));
        Activity redeem = AppRun.start(redeemIntent);
        redeemCode(redeem, "BONUS50");
        AlertDialog done = waitForDialog();
        assertEquals(redeem.getString(R.string.redeem_coupon_success_msg), dialogMessage(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(redeem::isFinishing, 5000));
        // The redeem screen closes with result code 100. The test hands that result to the wallet
        // itself, and the balance rises from 120 to 170.
        assertEquals(100, shadowOf(redeem).getResultCode());
        shadowOf(wallet).receiveResult(redeemIntent, 100, shadowOf(redeem).getResultIntent());
        assertTrue(AppRun.waitFor(() -> AppRun.texts(wallet).contains("170 credits"), 10000));
    }

    // ---------------------------------------------------------------------------------------

    /** OK on the dialog that says the item is in the library opens My Courses, which lists it. */
    private static void okToMyCourses(AlertDialog dialog, BackendServer backend, String title, String id) throws Exception {
        // The positive button must open the home screen on "My Courses", which must list the
        // course; the backend's library for the account must hold its id.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent courses = AppRun.nextStarted(10000);
        assertEquals("My Courses", courses.getStringExtra("GO_TO_TAB"));
        Activity library = AppRun.start(courses);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(library).contains(title), 10000));
        assertTrue(backend.state().user(EMAIL).getJSONArray("library").toString().contains(id));
    }

    private static Activity profile(Activity home) {
        // Opens the profile through the action bar's profile item and starts the screen it
        // requests.
        shadowOf(home).clickMenuItem(R.id.action_profile);
        return AppRun.start(AppRun.nextStarted(10000));
    }

    /** The page the replacement serves at this URL (the JVM resolves *.example to it). */
    static String fetch(String url) throws Exception {
        // Reads the whole body as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on this exact class, not inherited ones; the
        // null receiver works because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The web page of a gateway screen of this type, once it has been given its address. */
    static WebView loadedPage(Activity gateway, Class<? extends Activity> type) {
        // The gateway screen must be of the expected type; its WebView is found by id, and the
        // wait ends once a URL has been loaded.
        assertEquals(type, gateway.getClass());
        WebView page = gateway.findViewById(R.id.webview);
        assertTrue(AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 10000));
        return page;
    }

    /** The backend with the organisation paying through this gateway. */
    static BackendServer backendPayingThrough(String gateway) throws Exception {
        // Takes the default data and changes only the organisation's gateway.
        JSONObject data = AppRun.data();
        data.getJSONObject("organization").put("paymentGateway", gateway);
        return AppRun.backend(data);
    }

    /** Opens the store section and waits for its four courses. */
    static HomeScreenActivity store(HomeScreenActivity home) {
        // Each child of the bottom bar is read as a TextView; the one labelled "Store" is clicked,
        // and the wait lasts until the list shows four courses.
        ViewGroup bar = home.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals("Store")) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(AppRun.waitFor(() -> courseList(home) != null && courseList(home).getAdapter() != null
                && courseList(home).getAdapter().getItemCount() == 4, 10000));
        return home;
    }

    private static RecyclerView courseList(Activity home) {
        return home.findViewById(R.id.home_content_frame).findViewById(R.id.course_items_list);
    }

    /** Taps the buy button of the store card with this title. */
    private static void buy(Activity home, String title) {
        // Lays the list out first, so every position has a bound holder. Unbound positions return
        // null and are skipped; if no card has the title, an AssertionError names it.
        RecyclerView list = courseList(home);
        layOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(i);
            if (card != null && texts(card.itemView).contains(title)) {
                card.itemView.findViewById(R.id.buy_course_button).performClick();
                AppRun.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("No store card " + title);
    }

    /** Lays a list out tall enough for all its rows. */
    private static RecyclerView layOut(RecyclerView list) {
        // At least 1080 px wide and 20000 px tall.
        return AppRun.layOut(list, Math.max(list.getWidth(), 1080), 20000);
    }

    /** Puts one store course in the cart and checks out from the cart. */
    static Activity checkout(HomeScreenActivity home, String title) {
        buy(home, title);
        return checkoutCart();
    }

    /** Checks out from the cart on screen and waits for the billing details to load. */
    static Activity checkoutCart() {
        // Needs the cart dialog on screen, since getView() is read. Billing is ready once its
        // progress view is GONE.
        ShoppingCartFragment.getInstance().getView().findViewById(R.id.btn_checkout).performClick();
        Activity billing = AppRun.start(AppRun.nextStarted(10000));
        assertEquals(BillingDetailsActivity.class, billing.getClass());
        assertTrue(AppRun.waitFor(() -> billing.findViewById(R.id.billing_progress).getVisibility() == View.GONE, 10000));
        return billing;
    }

    /** Fills the state, goes to the second step and pays; returns the gateway screen started. */
    static Activity pay(Activity billing) {
        // Step 0 is filled in only when billing is still on it, so a test that already moved to
        // step 1 to apply codes can call this directly.
        if (((ViewFlipper) billing.findViewById(R.id.view_flipper)).getDisplayedChild() == 0) {
            toPaymentStep(billing);
        }
        billing.findViewById(R.id.payment_button).performClick();
        Intent gateway = AppRun.nextStarted(10000);
        // The latest toast is the failure message, so a refused payment shows the app's reason.
        assertNotNull(ShadowToast.getTextOfLatestToast(), gateway);
        return AppRun.start(gateway);
    }

    private static void toPaymentStep(Activity billing) {
        ((Spinner) billing.findViewById(R.id.state_spinner)).setSelection(12);
        // Entry 12 of the state spinner is selected before Next so the state check passes, and the
        // flipper must then show step 1.
        billing.findViewById(R.id.next_button).performClick();
        assertEquals(1, ((ViewFlipper) billing.findViewById(R.id.view_flipper)).getDisplayedChild());
    }

    private static void applyCode(Activity billing, String code) {
        ((EditText) billing.findViewById(R.id.discount_coupon_editText)).setText(code);
        billing.findViewById(R.id.apply_discount_coupon_button).performClick();
    }

    private static void redeemCode(Activity redeem, String code) {
        // Clears the dialogs recorded so far, so waitForDialog sees only the answer to this code.
        ShadowAlertDialog.reset();
        ((EditText) redeem.findViewById(R.id.redeemCoupanEditText)).setText(code);
        redeem.findViewById(R.id.applyCouponButton).performClick();
    }

    static JSONObject lastOrder(BackendServer backend) throws Exception {
        // The newest order is the last one in the account's array; with no orders,
        // getJSONObject(-1) throws a JSONException.
        JSONArray orders = backend.state().user(EMAIL).getJSONArray("orders");
        return orders.getJSONObject(orders.length() - 1);
    }

    private static JSONObject lastWalletRow(BackendServer backend) throws Exception {
        JSONArray wallet = backend.state().user(EMAIL).getJSONArray("walletTransactions");
        return wallet.getJSONObject(wallet.length() - 1);
    }

    private static AlertDialog waitForDialog() {
        // Skips the progress dialog, which is an AlertDialog too, and any dialog already
        // dismissed, so only a showing outcome dialog ends the wait.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogMessage(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialogMessage(dialog);
    }

    /** Chooses the first entry of the popup menu on screen. */
    private static void chooseFirstPopupItem() {
        // Pauses 100 ms for the popup to appear. Row 0 is built from the popup's ListView adapter
        // and clicked, then the test pauses again so the removal takes effect.
        AppRun.waitFor(() -> false, 100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView items = AppRun.first(popup.getContentView(), ListView.class);
        assertNotNull(items);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        AppRun.waitFor(() -> false, 100);
    }

    private static String error(Activity activity, int layoutId) {
        // Returns null when the layout shows no error.
        CharSequence error = ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Gathers non-empty texts depth-first in child order, so indexes follow the order on screen.
     */
    private static List<String> texts(View view) {
        List<String> texts = new java.util.ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Buttons and EditTexts are TextViews too, so their text is collected as well; empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
