/*
 * Starts a one-item purchase that skips the cart. Checkout requires a configured payment gateway.
 * A logged-in user goes straight to the checkout screen. A user who is not logged in also goes
 * straight there when the gateway is instamojo; with any other gateway they get a login or signup
 * dialog instead. The checkout screen receives the item copied into a ShoppingCartOrderEntity.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.ziaias.courses.R;

public class SingleClickCheckoutUtil {


    public static void startCheckOut(BookEntity entity, Context context, boolean isFromItemDetailPage) {
        if (entity == null)
            return;

        SessionUtility utility = SessionUtility.getInstance(context);

        // A null or empty gateway name stops checkout and shows an error alert instead.
        String paymentGateway = utility.getPaymentGateway();

        if (paymentGateway != null && !paymentGateway.isEmpty()) {
            if (utility.isLoggedIn()) {
                proceedToPaymentGateway(context, entity);
            } else {
                // The name comparison ignores case, so "Instamojo" or "INSTAMOJO" also lets a user
                // who is not logged in continue to checkout.
                if (!paymentGateway.equalsIgnoreCase("instamojo")) {

                    // The dialog uses the course title string whatever the product type is. Its
                    // buttons set the restart flag and pass the same extras as the shopping cart
                    // flow.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.add_course_to_library))
                            .setMessage(context.getResources().getString(R.string.add_free_item_to_library_message))
                            .setCancelable(true).setNeutralButton(context.getString(R.string.login), (dialog, which) -> {
                        dialog.dismiss();
                        Utility.mRestartHomeScreen = true;
                        Intent intent = new Intent(context, LoginScreenActivity.class);
                        intent.putExtra("IS_CART_READY", "false");
                        intent.putExtra("BOOK_ENTITY_FLAG", isFromItemDetailPage);
                        context.startActivity(intent);
                    })
                            .setNegativeButton(context.getString(R.string.signup), (dialog, which) -> {
                                dialog.dismiss();
                                Utility.mRestartHomeScreen = true;
                                Intent intent = new Intent(context, UserSignUpActivity.class);
                                intent.putExtra("IS_CART_READY", "false");
                                intent.putExtra("BOOK_ENTITY_FLAG", isFromItemDetailPage);
                                context.startActivity(intent);
                            })
                            .show();

                } else {
                    proceedToPaymentGateway(context, entity);
                }
            }
        } else {
            Utility.alertdialog(context, context.getString(R.string.error), context.getString(R.string.no_payment_gateway_alert));
        }
    }

    /**
     * Copies the item's identity, name and price fields into an order entity. The item's price is
     * stored as its subtotal, and the entity is handed to the checkout activity under the "ITEM"
     * extra.
     */
    private static void proceedToPaymentGateway(Context context, BookEntity entity) {
        ShoppingCartOrderEntity mEntity = new ShoppingCartOrderEntity();
        mEntity.setItemJsonObject(entity.getBookJsonObject());
        mEntity.setDiscount(entity.getDiscount());
        mEntity.setItemName(entity.getTitle());
        mEntity.setMrp(entity.getMrp());
        mEntity.setPriceWithoutTax(entity.getPriceWithoutTax());
        mEntity.setSubTotal(entity.getPrice());
        mEntity.setItemId(entity.getBookId());
        mEntity.setItemType(entity.getProductType());

        Intent intent = new Intent(context, SingleClickCheckoutActivity.class);
        intent.putExtra("ITEM", mEntity);
        context.startActivity(intent);

    }
}
