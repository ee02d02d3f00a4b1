/*
 * Turns the BOOK_TOC JSON extra into a collapsible tree. Each top-level "toc" entry becomes a root
 * node, and nested "branch" arrays become its children through the recursive makeToc. Row ids come
 * from a running counter, and tocList maps each id to an "id#label" string. LEVEL_NUMBER tracks
 * the deepest level seen. The tree state manager, LEVEL_NUMBER and tocList are handed to
 * TocListAdapter after parsing, with every top-level node collapsed at first.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.adapters.TocListAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.ziaias.courses.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a book's table of contents as a collapsible tree.
 */
public class StoreBookTocDetailActivity extends AppCompatActivity {

    /**
     * Running node id counter; it starts at 1 and is incremented before each use, so the first
     * node gets id 2.
     */
    long rowId = 1;

    private TreeViewList treeView;
    /**
     * Static, so it is shared by every instance of this activity; onDestroy resets it to 1 so the
     * next table of contents starts fresh.
     */
    private static int LEVEL_NUMBER = 1;
    private static String bookId = "";
    private TocListAdapter tocAdapter;
    private TreeStateManager<Long> manager = null;
    private TreeBuilder<Long> treeBuilder = null;
    /**
     * Row id to "id#label" text, read by the adapter to label each row.
     */
    Map<Long,String> tocList=new HashMap<Long,String>();
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_toc_fragment);

        treeView =  findViewById(R.id.store_main_tree_view);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));

        // The manager holds the tree and its expand or collapse state; the builder adds nodes into
        // it.
        manager = new InMemoryTreeStateManager<Long>();
        treeBuilder = new TreeBuilder<Long>(manager);

        treeView.setDivider(null);
        // Parsing must come before the adapter is built, because the adapter receives LEVEL_NUMBER
        // as an int value at construction.
        parseTocResponse(getIntent().getStringExtra("BOOK_TOC"));
        try
        {
            tocAdapter = new TocListAdapter(this, manager,LEVEL_NUMBER,(HashMap)tocList);
            treeView.setAdapter(tocAdapter);
            treeView.setCollapsible(true);

        }catch(Exception e)
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    public void parseTocResponse(String tocDetailResponse)
    {
        try{

            JSONObject tocJson=new JSONObject(tocDetailResponse);
            JSONArray tocArray=tocJson.getJSONArray("toc");

            for(int i=0;i<tocArray.length();i++)
            {
                JSONObject unitNode=tocArray.getJSONObject(i);
                // Adds a node at level 0, that is, a root.
                treeBuilder.sequentiallyAddNextNode(++rowId, 0);
                // Saved because makeToc keeps advancing rowId for the descendants.
                long unitRowId = rowId;
                // A unit without "id" or "label" throws JSONException into the outer catch, which
                // stops processing all remaining units.
                tocList.put(rowId,unitNode.getString("id")+"#"+unitNode.getString("label"));
                if(!(unitNode.isNull("branch")))
                {
                    // Children are passed level 1, which makeToc raises to 2.
                    makeToc(unitNode,rowId,1);
                }
                // Collapsed only after its whole subtree has been added, so the tree starts with
                // only top-level units visible.
                manager.collapseChildren(unitRowId);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void makeToc(JSONObject tocObject,long parentId,int level)
    {
        // For example, a unit's children get level 2 and their children level 3; LEVEL_NUMBER
        // keeps the largest value seen.
        level++;
        if(level>LEVEL_NUMBER) LEVEL_NUMBER=level;
        try{
            // The branch is read as text and parsed again as an array.
            JSONArray tocArray=new JSONArray(tocObject.getString("branch"));
            for(int i=0; i<tocArray.length();i++)
            {
                JSONObject tocNode=tocArray.getJSONObject(i);
                String tocEntry;
                try{
                    tocEntry=tocNode.getString("id")+"#"+tocNode.getString("label");
                }catch(JSONException e)
                {
                    e.printStackTrace();
                    // A node without "id" or "label" is skipped before a row id is taken, so the
                    // ids stay consecutive.
                    continue;
                }
                rowId++;
                treeBuilder.addRelation(parentId,rowId);
                tocList.put(rowId,tocEntry);
                if(!(tocNode.isNull("branch")))
                {
                    // Recurses with this node as the parent, so the nesting depth of "branch"
                    // becomes the tree depth.
                    makeToc(tocNode,rowId,level);
                }
            }
        }catch(NumberFormatException e)
        {
            e.printStackTrace();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy()
    {
        manager = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        tocList = null;
        // Resets the shared static depth so the next instance does not inherit this book's
        // maximum.
        LEVEL_NUMBER = 1;
        super.onDestroy();
    }
}
