/*
 * Feeds a ListView of assessment chapters, one row per chapter. Each row shows the chapter name,
 * its goal titles joined by commas, and a row number starting at 1. getView reuses recycled rows
 * through a holder stored in the view's tag, so the three view lookups happen only when a row is
 * first inflated.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class AssessmentChapterListAdapter extends BaseAdapter {
    private ArrayList<AssessmentChaptersEntity> mAssessmentChaptersList;
    private LayoutInflater mInflater;
    private Context context;

    public AssessmentChapterListAdapter(Context c, ArrayList<AssessmentChaptersEntity> assessmentChaptersList) {
        mInflater = LayoutInflater.from(c);
        context = c;
        this.mAssessmentChaptersList  = assessmentChaptersList;
    }

    public int getCount() {
        return mAssessmentChaptersList.size();
    }

    public AssessmentChaptersEntity getItem(int position) {
        return mAssessmentChaptersList.get(position);
    }

    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position rather than the
        // chapter after updateEntries.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no row is available for reuse; otherwise its holder comes back
        // from the tag set below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.assessment_chapters_listview_item,
                    null);
            holder.chaptertitleTextview = (TextView) convertView.findViewById(R.id.assessment_chapter_title);
            holder.goalsTitleTextview = (TextView) convertView.findViewById(R.id.assessment_goals_titles);
            holder.chapterCountTextview = (TextView) convertView.findViewById(R.id.chapter_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.chaptertitleTextview.setText(mAssessmentChaptersList.get(position).getChapterName());
        String titles = "";
        // Goals A and B build "A,B," and the last character is then cut, giving "A,B"; a chapter
        // with no goals yields an empty string.
        for (AssessmentGoalsEntity goal: mAssessmentChaptersList.get(position).getGoalList()) {
            titles+=goal.getGoalTitle()+",";
        }
        // drop the trailing comma
        String newString= titles.isEmpty() ? titles : titles.substring(0, titles.length()-1);
        holder.goalsTitleTextview.setText(newString);
        // Position 0 shows "1". Concatenating with an empty string turns the int into text, since
        // setText with a bare int would be read as a resource id.
        holder.chapterCountTextview.setText(position+1+"");
        return convertView;
    }

    static class ViewHolder {
        TextView chaptertitleTextview;
        TextView goalsTitleTextview;
        TextView chapterCountTextview;

    }

    public void updateEntries(ArrayList<AssessmentChaptersEntity> assessmentChaptersList) {
        // Replaces the list by reference and redraws every visible row.
        this.mAssessmentChaptersList = assessmentChaptersList;
        notifyDataSetChanged();
    }
}
