/*
 * Handles a user choosing to get a store item. An item counts as free when its price or MRP is the
 * string "0". A free item is added to the library directly when the user is logged in; otherwise a
 * dialog offers login or signup. A paid item goes into the shared cart fragment, which opens as a
 * dialog. overflowMenuItemClicked builds the popup and sends its buy action into addProductToCart.
 * The library path passes the item to AddProductToLibrary through that class's static fields
 * before starting the task.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.ziaias.courses.R;

public class ShoppingCartUtil {

    /*
    * On User Click on the Overflow button, this method prepares the Popup menu
    * */
    public static void overflowMenuItemClicked(final BookEntity entity, final Context mContext, final boolean isFromItemDetailPage, View view, String currencySymbol) {
        // The popup's first menu item is relabelled by price. A free item reads "Add To Library";
        // a paid item at price 250 with symbol "$" reads "Buy $ 250".
        PopupMenu popup = new PopupMenu(mContext, view, Gravity.CENTER);
        popup.getMenuInflater().inflate(R.menu.overflow_menu_store, popup.getMenu());
        if ((entity.getPrice().equals("0")) || entity.getMrp().equals("0"))
            popup.getMenu().getItem(0).setTitle("Add To Library");
        else
            popup.getMenu().getItem(0).setTitle("Buy " + currencySymbol + " " + entity.getPrice());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_store_buy) {
                    // The cast requires mContext to be an Activity. invalidateOptionsMenu then
                    // asks the activity to rebuild its options menu after the cart changes.
                    addProductToCart(entity, mContext, isFromItemDetailPage);
                    ((Activity) mContext).invalidateOptionsMenu();
                }
                // Returning false tells PopupMenu the click was not consumed here.
                return false;
            }
        });

    }

    /*
    * On User Click on Buy Now button, this method decides what action to perform on click
    * */
    public static void addProductToCart(BookEntity entity, Context context, boolean isFromItemDetailPage) {
        if (entity == null)
            return;
        // Price and MRP are compared as exact strings, so a value like "0.00" is treated as paid.
        if (entity.getPrice().equals("0") || entity.getMrp().equals("0")) {
            SessionUtility sessionUtility = SessionUtility.getInstance(context);
            if (sessionUtility.isLoggedIn()) {
                // itemId and itemLabel are static fields that the task started below reads, so
                // they must be set before execute.
                AddProductToLibrary.itemId = entity.getBookId();
                if (entity.getProductType().equals("eBooks")) {
                    AddProductToLibrary.itemLabel = "addBook";
                } else if (entity.getProductType().equals("videos")) {
                    AddProductToLibrary.itemLabel = "addVideo";
                } else if (entity.getProductType().equals("assessments")) {
                    AddProductToLibrary.itemLabel = "addAssessment";
                } else if (entity.getProductType().equals("packages")) {
                    AddProductToLibrary.itemLabel = "addPackage";
                }

                // This check runs after the chain above, so "courses" and "package" both end up as
                // "addCourse", while "packages" keeps "addPackage". A product type matched by
                // neither check leaves itemLabel as it was from an earlier call.
                if (entity.getProductType().equals("courses") || entity.getProductType().equals("package"))
                    AddProductToLibrary.itemLabel = "addCourse";

                ApplicationLevel level = ApplicationLevel.getInstance();
                // The boolean passed to the task depends only on whether the application-level
                // session id is null or empty.
                if (level.getSessionId() == null || level.getSessionId().isEmpty())
                    new AddProductToLibrary(context, true).execute();
                else
                    new AddProductToLibrary(context, false).execute();
            }
            else {
                // The dialog title stays empty for a product type not listed below, such as
                // "package".
                String title = "";
                if (entity.getProductType().equals("eBooks"))
                    title = context.getString(R.string.add_book_to_library);
                else if (entity.getProductType().equals("assessments"))
                    title = context.getString(R.string.add_test_to_library);
                else if (entity.getProductType().equals("packages"))
                    title = context.getString(R.string.add_package_to_library);
                else if (entity.getProductType().equals("videos"))
                    title = context.getString(R.string.add_video_to_library);
                else if (entity.getProductType().equals("courses"))
                    title = context.getString(R.string.add_course_to_library);

                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(context.getResources().getString(R.string.add_free_item_to_library_message))
                        .setCancelable(true)
                        .setNeutralButton(context.getString(R.string.login), (dialog, which) -> {
                            dialog.dismiss();
                            // The restart flag is set before the login screen opens, so code that
                            // checks it later sees it set. The extras mark the cart as not ready,
                            // passed as the string "false", and record whether the request came
                            // from the item detail page.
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


            }
        } else {
            // The cart is a single shared fragment instance that this code both fills and shows.
            ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
            // If the cart dialog is already attached, nothing is added or shown, because showing
            // an added fragment again raises an IllegalStateException.
            if (shoppingCartFragment.isAdded())
                return;
            boolean addItemToCart = true;
            String itemId = entity.getBookId();
            // Duplicates are found by item id. If an item with the same id is already in the cart,
            // it is not added again, and the cart still opens.
            if (!shoppingCartFragment.isCartEmpty()) {
                for (ShoppingCartOrderEntity cartEntity : shoppingCartFragment.getCartItems()) {
                    if (cartEntity.getItemId().equals(itemId)) {
                        addItemToCart = false;
                        break;
                    }
                }
                if (addItemToCart) {
                    shoppingCartFragment.addItemToCart(entity.getBookJsonObject(),entity.getDiscount(),entity.getThumbnailUrl(),entity.getTitle(),entity.getMrp(),entity.getPrice(),entity.getPriceWithoutTax(),entity.getBookId(),entity.getProductType());
                }
            } else {
                shoppingCartFragment.addItemToCart(entity.getBookJsonObject(),entity.getDiscount(),entity.getThumbnailUrl(),entity.getTitle(),entity.getMrp(),entity.getPrice(),entity.getPriceWithoutTax(),entity.getBookId(),entity.getProductType());
            }
            // The cast requires the context to be a FragmentActivity, because the dialog is shown
            // through its support fragment manager.
            shoppingCartFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "Order Dialog Fragment");
        }


    }
}
