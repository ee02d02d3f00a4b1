/*
 * Feeds a ViewPager with one PdfViewerFragment per page id, plus one final page that offers the
 * whole book for sale. FragmentStatePagerAdapter asks for fragments by position. Positions 0 to
 * size - 1 map to page ids, and position size is the end page. Each fragment receives what it
 * needs through its arguments Bundle, so the framework can rebuild it later.
 */
package com.galridex.reader.adapters;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.PdfViewerFragment;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class PdfPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The index of each id in this list is the pager position of its page.
     */
    private ArrayList<String> pageIds;
    private String mBookIdExist;
    /** Handed to the end page in its arguments, so each reader's end page shows its own book. */
    private BookEntity mBook;

    public PdfPagerAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookExist, BookEntity book) {
        super(fm);
        this.pageIds = pageIds;
        this.mBookIdExist = bookExist;
        this.mBook = book;
    }

    @Override
    public Fragment getItem(int position) {
        // The extra last position is the end page. With five ids, positions 0 to 4 are PDF pages
        // and position 5 is the end page.
        if(position == pageIds.size()){
            EndOfSampleFragment endFragment = new EndOfSampleFragment();
            Bundle endBundle = new Bundle();
            endBundle.putSerializable("BOOK", mBook);
            endFragment.setArguments(endBundle);
            return endFragment;
        }
        PdfViewerFragment pdfFragment = new PdfViewerFragment();
        Bundle bundle = new Bundle();
        // The position is passed along with the page id and the book flag string.
        bundle.putString("PAGE_ID", pageIds.get(position));
        bundle.putString("BOOK_ID_EXIST", mBookIdExist);
        bundle.putInt("POSITION", position);
        pdfFragment.setArguments(bundle);
        return pdfFragment;
    }

    @Override
    public int getCount() {
        // One more than the number of page ids, to make room for the end page.
        return (pageIds.size() + 1);
    }

    /**
     * It is public and static so the fragment framework can recreate it without an outer instance.
     * Its book comes back from its arguments.
     */
    public static class EndOfSampleFragment extends Fragment {

        private BookEntity mBook;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View view = inflater.inflate(R.layout.end_of_sample_layout, container, false);
            // This is the BookEntity that getItem put under "BOOK".
            mBook = (BookEntity) getArguments().getSerializable("BOOK");
            String mCurrencyCode = SessionUtility.getInstance(getContext()).getCurrencySymbol();
            // When the session has no currency symbol, the app's default resource symbol is used.
            if (mCurrencyCode.isEmpty()){
                mCurrencyCode = getResources().getString(R.string.currency_symbol);
            }

            ImageView sampleCover = (ImageView) view.findViewById(R.id.sample_cover);
            TextView sampleMrp = (TextView) view.findViewById(R.id.sample_mrp);
            TextView sampleDiscount = (TextView) view.findViewById(R.id.sample_discount);
            Button sampleBuyButton = (Button) view.findViewById(R.id.sample_buy_button);

            // The cover is loaded only while the fragment is attached to an activity.
            if(getActivity() != null) {
                GlideApp.with(getActivity())
                        .load(mBook.getThumbnailUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(sampleCover);
            }
            // The discount string is parsed as a double, and non-numeric text throws
            // NumberFormatException. A positive value shows the MRP struck through and the rounded
            // percentage, so "12.6" gives " (13 % OFF)".
            if(Double.parseDouble(mBook.getDiscount()) > 0) {
                sampleMrp.setText(mCurrencyCode + mBook.getMrp());
                sampleMrp.setPaintFlags(sampleMrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                long discount = Math.round(Double.parseDouble(mBook.getDiscount()));
                sampleDiscount.setText(" (" + discount + " % OFF)");
            } else {
                // Without a discount, both price views are cleared.
                sampleMrp.setText("");
                sampleDiscount.setText("");
            }
            sampleBuyButton.setText("Buy " + mCurrencyCode + mBook.getPrice());
            sampleBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes this book and the current activity to the cart helper, with the flag
                    // set to true.
                    ShoppingCartUtil.addProductToCart(mBook,getActivity(),true);
                }
            });

            return view;
        }
    }
}
