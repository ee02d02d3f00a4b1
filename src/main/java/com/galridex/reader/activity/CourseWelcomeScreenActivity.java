/*
 * Runs an onboarding pager that ends on a login/register page. A resource string decides whether
 * image banners come first. When it is "true", the adapter serves welcome_screen_count banner
 * pages plus one final WelComeFragment, and a row of dots tracks the current page. Otherwise the
 * pager holds only the welcome page and no dots are built. The login and register buttons start
 * their screens and finish this one.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

public class CourseWelcomeScreenActivity extends AppCompatActivity {

    private ViewPager mOffersPager;
    private ImageAdapter mImageAdapter;
    private LinearLayout pager_indicator;
    /**
     * Equals the adapter count, which includes the final welcome page.
     */
    private int dotsCount;
    private ImageView[] dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_welcome_screen);
        mOffersPager = (ViewPager) findViewById(R.id.welcome_screen_pager);
        pager_indicator = (LinearLayout) findViewById(R.id.view_pager_count_dots);
        mImageAdapter = new ImageAdapter(getSupportFragmentManager());
        mOffersPager.setAdapter(mImageAdapter);
        if(hasWelcomeScreen()) {
            setUiPageViewController();
        }
    }

    /**
     * Read from resources on every call; only "true", ignoring case, enables the banners.
     */
    private boolean hasWelcomeScreen() {
        String hasWelcomeScreen = this.getResources().getString(R.string.has_welcome_screen_images);
        return hasWelcomeScreen.equalsIgnoreCase("true");
    }

    /**
     * The count is parsed once in the constructor, so a non-numeric resource throws
     * NumberFormatException there. adapterSize adds one slot for the welcome page: with a count of
     * 4, positions 0 to 3 are banners and 4 is the welcome page.
     */
    private class ImageAdapter extends FragmentStatePagerAdapter {
        private int count;
        private int adapterSize;

        private ImageAdapter(FragmentManager fm) {
            super(fm);
            count = Integer.parseInt(CourseWelcomeScreenActivity.this.getResources().getString(R.string.welcome_screen_count));
            adapterSize = count + 1;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            if(!hasWelcomeScreen()) {
                fragment = new WelComeFragment();
            } else {
                // The last position is always the welcome page; earlier positions become banners
                // that receive their index as "pos".
                if(i == count) {
                    fragment = new WelComeFragment();
                } else {
                    // The dot row is shown whenever a banner page is created.
                    pager_indicator.setVisibility(View.VISIBLE);
                    fragment = new ImageFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("pos", i);
                    fragment.setArguments(bundle);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            if(hasWelcomeScreen()) {
                return adapterSize;
            } else {
                return 1;
            }
        }
    }

    public static class ImageFragment extends Fragment {
        private ImageView mImage;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.welcome_screen_image_view, container, false);
            mImage = (ImageView)v.findViewById(R.id.welcome_image);
            return v;

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // onCreateView has already set mImage by this point. Only positions 0 to 3 map to a
            // drawable, and higher positions leave the image empty.
            int i = getArguments().getInt("pos");
            switch (i) {
                case 0:
                    mImage.setImageResource(R.drawable.banner_1);
                    break;
                case 1:
                    mImage.setImageResource(R.drawable.banner_2);
                    break;
                case 2:
                    mImage.setImageResource(R.drawable.banner_3);
                    break;
                case 3:
                    mImage.setImageResource(R.drawable.banner_4);
                    break;
                default:
                    break;


            }
        }

    }

    public static class WelComeFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.welcome_screen_fragment, container, false);
            Button loginButton = (Button) view.findViewById(R.id.login_label);
            Button registerButton = (Button) view.findViewById(R.id.register_label);
            LinearLayout registerButtonLayout = (LinearLayout) view.findViewById(R.id.register_layout_container);

            // Registration is hidden for course types that Utility.isSdCardBasedCourse accepts,
            // which leaves only login.
            String courseType = SessionUtility.getInstance(getActivity()).getOrganizationInfoByString("courseType");
            if (Utility.isSdCardBasedCourse(courseType)) {
                registerButtonLayout.setVisibility(View.GONE);
            }

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginScreenActivity.class);
                    // IS_CART_READY is passed as the string "false", not as a boolean.
                    intent.putExtra("IS_CART_READY", "false");
                    getActivity().startActivity(intent);
                    // Finishing the host means pressing back on the login or sign-up screen does
                    // not return to this onboarding pager.
                    getActivity().finish();
                }
            });
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserSignUpActivity.class);
                    intent.putExtra("IS_CART_READY", "false");
                    intent.putExtra("BOOK_ENTITY_FLAG", false);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            return view;
        }
    }

    /**
     * Builds one unselected dot per adapter page, each with 4-pixel side margins, then highlights
     * the first dot. dots[0] always exists because the count is at least 1 when banners are
     * enabled.
     */
    private void setUiPageViewController() {
        dotsCount = mImageAdapter.getCount();
        dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);

            pager_indicator.addView(dots[i], params);
        }

        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        mOffersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int i) {
                // The last page is the welcome page, so the dots are hidden there: with 5 dots,
                // selecting index 4 hides the row and indexes 0 to 3 show it.
                if (i == dotsCount - 1) {
                    pager_indicator.setVisibility(View.GONE);
                } else {
                    pager_indicator.setVisibility(View.VISIBLE);
                }

                // Every dot is reset before the selected one is highlighted, so exactly one dot is
                // marked.
                for(int j = 0; j < dotsCount; j++){
                    dots[j].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
                }

                dots[i].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });
    }
}
