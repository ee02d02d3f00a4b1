package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.adapters.AssessmentLeftGridAdapter;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.utility.AssessmentDataManager;
import com.ziaias.courses.R;

import java.util.ArrayList;

/**
 * Side panel of the assessment player that shows every question as a numbered cell in a grid; the
 * hosting activity must be an AssessmentPlayerActivity2.
 */
public class AssessmentLeftFragment2 extends Fragment implements AssessmentLeftGridAdapter.ItemClickListener {

    /**
     * Shared static list that the grid adapter reads; it is rebuilt in onCreateView and cleared in
     * onDestroyView, so it holds entries only while this view exists.
     */
    public static ArrayList<ReviseQuestionsEntity> REVISE_QUESTIONS_LIST = new ArrayList<>();
    private AssessmentPlayerActivity2 mActivity;
    /**
     * Static so udateReviseQuestionAdapter can be called without an instance; it is null until
     * onActivityCreated has run.
     */
    private static AssessmentLeftGridAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mAnsweredTextViewLabel;
    private TextView mUnansweredTextViewLabel;
    private TextView mNotVisitedTextViewLabel;
    private Button mSubmitButton;
    private AssessmentDataManager mDataManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        mActivity = (AssessmentPlayerActivity2) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assessment_left_fragment2, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.left_fragment_recycler_view);
        mAnsweredTextViewLabel = (TextView) view.findViewById(R.id.answered_text);
        mUnansweredTextViewLabel = (TextView) view.findViewById(R.id.unanswered_text);
        mNotVisitedTextViewLabel = (TextView) view.findViewById(R.id.not_visited_text);
        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        mDataManager = AssessmentDataManager.getInstance();

        // Cleared first so that recreating the view does not append a second copy of every
        // question.
        REVISE_QUESTIONS_LIST.clear();

        for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
            QuestionEntity questionEntity = mDataManager.getQuestionByIndex(i);
            ReviseQuestionsEntity reviseQuestionsEntity = new ReviseQuestionsEntity();
            reviseQuestionsEntity.setQuestionId(questionEntity.getQuestionId());
            // Question numbers are 1-based for display, while positions stay 0-based, so index 0
            // becomes question 1.
            reviseQuestionsEntity.setQuestionNo(i + 1);
            if (mDataManager.isSolutionMode()) {
                // In solution mode the status is inferred from the colour already stored on the
                // question: green means answered, blue means not visited, and any other colour
                // means skipped.
                if (questionEntity.getReviseListColor() == getResources().getColor(R.color.green_button)) {
                    reviseQuestionsEntity.setQuestionStatus("answered");
                } else if (questionEntity.getReviseListColor() == getResources().getColor(R.color.galridex_blue)) {
                    reviseQuestionsEntity.setQuestionStatus("not_visited");
                } else {
                    reviseQuestionsEntity.setQuestionStatus("skipped");
                }
            } else {
                // Outside solution mode every question starts as not visited.
                reviseQuestionsEntity.setQuestionStatus("not_visited");
            }
            REVISE_QUESTIONS_LIST.add(reviseQuestionsEntity);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In solution mode there is nothing to submit, so the button is hidden and the three
        // labels are reused for the correct, incorrect and skipped counts.
        if (mDataManager.isSolutionMode()) {
            mSubmitButton.setVisibility(View.INVISIBLE);
            mAnsweredTextViewLabel.setText(mActivity.getString(R.string.correct));
            mUnansweredTextViewLabel.setText(mActivity.getString(R.string.incorrect));
            mNotVisitedTextViewLabel.setText(mActivity.getString(R.string.skipped));
        } else {
            mSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.toggleLeftPanel();
                    mActivity.showResultDialog();
                }
            });
        }
        // Five question cells per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        int colorWhite = getResources().getColor(R.color.white);
        int colorGray = getResources().getColor(R.color.text_color_normal);
        // The adapter gets the shared list itself rather than a copy, so changes made to
        // REVISE_QUESTIONS_LIST show up after updateEntries.
        mAdapter = new AssessmentLeftGridAdapter(REVISE_QUESTIONS_LIST, this, colorGray, colorWhite);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(int position) {
        mActivity.toggleLeftPanel();
        // The position is the 0-based grid index, which matches the question index used when the
        // list was built.
        mActivity.jumpToQuestion(position);
    }

    /**
     * Throws NullPointerException if called before any instance has reached onActivityCreated.
     */
    public static void udateReviseQuestionAdapter() {
        mAdapter.updateEntries(REVISE_QUESTIONS_LIST);
    }

    @Override
    public void onDestroyView() {
        REVISE_QUESTIONS_LIST.clear();
        super.onDestroyView();
    }

}
