/*
 * Builds the rows of a table-of-contents tree for fixed-layout, PDF or reflowable books, and sends
 * row clicks to a TocClickListener. updateView parses each node's entry, asks the listener whether
 * the section is open in a sample and shows a lock if not, then sets a click handler. That handler
 * either hides the panel or jumps to a new section, depending on the static currentSectionId.
 * setTocClickListener must be called before rows are bound, because binding and clicking both call
 * the listener.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.customviews.treeviews.AbstractTreeViewAdapter;
import com.galridex.reader.customviews.treeviews.TreeNodeInfo;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.ziaias.courses.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FixedFormatTocAdapter extends AbstractTreeViewAdapter<Long> {

    /**
     * Section of the last jump made from this adapter, compared with the first part of a clicked
     * entry's id. Because it is static, it persists across adapter instances.
     */
    static public String currentSectionId = "";
    private TocClickListener tocListener;
    /**
     * Maps tree node ids to entries; every id the tree manager binds must have an entry here.
     */
    private Map<Long, String> tocList = null;
    /**
     * "fixed" and "pdf" pick those readers' sample flags; any other value is handled as a reflow
     * book.
     */
    String bookType = "";
    private Drawable lockIcon;

    public FixedFormatTocAdapter(final Activity activity, Set<Long> selected, TreeStateManager<Long> treeStateManager, int numberOfLevels, HashMap<Long, String> tocList, String bookType) {
        super(activity, treeStateManager, numberOfLevels);
        this.bookType = bookType;
        this.tocList = tocList;
        lockIcon = activity.getResources().getDrawable(R.drawable.ic_lock_small);


    }

    public void setTocClickListener(TocClickListener tocClickListener) {
        tocListener = tocClickListener;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
        final RelativeLayout viewLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.toc_list_group, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public RelativeLayout updateView(final View view, final TreeNodeInfo<Long> treeNodeInfo) {
        final RelativeLayout viewLayout = (RelativeLayout) view;
        final TextView label = (TextView) viewLayout.findViewById(R.id.headerTitle);
        final long id = treeNodeInfo.getId();
        // Entries look like "sectionId-subSectionId#title"
        String nodeName = tocList.get(id).split("#")[1];
        // Example: "4-7#Intro" gives the label "Intro", s_Id "4-7" and sectionId_ "4"; the lock
        // check uses only the section part.
        String s_Id = tocList.get(id).split("#")[0];
        String sectionId_ = s_Id.split("-")[0];
        label.setText(nodeName);

        // In a sample, rejected sections get a lock with 5px padding and allowed ones clear both,
        // so a reused row does not keep an earlier node's lock.
        if (bookType.equals("fixed") && FixedFormatReaderActivity.isSample == true) {
            if (!tocListener.checkForSampleSectionId(sectionId_)) {
                label.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, null, null);
                label.setCompoundDrawablePadding(5);
            } else {
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                label.setCompoundDrawablePadding(0);
            }
        } else if (bookType.equals("pdf") && PdfReaderActivity.isSample == true) {
            if (!tocListener.checkForSampleSectionId(sectionId_)) {
                label.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, null, null);
                label.setCompoundDrawablePadding(5);
            } else {
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                label.setCompoundDrawablePadding(0);
            }
        } else if (ReflowReaderActivity.isSample == true) {
            if (!tocListener.checkForSampleSectionId(sectionId_)) {
                label.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, null, null);
                label.setCompoundDrawablePadding(5);
            } else {
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                label.setCompoundDrawablePadding(0);
            }
        }

        viewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // For "4-7" d_secId becomes "7"; for "4" there is no dash and it stays "no"; for
                // "4-7-2" everything after the first dash, "7-2", is kept.
                String s_Id = tocList.get(id).split("#")[0];
                String d_secId = "no";
                if (s_Id.split("-").length > 1) {
                    int pos = s_Id.indexOf('-');
                    d_secId = s_Id.substring(pos + 1);
                }

                // Reflow books track their section in the reader activity, so the static field is
                // refreshed from there before the comparison.
                if (!bookType.equals("fixed") && !bookType.equals("pdf")) {
                    currentSectionId = ReflowReaderActivity.currentSectionId;
                }

                // A click inside the section already open only closes the panel. Reflow books pass
                // the sub-section, while fixed and PDF books always pass "no".
                if (currentSectionId.equals(s_Id.split("-")[0])) {
                    if (!bookType.equals("fixed") && !bookType.equals("pdf")) {
                        tocListener.hideTocPanel(d_secId);
                    } else {
                        tocListener.hideTocPanel("no");
                    }

                } else {
                    // Recorded before notifying, so a second click on the same section takes the
                    // hide branch.
                    currentSectionId = s_Id.split("-")[0];
                    tocListener.onTocItemClicked(currentSectionId);
                }

            }
        });
        return viewLayout;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        // Only nodes with children reach the base class handling; leaf rows act through the click
        // listener set in updateView.
        final Long longId = (Long) id;
        final TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        }

    }

    @Override
    public long getItemId(int position) {
        return getTreeId(position);
    }


    /**
     * Implemented by the hosting reader. checkForSampleSectionId returning true leaves a section
     * unlocked.
     */
    public interface TocClickListener {
        void onTocItemClicked(String sectionId);

        void hideTocPanel(String sectionId);

        boolean checkForSampleSectionId(String sectionId);
    }

}
