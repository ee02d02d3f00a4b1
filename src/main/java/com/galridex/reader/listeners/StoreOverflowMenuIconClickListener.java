package com.galridex.reader.listeners;

import android.app.Activity;
import android.view.View;

import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.ziaias.courses.R;

/**
 * Click listener for the overflow icon of a store item in a list. The icon's tag holds the
 * item's BookEntity; a click opens the buy / add-to-library menu for it.
 */
public class StoreOverflowMenuIconClickListener implements View.OnClickListener {

    private Activity mActivity;

    public StoreOverflowMenuIconClickListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!(v.getTag() instanceof BookEntity)) {
            return;
        }
        BookEntity entity = (BookEntity) v.getTag();
        String currencySymbol = SessionUtility.getInstance(mActivity).getCurrencySymbol();
        if (currencySymbol.isEmpty()) {
            currencySymbol = mActivity.getResources().getString(R.string.currency_symbol);
        }
        ShoppingCartUtil.overflowMenuItemClicked(entity, mActivity, false, v, currencySymbol);
    }
}
