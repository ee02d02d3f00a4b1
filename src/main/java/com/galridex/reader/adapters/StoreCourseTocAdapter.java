/*
 * Shows a course table of contents as an expandable list built on the bignerdranch
 * ExpandableRecyclerAdapter. Parent rows show a section title and icon with a rotating arrow, and
 * child rows show the entries inside a section. Expansion happens only through the arrow, or
 * through the title of a "label" item that has children. The three rotation helpers keep the arrow
 * in step with the expanded state, including when a recycled parent row is bound again.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.ziaias.courses.R;

import java.util.List;

public class StoreCourseTocAdapter extends ExpandableRecyclerAdapter<CourseTocParent, CourseTocItem,StoreCourseTocAdapter.CourseTocParentViewHolder , StoreCourseTocAdapter.CourseTocChildViewHolder> {

    private LayoutInflater mInflater;
    private List<CourseTocParent> mItems;
    private Context mContext;

    /**
     * The list goes to the library superclass, which tracks expansion and positions; mContext is
     * kept for colour lookups in the holders.
     */
    public StoreCourseTocAdapter(Context context, List<CourseTocParent> itemList) {
        super(itemList);
        mInflater = LayoutInflater.from(context);
        mItems = itemList;

        mContext = context;

    }

    @Override
    public StoreCourseTocAdapter.CourseTocParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType){
        View view = mInflater.inflate(R.layout.course_toc_item_parent, parentViewGroup, false);
        return new CourseTocParentViewHolder(view);
    }

    @Override
    public StoreCourseTocAdapter.CourseTocChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.course_toc_item_child, childViewGroup, false);
        return new CourseTocChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(StoreCourseTocAdapter.CourseTocParentViewHolder parentViewHolder, int parentPosition, CourseTocParent parent) {
        parentViewHolder.bind(parent);
    }

    @Override
    public void onBindChildViewHolder(StoreCourseTocAdapter.CourseTocChildViewHolder childViewHolder, int parentPosition, int childPosition, CourseTocItem child) {
        childViewHolder.bind(child);
    }

    public class CourseTocParentViewHolder extends ParentViewHolder {

        private TextView itemTitleView;
        private ImageView itemIconView;
        private AppCompatImageView mExpandIcon;
        private LinearLayout mExpandButton;
        private View mAlternateView;
        private FrameLayout downloadIconParent;
        private LinearLayout titleContainer;

        private CourseTocParentViewHolder(View itemView) {
            super(itemView);
            itemTitleView = (TextView) itemView.findViewById(R.id.course_toc_title);
            itemIconView = (ImageView) itemView.findViewById(R.id.course_toc_icon);
            mExpandIcon = itemView.findViewById(R.id.image_view);
            mExpandButton = (LinearLayout) itemView.findViewById(R.id.expand_field);
            mAlternateView = itemView.findViewById(R.id.alternate_view);
            downloadIconParent = itemView.findViewById(R.id.download_icon_container);
            titleContainer = itemView.findViewById(R.id.title_container);

            // The arrow animation is started before expandView or collapseView, so the icon turns
            // as the children appear or disappear.
            mExpandIcon.setOnClickListener(view -> {
                if (isExpanded()) {
                    animateCollapse(mExpandIcon);
                    mExpandButton.invalidate();
                    collapseView();
                } else {
                    animateExpand(mExpandIcon);
                    mExpandButton.invalidate();
                    expandView();
                }
            });
        }

        /**
         * Returning false stops the whole row from toggling, leaving the arrow and the title
         * container as the only triggers.
         */
        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }

        public void bind(CourseTocParent parent) {
            CourseTocItem item = parent.getItem();
            // A parent with no children hides the arrow, and its title click does nothing.
            if (parent.getChildList().size() == 0) {
                mExpandIcon.setVisibility(View.GONE);
            } else {
                // A recycled holder may still carry an old rotation; an expanded row gets the
                // near-instant 10 ms turn to 180 degrees, and a collapsed one has the animation
                // cleared so the arrow is back at its resting angle.
                if (isExpanded()) {
                    animateExpandFast(mExpandIcon);
                } else {
                    mExpandIcon.clearAnimation();
                }
                mExpandIcon.setVisibility(View.VISIBLE);
            }
            mAlternateView.setVisibility(View.GONE);
            itemTitleView.setText(item.getTitle());
            itemTitleView.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));
            downloadIconParent.setVisibility(View.GONE);
            itemIconView.setImageResource(item.getResourceId());

            // The listener is set on each bind so it captures this row's parent and item; only
            // items whose type is "label", ignoring case, respond.
            titleContainer.setOnClickListener(view -> {
                if (item.getType().equalsIgnoreCase("label")) {
                    if(parent.getChildList().size() == 0) {
                        // nothing to expand
                    } else {
                        if (isExpanded()) {
                            animateCollapse(mExpandIcon);
                            mExpandButton.invalidate();
                            collapseView();
                        } else {
                            animateExpand(mExpandIcon);
                            mExpandButton.invalidate();
                            expandView();
                        }
                    }
                }
            });
        }
    }

    public class CourseTocChildViewHolder extends ChildViewHolder {

        private TextView itemTitleView;
        private ImageView itemIconView;
        private AppCompatImageView mExpandIcon;
        private View mAlternateView;
        private FrameLayout downloadIconParent;

        private CourseTocChildViewHolder(View itemView) {
            super(itemView);
            itemTitleView = (TextView) itemView.findViewById(R.id.course_toc_title);
            itemIconView = (ImageView) itemView.findViewById(R.id.course_toc_icon);
            mExpandIcon = itemView.findViewById(R.id.image_view);
            mAlternateView = itemView.findViewById(R.id.alternate_view);
            downloadIconParent = itemView.findViewById(R.id.download_icon_container);
        }

        /**
         * Child rows never expand, so the arrow is hidden, and the alternate view is shown in
         * place of what parent rows use.
         */
        public void bind(CourseTocItem item) {

            mExpandIcon.setVisibility(View.GONE);
            mAlternateView.setVisibility(View.VISIBLE);
            itemTitleView.setText(item.getTitle());
            itemTitleView.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            downloadIconParent.setVisibility(View.GONE);
            itemIconView.setImageResource(item.getResourceId());
        }
    }

    /**
     * Turns the arrow from 360 to 180 degrees about its centre over 300 ms; fillAfter keeps it at
     * 180 once the animation ends.
     */
    private void animateExpand(ImageView expandIcon) {
        RotateAnimation rotate =
                new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        expandIcon.setAnimation(rotate);
    }

    /**
     * The reverse turn, from 180 back to 360 degrees over 300 ms, held at the end so the arrow
     * stays in its collapsed position.
     */
    private void animateCollapse(ImageView expandIcon) {
        RotateAnimation rotate =
                new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        expandIcon.setAnimation(rotate);
    }

    /**
     * Same end angle as animateExpand but over 10 ms, so a rebound expanded row shows its arrow
     * turned with no visible motion.
     */
    private void animateExpandFast(ImageView expandIcon) {
        RotateAnimation rotate =
                new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(10);
        rotate.setFillAfter(true);
        expandIcon.setAnimation(rotate);
    }
}
