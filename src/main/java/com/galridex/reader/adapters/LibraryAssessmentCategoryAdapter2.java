/*
 * Shows assessment categories as colored grid cards that flip between a face and a back. bind
 * writes a category's subject and its goal, chapter, test and completion figures. It colors both
 * sides by position, turns the card back to its face and wires the listeners. Tapping the card
 * reports its category to OnItemClickListener, and the flip buttons on either side run flipCard on
 * the whole item. updateEntries swaps in a new list and redraws every card.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.galridex.reader.flip3d.FlipAnimation;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class LibraryAssessmentCategoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Set once in the constructor; bind gives it to each card's click handler.
     */
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(AssessmentCategoryEntity item);
    }

    private ArrayList<AssessmentCategoryEntity> orgAssessmentCategoryList;

    /**
     * Eight colors cycled by position: position 10 takes colors[2], and cards 0 and 8 share a
     * color.
     */
    int[] colors = {
            Color.parseColor("#547980"),
            Color.parseColor("#45ADA8"),
            Color.parseColor("#9DE0AD"),
            Color.parseColor("#DA825F"),
            Color.parseColor("#A8AB7B"),
            Color.parseColor("#8CBF99"),
            Color.parseColor("#2F7D82"),
            Color.parseColor("#45822F")
    };


    public LibraryAssessmentCategoryAdapter2(Context context, ArrayList<AssessmentCategoryEntity> orgAssessmentCategoryList, OnItemClickListener listener) {
        this.orgAssessmentCategoryList = orgAssessmentCategoryList;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_assessment_category_gridview_item, parent, false);


        return new SpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SpViewHolder)holder).bind(orgAssessmentCategoryList.get(position),position,listener);
    }

    @Override
    public int getItemCount() {
        return orgAssessmentCategoryList.size();
    }

    @Override
    public long getItemId(int position){
        // Ids are positions, so an item's id changes when updateEntries puts it at a different
        // index.
        return position;
    }


    /**
     * The animation runs on the root layout and turns the face to the back. When the face is
     * already GONE, the back is showing, so reverse() turns it back to the face. Both flip buttons
     * call this method, so that visibility check alone sets the direction.
     */
    private void flipCard(View view) {
        View rootLayout = view.findViewById(R.id.assessment_gridview_card_root);
        View cardFace = view.findViewById(R.id.assessment_gridview_card_face);
        View cardBack = view.findViewById(R.id.assessment_gridview_card_back);


        FlipAnimation rotation = new FlipAnimation(cardFace, cardBack);
        if (cardFace.getVisibility() == View.GONE) {
            rotation.reverse();
        }
        // Half a second per flip.
        rotation.setDuration(500);

        rootLayout.startAnimation(rotation);


    }

    /**
     * Looks up the card's views once when the holder is created, then binds one category at a
     * time.
     */
    private class SpViewHolder extends RecyclerView.ViewHolder {


        TextView subjectTitleTextView,asmtGoalsCompletedTextview,asmtTotalTimeTakenTextview,asmtAcuracyTextview,asmtTimePerQuestionTextview;
        TextView chapterCountTextView;
        TextView assessmentCountTextView;
        TextView completeCountTextView,goalsCountTextView;
        ImageButton flipViewImageView,backFlipViewImageView;
        View cardFaceView,cardBackView;

        public SpViewHolder(View view) {
            super(view);



            subjectTitleTextView = (TextView) view.findViewById(R.id.assessment_subject_title);
            flipViewImageView = (ImageButton) view.findViewById(R.id.assessment_flipview_icon);
            backFlipViewImageView = (ImageButton) view.findViewById(R.id.assessment_flip_imageview);
            chapterCountTextView = (TextView) view.findViewById(R.id.chapter_count);
            assessmentCountTextView = (TextView) view.findViewById(R.id.assessment_count);
            completeCountTextView = (TextView) view.findViewById(R.id.assessment_completed_count);
            goalsCountTextView = (TextView) view.findViewById(R.id.goals_count);

            cardFaceView = view.findViewById(R.id.assessment_gridview_card_face);
            cardBackView = view.findViewById(R.id.assessment_gridview_card_back);

            asmtGoalsCompletedTextview = (TextView) view.findViewById(R.id.asmt_goals_completed_textview);
            asmtTotalTimeTakenTextview = (TextView) view.findViewById(R.id.asmt_total_time_textview);
            asmtAcuracyTextview = (TextView) view.findViewById(R.id.asmt_accuracy_textview);
            asmtTimePerQuestionTextview = (TextView) view.findViewById(R.id.asmt_avg_time_per_question_textview);




        }

        /**
         * position only picks the color. item is captured by the click handler, so each card
         * reports its own category.
         */
        public void bind(final AssessmentCategoryEntity item, int position,final OnItemClickListener listener) {
            subjectTitleTextView.setText(item.getSubjectName());
            goalsCountTextView.setText(item.getGoalsCount() + " Goal(s)");
            chapterCountTextView.setText(item.getChapterCount()+" Chapter(s)");
            completeCountTextView.setText(item.getCompletedCount()+" %");
            assessmentCountTextView.setText(item.getAssessmentCount()+" Test(s)");
            // Face and back share one color, so flipping does not change the card's tint.
            cardFaceView.setBackgroundColor(colors[position % colors.length]);
            cardBackView.setBackgroundColor(colors[position % colors.length]);
            // A recycled card always starts on its face.
            itemView.findViewById(R.id.assessment_gridview_card_root).clearAnimation();
            cardFaceView.setVisibility(View.VISIBLE);
            cardBackView.setVisibility(View.GONE);
            // Listeners are replaced on every bind, so a recycled holder never reports the
            // category it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });

            flipViewImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipCard(itemView);
                }
            });

            backFlipViewImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipCard(itemView);
                }
            });

        }
    }



    /**
     * Keeps the passed list itself, so later changes to that list appear after the next notify.
     */
    public void updateEntries(ArrayList<AssessmentCategoryEntity> orgAssessmentCategoryList) {
        this.orgAssessmentCategoryList = orgAssessmentCategoryList;
        notifyDataSetChanged();
    }


}
