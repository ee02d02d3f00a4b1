/*
 * Pages a fixed-format book in a ViewPager, one BookViewFragment per page id, and for a sample
 * book adds a final page with the cover, price and a buy button. The second constructor marks the
 * adapter as a sample and stores the book in a static field that EndOfSampleFragment reads, so
 * that page relies on a sample adapter having been built first. getItemPosition and saveState make
 * the pager rebuild pages rather than keep or restore them, and registeredFragments tracks the
 * live fragments by position.
 */
package com.galridex.reader.adapters;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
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
import com.galridex.reader.fragments.BookViewFragment;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class FixedFormatReaderAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> pageIds;
    /**
     * Passed on unchanged, with the page id and width, to each page fragment.
     */
    private String mBookIdExist;
    private int mToatalWidth;
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    private boolean isSample = false;
    /**
     * Static so that the static nested EndOfSampleFragment can read it; each sample adapter that
     * is built replaces the book for all instances.
     */
    private static BookEntity mBook;

    public FixedFormatReaderAdapter(FragmentManager fm, ArrayList<String> pages, String bookId, int totalWidth) {
        super(fm);
        this.pageIds = pages;
        mBookIdExist = bookId;
        mToatalWidth = totalWidth;
    }

    public FixedFormatReaderAdapter(FragmentManager fm, ArrayList<String> pages, String bookId, int totalWidth, BookEntity course) {
        super(fm);
        this.pageIds = pages;
        mBookIdExist = bookId;
        mToatalWidth = totalWidth;
        isSample = true;
        mBook = course;
    }

    @Override
    public Fragment getItem(int position) {
        // The end page sits at index pageIds.size(), one past the last page: 10 pages use
        // positions 0 to 9, and 10 is the end page.
        if (isSample && position == pageIds.size()) {
            return new EndOfSampleFragment();
        } else
            return BookViewFragment.newInstance(pageIds.get(position), mBookIdExist, mToatalWidth);
    }

    @Override
    public int getCount() {
        return !isSample ? pageIds.size() : pageIds.size() + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so a
        // changed page list is shown in full.
        return POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no page or fragment state for the pager to restore.
        return null;
    }

    // Override the instantiateItem and destroyItem to save a reference to the
    // fragment and remove it when destroyed.

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Keyed by position; when the base class returns an existing fragment, the put replaces
        // the same entry.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        // Returns null for any position that is not currently instantiated.
        return registeredFragments.get(position);
    }

    /**
     * Static so that the fragment manager can recreate it; it reads all its data from mBook rather
     * than from arguments.
     */
    public static class EndOfSampleFragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.end_of_sample_layout, container, false);
            final String mCurrencySymbol = SessionUtility.getInstance(getContext()).getCurrencySymbol();
            final ImageView sampleCover = view.findViewById(R.id.sample_cover);
            TextView sampleMrp = view.findViewById(R.id.sample_mrp);
            TextView sampleDiscount = view.findViewById(R.id.sample_discount);
            Button buyButton = view.findViewById(R.id.sample_buy_button);

            if (getActivity() != null) {
                GlideApp.with(getActivity()).load(mBook.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade())
                        .into(sampleCover);
            }

            // getDiscount must parse as a double: "33.4" rounds to 33 and shows " (33 % OFF)"
            // beside the struck-through mrp.
            if (Double.parseDouble(mBook.getDiscount()) > 0) {
                sampleMrp.setText(mCurrencySymbol + mBook.getMrp());
                sampleMrp.setPaintFlags(sampleMrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                sampleDiscount.setText(" (" + Math.round(Double.parseDouble(mBook.getDiscount())) + " % OFF)");
            } else {
                sampleMrp.setText("");
                sampleDiscount.setText("");
            }
            // The button label always uses getPrice, with or without a discount, and a tap adds
            // the book to the cart.
            buyButton.setText(getActivity().getString(R.string.buy_button_lable, mCurrencySymbol, mBook.getPrice()));
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShoppingCartUtil.addProductToCart(mBook, getActivity(), true);
                }
            });
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            getArguments();
        }
    }
}
