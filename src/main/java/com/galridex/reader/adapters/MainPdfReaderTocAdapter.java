/*
 * Builds table-of-contents rows for the main PDF reader, labelling each tree node from tocList and
 * turning row clicks into section jumps through TocClickListener. Clicking the section already
 * open only hides the panel. Any other section becomes the static currentSectionId and is reported
 * to the listener. Only nodes with children pass clicks on to the base tree adapter.
 */
package com.galridex.reader.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.customviews.treeviews.AbstractTreeViewAdapter;
import com.galridex.reader.customviews.treeviews.TreeNodeInfo;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.ziaias.courses.R;

import java.util.HashMap;
import java.util.Map;

public class MainPdfReaderTocAdapter  extends AbstractTreeViewAdapter<Long> {

    private TocClickListener tocListener;
    private Map<Long, String> tocList = null;
    /**
     * Static and separate from FixedFormatTocAdapter's field of the same name, so it keeps the
     * last section opened from this adapter across instances.
     */
    static public String currentSectionId = "";

    public MainPdfReaderTocAdapter(final MainPdfReaderActivity activity, TreeStateManager<Long> treeStateManager,int numberOfLevels,HashMap<Long, String> tocList) {
        super(activity, treeStateManager, numberOfLevels);
        this.tocList = tocList;
     }

    public void setTocClickListener(TocClickListener tocClickListener){
        tocListener = tocClickListener;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
        final RelativeLayout viewLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.toc_list_group, null);
        return  updateView(viewLayout,treeNodeInfo);
    }

    @Override
    public RelativeLayout updateView(final View view, final TreeNodeInfo<Long> treeNodeInfo) {
        final RelativeLayout viewLayout  = (RelativeLayout) view;
        final TextView label = (TextView) viewLayout.findViewById(R.id.headerTitle);
        final long id = treeNodeInfo.getId();
        // An entry such as "3-1#Chapter" shows "Chapter", and a click compares its section part
        // "3" with currentSectionId.
        label.setText(tocList.get(id).split("#")[1]);
        viewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String s_Id = tocList.get(id).split("#")[0];

                if(currentSectionId.equals(s_Id.split("-")[0])){
                    // Always "no", so the listener gets no sub-section from this adapter.
                    tocListener.hideTocPanel("no");

                }else {
                    currentSectionId = s_Id.split("-")[0];
                    // The field is updated first, so clicking the same entry again takes the hide
                    // branch.
                    tocListener.onTocItemClicked(currentSectionId);

                }

            }
        });
        return viewLayout;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        final Long longId = (Long) id;
        final TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
        // Leaf rows act only through the click listener set in updateView.
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        }

    }

    @Override
    public long getItemId(int position) {
        // Node ids rather than positions serve as item ids.
        return getTreeId(position);
    }



    public interface TocClickListener{
        public void onTocItemClicked(String sectionId);
        public void hideTocPanel(String sectionId);
    }

}
