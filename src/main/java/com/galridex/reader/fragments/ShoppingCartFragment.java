/*
 * Shows the shopping cart as a dialog and holds the cart's items. getInstance hands out one
 * instance, and onAttach replaces it with whichever instance attaches, so addItemToCart,
 * getCartItems, clearCart and isCartEmpty work on that instance's mOrderList whether or not the
 * dialog is showing. onCreateView reads the session to pick the item layout and currency symbol,
 * wires the close, continue-shopping and checkout buttons, and binds OrderAdapter. The adapter
 * renders each entry and lets the user remove it from an overflow popup. Checkout goes to billing
 * when the user is logged in, and otherwise to the login screen with a flag saying the cart is
 * ready.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class ShoppingCartFragment extends DialogFragment {

    /**
     * Created lazily under the class lock. onAttach overwrites it, so once a new instance
     * attaches, getInstance returns that one and its own list.
     */
    private static ShoppingCartFragment mInstance;
    private Activity parent;

    public OrderAdapter mAdapter;
    private GlideRequests mGlideRequests;
    Context mContext;
    private LayoutInflater mInflater;
    TextView cartCountTextview;
    ListView shoppingCartOrdersListView;
    ArrayList<ShoppingCartOrderEntity> mOrderList = new ArrayList<ShoppingCartOrderEntity>();
    private String mCurrencySymbol = "";
    private SessionUtility session;
    /**
     * Decides in getView whether the course item layout or the general item layout is inflated.
     */
    private boolean isCoursePlatform = true;

    public static synchronized ShoppingCartFragment getInstance() {
        if (mInstance == null) {
            mInstance = new ShoppingCartFragment();
        }
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInstance = this;
        parent = activity;
    }

    public ArrayList<ShoppingCartOrderEntity> getCartItems() {
        return mOrderList;
    }
    public void clearCart(){
        mOrderList.clear();
    }

    public boolean isCartEmpty(){
       // True exactly when no entries are held. An empty list is also what closes the dialog after
       // the last removal.
       return (mOrderList.size() == 0)? true:false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.shoppinng_cart_fragment, container, false);
        mInflater = LayoutInflater.from(getDialog().getContext());
        // mContext is assigned inside this call, and later lines rely on it, including the
        // currency fallback and Glide.
        session = SessionUtility.getInstance(mContext = getDialog().getContext());
        String packageName = getResources().getString( R.string.packageName );
        // The course layout is used when the session says so or when the package name resource
        // contains a fixed substring.
        isCoursePlatform = (session.isCoursePlatform() || packageName.contains("suraasa")) ? true : false;
        mCurrencySymbol = session.getCurrencySymbol();
        // An empty session symbol falls back to the app's default currency string.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = mContext.getResources().getString( R.string.currency_symbol );
        }

        mGlideRequests = GlideApp.with( mContext );

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);
        ImageView cancel = (ImageView) v.findViewById(R.id.close_cart_dialog);
        cartCountTextview = (TextView) v.findViewById(R.id.cart_count_textview);
        shoppingCartOrdersListView = (ListView) v.findViewById(R.id.shopping_cart_orders_listview);

        Button continueShopping = (Button) v.findViewById(R.id.btn_continue_shopping);
        Button checkout = (Button) v.findViewById(R.id.btn_checkout);

        // The count is set once here, and removals in the adapter update it again.
        cartCountTextview.setText(getString(R.string.cart_item_count, mOrderList.size()));

        mAdapter = new OrderAdapter();
        shoppingCartOrdersListView.setAdapter(mAdapter);

        continueShopping.setOnClickListener(view -> {
            // When the dialog is opened over a course detail screen, continuing to shop also
            // closes that screen.
            if(parent != null && parent instanceof StoreCourseDetailActivity) {
                    parent.finish();
            }
            getDialog().dismiss();
        });

        checkout.setOnClickListener(view -> {
            getDialog().dismiss();
            if(session.isLoggedIn()) {
                startActivity(new Intent(getDialog().getOwnerActivity(),BillingDetailsActivity.class));
            } else {
                // Without a login, the user gets a toast and is sent to the login screen with
                // IS_CART_READY set, and Utility.mRestartHomeScreen is set to true.
                String mAlertMsg = getString(R.string.login_alert_on_checkout);
                Toast.makeText(mContext,mAlertMsg, Toast.LENGTH_LONG).show();

                Intent loginIntent = new Intent(mContext, LoginScreenActivity.class);
                loginIntent.putExtra("IS_CART_READY","true");
                Utility.mRestartHomeScreen = true;
                mContext.startActivity(loginIntent);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        return v;
    }

    /**
     * Only appends, so the same item added twice is stored twice, and an open dialog's list is not
     * refreshed here. All values stay strings, but discount must parse as a number because getView
     * calls Double.parseDouble on it.
     */
    public void addItemToCart(String itemJsonObject , String discount, String imageSrc, String itemName,
                              String mrp, String subTotal,String priceWithoutTax,String itemId,String itemType){

        ShoppingCartOrderEntity mOrderEntity = new ShoppingCartOrderEntity();
        mOrderEntity.setItemJsonObject(itemJsonObject);
        mOrderEntity.setDiscount(discount);
        mOrderEntity.setImageSrc(imageSrc);
        mOrderEntity.setItemName(itemName);
        mOrderEntity.setMrp(mrp);
        mOrderEntity.setPriceWithoutTax(priceWithoutTax);
        mOrderEntity.setSubTotal(subTotal);
        mOrderEntity.setItemId(itemId);
        mOrderEntity.setItemType(itemType);

        mOrderList.add(mOrderEntity);
    }

    public class OrderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mOrderList.size();
        }

        @Override
        public ShoppingCartOrderEntity getItem(int i) {
            return mOrderList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift after a removal.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Views are inflated only when none is recycled, and the holder stored in the tag
            // saves repeated findViewById calls.
            if (view == null){
                if(isCoursePlatform) {
                    view = mInflater.inflate(R.layout.shopping_cart_order_course_item, null);
                }else {
                    view = mInflater.inflate(R.layout.shopping_cart_order_item, null);
                }
                holder = new ViewHolder(view);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            holder.itemNameTextView.setText(mOrderList.get(i).getItemName());
            holder.mrpTextView.setText(getString(R.string.mrp, mOrderList.get(i).getMrp()));

            // Discount is a percentage string. For example, "12.6" strikes through the MRP and
            // shows " (13% off)" after rounding, while zero or a negative value shows the plain
            // MRP. The strike flag is cleared in the else branch because a recycled view may still
            // carry it from a discounted row.
            if(Double.parseDouble(mOrderList.get(i).getDiscount()) > 0) {
                holder.mrpTextView.setText(mCurrencySymbol + mOrderList.get(i).getMrp());
                holder.mrpTextView.setPaintFlags(holder.mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.discountTextView.setText(" (" + Math.round(Double.parseDouble(mOrderList.get(i).getDiscount())) + "% off)");
            } else {
                holder.mrpTextView.setText(mCurrencySymbol + mOrderList.get(i).getMrp());
                holder.mrpTextView.setPaintFlags(holder.mrpTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.discountTextView.setText("");
            }
            // Only whether a price without tax is present decides the "(incl taxes)" suffix; its
            // value is not shown.
            if(mOrderList.get(i).getPriceWithoutTax() != null){
                holder.subTotalTextView.setText(getString(R.string.sub_total, mOrderList.get(i).getSubTotal()+" (incl taxes)"));
            }else{
                holder.subTotalTextView.setText(getString(R.string.sub_total, mOrderList.get(i).getSubTotal()));
            }


            // The tag holds the row's position at bind time, and the touch handler reads it back
            // to know which entry to remove.
            holder.overFlowMenuImageView.setTag(i);
            // The popup is opened from a touch listener, so it runs on touch events on the icon.
            // Returning false leaves those events unconsumed.
            holder.overFlowMenuImageView.setOnTouchListener((v, event) -> {

                final int i_ = (int) v.getTag();
                final PopupMenu popup = new PopupMenu(mContext, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.overflow_menu_remove_item_from_cart, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Removes by the stored index. Resetting the adapter redraws the list so
                        // the remaining rows are rebound with fresh positions, and if the list
                        // becomes empty the dialog closes with a toast instead. Either way the
                        // owner activity's options menu is invalidated so it is rebuilt.
                        mOrderList.remove(i_);
                        if(mOrderList.size() > 0) {
                            cartCountTextview.setText(getString(R.string.cart_item_count, mOrderList.size()));
                            shoppingCartOrdersListView.setAdapter(mAdapter);
                        } else {
                            getDialog().dismiss();
                            Toast.makeText(mContext, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                        }
                        getDialog().getOwnerActivity().invalidateOptionsMenu();
                        return false;
                    }
                });
                return false;
            });

            // fallback covers a null image URL and error covers a failed load; both show the
            // no-cover drawable.
            mGlideRequests.load(mOrderList.get(i).getImageSrc())
                    .fallback( R.drawable.no_cover )
                    .error( R.drawable.no_cover )
                    .transition( DrawableTransitionOptions.withCrossFade()).into(holder.thumbnail);

            return view;
        }

        /**
         * Both item layouts must provide all six ids, since the holder looks them up the same way
         * for either layout.
         */
        class ViewHolder{

            TextView itemNameTextView;
            TextView mrpTextView;
            TextView discountTextView;
            TextView subTotalTextView;
            ImageView overFlowMenuImageView;
            ImageView thumbnail;

            ViewHolder(View view){
                itemNameTextView = (TextView) view.findViewById(R.id.order_item_name);
                mrpTextView = (TextView) view.findViewById(R.id.order_item_mrp);
                discountTextView =(TextView) view.findViewById(R.id.order_item_discount);
                subTotalTextView = (TextView) view.findViewById(R.id.order_item_subtotal);
                thumbnail = (ImageView) view.findViewById(R.id.order_item_image);
                overFlowMenuImageView = (ImageView) view.findViewById(R.id.order_item_remove_image);
            }
        }
    }
}
