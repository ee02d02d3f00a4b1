/*
 * Shows each assessment goal as a grid cell with its title, a circular progress view and a remark.
 * The completion percentage arrives as a string, and the string "nan" marks an unattempted goal,
 * shown in grey at 0%. Any other value is parsed and rounded to a whole score, which picks green,
 * yellow or red colours and the matching remark.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class AssessmentGoalsGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<AssessmentGoalsEntity> mGoalsList;
    private Context context;
    /**
     * Colours are ARGB ints. The bar colours are opaque, while the rim colours below use alpha
     * 0xaa, so rims are drawn partly transparent.
     */
    private final int mBarColorGreen = 0xff009688;
    private final int mBarColorRed = 0xfffa5c6c;
    private final int mBarColorYello = 0xffffcf75;
    private final int mBarColorDefault = 0xffd6d6d6;
    private final int mRimColorGreen = 0xaa83d0c9;
    private final int mRimColorRed = 0xaaff99a7;
    private final int mRimColorYello = 0xaaffea96;


    public AssessmentGoalsGridViewAdapter2(Context c, ArrayList<AssessmentGoalsEntity> goalsEntityList) {
        this.mGoalsList = goalsEntityList;
        context = c;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goals_gridview_collumn_item, parent, false);
        return new AssessmentGoalsGridViewAdapter2.GoalsHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AssessmentGoalsGridViewAdapter2.GoalsHolder) holder).bind(mGoalsList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mGoalsList.size();
    }

    public void updateEntries(ArrayList<AssessmentGoalsEntity> goalsEntityList) {
        this.mGoalsList = goalsEntityList;
        notifyDataSetChanged();
    }

    private class GoalsHolder extends RecyclerView.ViewHolder {
        CircleProgressView circularProgressBar;
        TextView goalsListTextView;
        TextView commentTextView;

        public GoalsHolder(View view) {
            super(view);
            this.circularProgressBar = view.findViewById(R.id.circleView);
            this.goalsListTextView = view.findViewById(R.id.asmt_goals_textview);
            this.commentTextView = view.findViewById(R.id.asmt_remark_textview);
        }

        public void bind(final AssessmentGoalsEntity entity, final int position) {
            goalsListTextView.setText(entity.getGoalTitle());
            // Only the exact lowercase string "nan" takes the grey branch; any other text that is
            // not a number makes parseDouble throw a NumberFormatException.
            if (!entity.getCompletePercentage().equals("nan")) {
                // Math.round rounds halves up: "65.5" gives 66 and lands in the green band, while
                // "34.4" gives 34 and lands in red.
                int score = (int)Math.round(Double.parseDouble(entity.getCompletePercentage()));
                circularProgressBar.setMaxValue(100f);
                // The value is set to zero first; the score is then applied through
                // setValueAnimated inside whichever band matches.
                circularProgressBar.setValue(0f);
                // Bands: 66 and up is green, 35 through 65 is yellow, below 35 is red. Each band
                // sets the bar, rim and unit colours before the value, the text and setupPaints.
                if (score >= 66) {
                    circularProgressBar.setBarColor(mBarColorGreen);
                    circularProgressBar.setRimColor(mRimColorGreen);
                    circularProgressBar.setUnitColor(mBarColorGreen);
                    circularProgressBar.setValueAnimated(score);
                    circularProgressBar.setText(score + "%");
                    circularProgressBar.setupPaints();

                    commentTextView.setTextColor(mBarColorGreen);
                    commentTextView.setText(context.getResources().getString(R.string.remark_outstanding));
                }
                else if (score >= 35) {
                    circularProgressBar.setBarColor(mBarColorYello);
                    circularProgressBar.setRimColor(mRimColorYello);
                    circularProgressBar.setUnitColor(mBarColorYello);
                    circularProgressBar.setValueAnimated(score);
                    circularProgressBar.setText(score + "%");
                    circularProgressBar.setupPaints();

                    commentTextView.setTextColor(mBarColorYello);
                    commentTextView.setText(context.getResources().getString(R.string.remark_good_performance));
                }
                else {
                    circularProgressBar.setBarColor(mBarColorRed);
                    circularProgressBar.setRimColor(mRimColorRed);
                    circularProgressBar.setUnitColor(mBarColorRed);
                    circularProgressBar.setValueAnimated(score);
                    circularProgressBar.setText(score + "%");
                    circularProgressBar.setupPaints();

                    commentTextView.setTextColor(mBarColorRed);
                    commentTextView.setText(context.getResources().getString(R.string.remark_bad_performance));
                }
            } else {
                // Bar and rim use the same grey here. The remark colour comes from a colour
                // resource rather than from the constants above.
                circularProgressBar.setMaxValue(100f);
                circularProgressBar.setBarColor(mBarColorDefault);
                circularProgressBar.setRimColor(mBarColorDefault);
                circularProgressBar.setText("0%");
                circularProgressBar.setValue(0f);
                commentTextView.setText(context.getResources().getString(R.string.remark_un_attempted));
                commentTextView.setTextColor(context.getResources().getColor(R.color.text_color_normal));
            }
        }
    }

}
