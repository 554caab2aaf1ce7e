/*
 * Shows a paged list of writing entries from a SQLite "writelist" table, filtered by a main search
 * key that arrives in the starting intent. A side drawer offers narrower sub-type and word-count
 * filters. Each filter method closes the shared cursor, runs a new query into mcursor_WriteList,
 * clears mlst_LoadData and calls loadDataByCursor to load a first page of up to LOAD_MAX_NUM rows;
 * ScrollLister pulls further pages from the same cursor once the list is scrolled to its end.
 * map_SubSearchKey remembers the chosen sub-type so a later word-count choice is combined with it,
 * and mi_searchType decides whether sub-types are matched against the name column or the maintype
 * column. Tapping an entry opens ContentActivity with that entry's name and subtype.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WriteListActivity extends AppCompatActivity {


    /**
     * Shows "loaded/total": the size of mlst_LoadData over the current cursor's row count, e.g.
     * "20/57".
     */
    private TextView mtv_LstnumVsTotal;
    //左边过滤设置布局
    private LinearLayout mlay_filter_layout;
    /**
     * Drawer list of sub-type filters; row 0 always holds the main key itself with empty
     * add-types.
     */
    private ListView mlv_searchKey;
    /**
     * Drawer list of word-count ranges, one string per row from a resource array.
     */
    private ListView mlv_wordnumItems;
    private Button mbtn_Filter; //左边过滤按钮
    private ImageButton mbtn_Back;
    /**
     * Backing rows for ma_loadAdapter. The list is only cleared and appended to, never replaced,
     * because the adapter keeps this same list and notifyDataSetChanged refreshes from it.
     */
    private ArrayList<Map<String , String>> mlst_LoadData;
    private SimpleAdapter ma_loadAdapter = null;
    private ListView mlv_WriteList;
    /**
     * These keys are both typelist column names and map keys in the sub-type rows, so the rows
     * read back from the drawer carry the keys that procSearchItems and the filter methods look
     * up.
     */
    private static String SUBTYPE_KEY = "subtype";
    private static String ADDTYPE_KEY1 = "addtype1";
    private static String ADDTYPE_KEY2 = "addtype2";
    /**
     * Sub-type row chosen last, or null while the plain main filter is active; procWordnumItems
     * uses it to choose between a main and a sub word-count query.
     */
    private Map<String , String> map_SubSearchKey = null;
    /**
     * Cursor of the active query, shared by the filter methods, loadDataByCursor and ScrollLister.
     * Each new query closes the previous cursor first, and onDestroy closes the last one.
     */
    private Cursor mcursor_WriteList = null;
    private TextView tv_title_info;
    /**
     * Set from the intent in onCreate and wrapped as "%key%" in every maintype LIKE condition.
     */
    private String mstr_curMainSearchKey = "";
    /**
     * Page size: the most rows one loadDataByCursor call adds.
     */
    private final int LOAD_MAX_NUM = 20;
    /**
     * True while mcursor_WriteList sits on a row not yet copied into mlst_LoadData. It is set by
     * moveToFirst and moveToNext, and it stops loadDataByCursor once the cursor is exhausted.
     */
    private boolean mb_LoadResume = true;
    /**
     * Compared with R.integer.SEARCH_MAIN_TYPE and SEARCH_CLASS_TYPE to choose name-based or
     * maintype-based sub-type queries; with any other value the sub-type filters do nothing.
     */
    private int mi_searchType = 0 ;

    /**
     * The order of calls matters. init must bind the views before the title is set, and the key
     * must be read from the intent before initializeSearchKeyList queries with it. procMainFilter
     * runs last and loads the first page. The search type defaults to the
     * R.integer.SEARCH_MAIN_TYPE identifier itself, which is the same value the later comparisons
     * use.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writelist);
        init();
        Intent intent = getIntent();
        mstr_curMainSearchKey = intent.getStringExtra(getResources().getString(R.string.key_search));
        mi_searchType = intent.getIntExtra(getResources().getString(R.string.search_type) , R.integer.SEARCH_MAIN_TYPE);
        tv_title_info.setText(mstr_curMainSearchKey+"作文");
        initializeSearchKeyList();
        initializeWrodnumItems();
        procMainFilter();
    }

    /**
     * Fills the word-count drawer list. Each map holds one array entry under the key_search
     * string, and the click handler reads it back with the same key.
     */
    private void initializeWrodnumItems() {
        ArrayList<Map<String ,String>> arrData = new ArrayList<>();
        String[] data = getResources().getStringArray(R.array.wordnum_items);
        for( int i = 0 ; i < data.length ; i++)
        {
            Map<String , String> mpClassItem = new HashMap<>();
            mpClassItem.put(getResources().getString(R.string.key_search), data[i]);
            arrData.add(mpClassItem);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, arrData , R.layout.searchitems , new String[]{getResources().getString(R.string.key_search)} , new int[]{R.id.tv_searchittem});
        mlv_wordnumItems.setAdapter(adapter);
    }

    /**
     * Builds the sub-type drawer list from typelist rows whose maintype contains the main key. A
     * first row made of the main key with empty add-types is always prepended, so choosing
     * position 0 later matches mstr_curMainSearchKey and falls back to procMainFilter. If the
     * database is null the list gets no adapter; if the query throws, the method returns before
     * touching the list.
     */
    private void initializeSearchKeyList()
    {
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        if( db != null )
        {

            String strSQL =  "select * from typelist where maintype like ? ;";
            String strKey = "%" + mstr_curMainSearchKey + "%" ;
            Cursor cursor = null;
            try
            {
                cursor = db.rawQuery(strSQL , new String[]{strKey});
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                return;
            }
            // moveToFirst returns false for an empty result, and then only the prepended main-key
            // row is shown.
            boolean bHaveData = cursor.moveToFirst();
            int colSubtype = cursor.getColumnIndex(SUBTYPE_KEY);
            int colAddtype1 = cursor.getColumnIndex(ADDTYPE_KEY1);
            int colAddtype2 = cursor.getColumnIndex(ADDTYPE_KEY2);

            String strSubtype = mstr_curMainSearchKey ;
            String strAddtype1 = "" ;
            String strAddtype2 = "";
            ArrayList<Map<String,String>> subTypeList = new ArrayList<>();
            Map<String, String> mpData = new HashMap<>();
            mpData.put(SUBTYPE_KEY , strSubtype);
            mpData.put(ADDTYPE_KEY1 , strAddtype1);
            mpData.put(ADDTYPE_KEY2 , strAddtype2);
            subTypeList.add(mpData);
            while( bHaveData )
            {
                strSubtype = cursor.getString(colSubtype);
                strAddtype1 = cursor.getString(colAddtype1);
                strAddtype2 = cursor.getString(colAddtype2);
                // Null add-types become empty strings because the filter methods call length() on
                // them to choose their query.
                if( strAddtype1 == null )
                    strAddtype1 = "";
                if( strAddtype2 == null)
                    strAddtype2 = "";
                Map<String ,String> mpData1 = new HashMap<>();
                mpData1.put(SUBTYPE_KEY , strSubtype);
                mpData1.put(ADDTYPE_KEY1 , strAddtype1);
                mpData1.put(ADDTYPE_KEY2 , strAddtype2);
                subTypeList.add(mpData1);
                bHaveData = cursor.moveToNext();
            }
            //关闭游标的同时，subTypeList集合数据并没有被清空。
            cursor.close();
            // The sub-type and both add-types go into three separate text views of each drawer
            // row.
            SimpleAdapter adapter = new SimpleAdapter(this, subTypeList , R.layout.searchitems , new String[]{SUBTYPE_KEY,ADDTYPE_KEY1,ADDTYPE_KEY2} , new int[]{R.id.tv_searchittem , R.id.tv_addtype1 , R.id.tv_addtype2});
            mlv_searchKey.setAdapter(adapter);
        }

    }

    /**
     * Binds the views and installs every listener; it must run before any other method here
     * touches a view field.
     */
    private void init() {
        tv_title_info = (TextView)findViewById(R.id.tv_title_info);
        mtv_LstnumVsTotal = (TextView)findViewById(R.id.tv_lstnumVstotal);
        mlay_filter_layout = (LinearLayout)findViewById(R.id.filter_layout);
        mlv_searchKey = (ListView)findViewById(R.id.lv_searchkey);
        mlv_wordnumItems = (ListView)findViewById(R.id.lv_wordnum_items);
        mbtn_Filter = (Button)findViewById(R.id.btn_filter);
        mbtn_Filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout layout = (DrawerLayout)findViewById(R.id.draw_layout);
                layout.openDrawer(mlay_filter_layout);
            }
        });
        mbtn_Back = (ImageButton)findViewById(R.id.btn_back);
        // Gives the back button a pressed look: light gray while held down, transparent on
        // release.
        mbtn_Back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch ( event.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        mbtn_Back.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_Back.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the button still goes on to its
                // normal handling, including clicks.
                return false;
            }
        });
        mlst_LoadData = new ArrayList<>();
        mlv_WriteList = (ListView)findViewById(R.id.lv_writelist);
        // The from and to arrays pair by index: "name" fills tv_Name, "maintype" fills
        // tv_maintyppe, and so on. The keys match those written by loadDataByCursor.
        ma_loadAdapter  = new SimpleAdapter(this , mlst_LoadData
                , R.layout.datalist_view
                , new String[]{"name" , "maintype" , "subtype" , "wordnum"}
                , new int[]{R.id.tv_Name , R.id.tv_maintyppe , R.id.tv_subtype , R.id.tv_wordnum});
        mlv_WriteList.setAdapter(ma_loadAdapter);
        mlv_WriteList.setOnScrollListener(new ScrollLister());
        mlv_WriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns the row map itself, so these values are the ones stored by
                // loadDataByCursor.
                Map<String, String> mpItem = (Map<String, String>)mlv_WriteList.getItemAtPosition(position);
                String strTitle = mpItem.get("name");
                String strSubtype = mpItem.get("subtype");
                Intent intent = new Intent(WriteListActivity.this , ContentActivity.class);
                intent.putExtra(getResources().getString(R.string.write_name) , strTitle);
                intent.putExtra(getResources().getString(R.string.write_subtype) , strSubtype);
                startActivity(intent);
            }
        });
        mlv_searchKey.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the tapped sub-type. Choosing row 0, the main key, also clears any
                // word-count highlight.
                refreshSelectState(mlv_searchKey , position , false );
                if( position == 0 )
                {
                    refreshSelectState(mlv_wordnumItems , 0 , true);
                }
                Map<String, String> mpItem = (Map<String, String>)mlv_searchKey.getItemAtPosition(position);
                // Runs the matching query before the drawer is closed.
                procSearchItems(mpItem);
                DrawerLayout layout = (DrawerLayout)findViewById(R.id.draw_layout);
                layout.closeDrawer(mlay_filter_layout);
            }
        });

        mlv_wordnumItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the chosen range in the drawer.
                refreshSelectState(mlv_wordnumItems, position , false);
                Map<String, String> mpItem = (Map<String, String>) mlv_wordnumItems.getItemAtPosition(position);
                String strWordnum = mpItem.get(getResources().getString(R.string.key_search));
                // The range is combined with the current sub-type when one is set; see
                // procWordnumItems.
                procWordnumItems(strWordnum);
                DrawerLayout layout = (DrawerLayout) findViewById(R.id.draw_layout);
                layout.closeDrawer(mlay_filter_layout);
            }
        });


    }

    /**
     * Clears the background of every visible row, then, unless bOnlyClear is set, paints the row
     * at the given adapter position gray. getChildAt returns views only for rows on screen, so
     * indexes past them give null and are skipped.
     */
    private void refreshSelectState(ListView listview , int position  , boolean bOnlyClear) {
        if( listview != null )
        {
            int iCount = listview.getCount();
            for (int i = 0; i < iCount; i++) {
                View vi = listview.getChildAt(i);
                if( vi != null )
                    vi.setBackgroundColor(Color.TRANSPARENT);
            }
            if( !bOnlyClear )
            {
                if( position >= 0 && position < iCount )
                {
                    // Children are counted from the first visible row, not from row 0.
                    View v = listview.getChildAt(position - listview.getFirstVisiblePosition());
                    // Example: position 12 with first visible position 10 is child 2. A row that
                    // is scrolled off gives null and is not painted.
                    if( v != null )
                        v.setBackgroundColor(Color.LTGRAY);
                }
            }
        }

    }

    /**
     * Loads the next page when scrolling stops with the last loaded row on screen.
     */
    private class ScrollLister implements AbsListView.OnScrollListener
    {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if( scrollState == SCROLL_STATE_IDLE )
            {
                 int lastItemid = mlv_WriteList.getLastVisiblePosition();
                // Example: with 20 rows loaded, last visible position 19 gives 19+1 == 20, so rows
                // 21 to 40 are read from the cursor and the counter becomes "40/57". Once the
                // cursor is exhausted, loadDataByCursor adds nothing and the counter stays the
                // same.
                if((lastItemid+1) == mlv_WriteList.getCount())
                {
                    if( mcursor_WriteList != null )
                    {
                        loadDataByCursor();
                        ma_loadAdapter.notifyDataSetChanged();
                        int iCount = mcursor_WriteList.getCount();
                        String strShowText = mlst_LoadData.size() + "/" + iCount;
                        mtv_LstnumVsTotal.setText(strShowText);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

    }

    /**
     * Handles a word-count choice. Without a sub-type it filters by main key and range; with one,
     * it adds the range to the stored sub-type query.
     */
    private void procWordnumItems(String strWordnum) {

        if( map_SubSearchKey == null )
        {
            procMainWordnumFilter(strWordnum);
        }
        else
        {
            procSubWordnumFilter(strWordnum , map_SubSearchKey);
        }
    }

    /**
     * Splits strWordnum at its first "-". For "300-500" it queries rows whose maintype contains
     * the main key and whose wordnum satisfies 300 < wordnum <= 500. The string must contain "-":
     * otherwise indexOf returns -1 and substring(0, -1) throws.
     */
    private void procMainWordnumFilter(String strWordnum) {
        int pos = strWordnum.indexOf("-");
        String strMinNum = strWordnum.substring(0,pos);
        String strMaxNum = strWordnum.substring(pos+1);
        SQLiteDatabase msqLiteDatabase  = CacheInfoMgr.Instance().getDatabase();
        if( msqLiteDatabase != null )
        {
            if( mcursor_WriteList != null )
            {
                // The flag is cleared before the close so it never claims a pending row on a
                // closed cursor; moveToFirst sets it again below.
                mb_LoadResume = false;
                mcursor_WriteList.close();
                mcursor_WriteList = null;
            }
            // LIMIT caps the cursor at 2000 rows, so the total in the counter is at most 2000.
            String strSQL = "select * from writelist where maintype like ? and ( wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
            String strNewKey = "%" + mstr_curMainSearchKey + "%" ;
            try
            {
                mcursor_WriteList = msqLiteDatabase.rawQuery(strSQL , new String[]{strNewKey , strMinNum , strMaxNum});
                if( mcursor_WriteList != null )
                {
                    // If rawQuery throws, the catch below leaves mlst_LoadData and the counter
                    // unchanged.
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_WriteList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int iCount = mcursor_WriteList.getCount();
                    String strShowText = mlst_LoadData.size() + "/" + iCount;
                    mtv_LstnumVsTotal.setText(strShowText);
                }
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes on mi_searchType the same way procSearchItems does, so the word-count query matches
     * the same columns as the sub-type query that set map_SubSearchKey.
     */
    private void procSubWordnumFilter(String strWordnum, Map<String, String> mpSearchKey) {
        if( mi_searchType == R.integer.SEARCH_MAIN_TYPE )
            procSubWordMainFilter(strWordnum , mpSearchKey);
        else if( mi_searchType == R.integer.SEARCH_CLASS_TYPE)
            procSubWordClassFilter(strWordnum , mpSearchKey);

    }

    /**
     * Uses the same range parsing as procMainWordnumFilter, combined with the name-based sub-type
     * condition of procSubMainFilter.
     */
    private void procSubWordMainFilter(String strWordnum, Map<String, String> mpSearchKey) {
        int pos = strWordnum.indexOf("-");
        String strMinNum = strWordnum.substring(0,pos);
        String strMaxNum = strWordnum.substring(pos+1);
        String strSubType = mpSearchKey.get(SUBTYPE_KEY);
        String strAddType1 = mpSearchKey.get(ADDTYPE_KEY1);
        String strAddType2 = mpSearchKey.get(ADDTYPE_KEY2);
        SQLiteDatabase msqLiteDatabase  = CacheInfoMgr.Instance().getDatabase();
        if( msqLiteDatabase != null )
        {
            if( mcursor_WriteList != null )
            {
                mb_LoadResume = false;
                mcursor_WriteList.close();
                mcursor_WriteList = null;
            }
            String strSQL ;
            String[] searchKeys ;
            // Picks one of four queries by which add-types are non-empty. Each non-empty add-type
            // adds one OR'd "name like" alternative, and searchKeys must match the placeholders in
            // number and order. For add-types "A" and "" the second branch binds five values: main
            // key, sub-type, "A", min, max.
            if( strAddType1.length() > 0 && strAddType2.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( name like ? or name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
                searchKeys = new String[]{ "%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType1 + "%" , "%" + strAddType2 + "%" , strMinNum , strMaxNum };
            }
            else if( strAddType1.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType1 + "%" , strMinNum , strMaxNum };
            }
            else if( strAddType2.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( name like ? or name like ? ) and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType2 + "%" , strMinNum , strMaxNum };
            }
            else
            {
                strSQL = "select * from writelist where maintype like ? and name like ?  and ( wordnum > ? and wordnum <= ?) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" ,"%" + strSubType + "%" , strMinNum , strMaxNum};
            }
            try
            {
                mcursor_WriteList = msqLiteDatabase.rawQuery(strSQL , searchKeys);
                if( mcursor_WriteList != null )
                {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_WriteList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int iCount = mcursor_WriteList.getCount();
                    String strShowText = mlst_LoadData.size() + "/" + iCount;
                    mtv_LstnumVsTotal.setText(strShowText);
                }
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same as procSubWordMainFilter, but the sub-type and add-types are matched against maintype
     * instead of name.
     */
    private void procSubWordClassFilter(String strWordnum, Map<String, String> mpSearchKey) {
        int pos = strWordnum.indexOf("-");
        String strMinNum = strWordnum.substring(0,pos);
        String strMaxNum = strWordnum.substring(pos+1);
        String strSubType = mpSearchKey.get(SUBTYPE_KEY);
        String strAddType1 = mpSearchKey.get(ADDTYPE_KEY1);
        String strAddType2 = mpSearchKey.get(ADDTYPE_KEY2);
        SQLiteDatabase msqLiteDatabase  = CacheInfoMgr.Instance().getDatabase();
        if( msqLiteDatabase != null )
        {
            if( mcursor_WriteList != null )
            {
                mb_LoadResume = false;
                mcursor_WriteList.close();
                mcursor_WriteList = null;
            }
            String strSQL ;
            String[] searchKeys ;
            if( strAddType1.length() > 0 && strAddType2.length() > 0 )
            {
                // A row must match the main key and at least one of the three maintype patterns,
                // and its wordnum must fall inside the range.
                strSQL = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
                searchKeys = new String[]{ "%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType1 + "%" , "%" + strAddType2 + "%" , strMinNum , strMaxNum};
            }
            else if( strAddType1.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType1 + "%" , strMinNum , strMaxNum};
            }
            else if( strAddType2.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? ) and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType2 + "%" , strMinNum , strMaxNum};
            }
            else
            {
                strSQL = "select * from writelist where maintype like ? and maintype like ?  and (wordnum > ? and wordnum <= ? ) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" ,"%" + strSubType + "%" , strMinNum , strMaxNum};
            }
            try
            {
                mcursor_WriteList = msqLiteDatabase.rawQuery(strSQL , searchKeys);
                if( mcursor_WriteList != null )
                {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_WriteList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int iCount = mcursor_WriteList.getCount();
                    String strShowText = mlst_LoadData.size() + "/" + iCount;
                    mtv_LstnumVsTotal.setText(strShowText);
                }
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Drawer row 0, or any row whose subtype equals the main key, resets to the plain main query;
     * any other row runs the sub-type query chosen by mi_searchType. strSearchKey must be
     * non-null, because a null subtype from typelist would throw in equals.
     */
    private void procSearchItems(Map<String,String> mpSearchKey ) {
        if( mpSearchKey != null )
        {
            String strSearchKey = mpSearchKey.get(SUBTYPE_KEY);
            if( !strSearchKey.equals(mstr_curMainSearchKey) )
            {
                if( mi_searchType == R.integer.SEARCH_MAIN_TYPE )
                    procSubMainFilter(mpSearchKey);
                else if( mi_searchType == R.integer.SEARCH_CLASS_TYPE )
                    procSubClassFilter(mpSearchKey);
            }
            else
                procMainFilter();
        }
    }

    /**
     * Lists rows whose maintype contains the main key and also contains the sub-type or one of its
     * add-types. The row is stored in map_SubSearchKey first, so a later word-count choice reuses
     * it even if this query fails.
     */
    private void procSubClassFilter(Map<String, String> mpSearchKey) {
        map_SubSearchKey = mpSearchKey;
        String strSubType = mpSearchKey.get(SUBTYPE_KEY);
        String strAddType1 = mpSearchKey.get(ADDTYPE_KEY1);
        String strAddType2 = mpSearchKey.get(ADDTYPE_KEY2);
        SQLiteDatabase msqLiteDatabase  = CacheInfoMgr.Instance().getDatabase();
        if( msqLiteDatabase != null )
        {
            if( mcursor_WriteList != null )
            {
                mb_LoadResume = false;
                mcursor_WriteList.close();
                mcursor_WriteList = null;
            }
            String strSQL ;
            String[] searchKeys ;
            // The branches mirror procSubMainFilter but test maintype. With both add-types empty,
            // only the main key and the sub-type are bound.
            if( strAddType1.length() > 0 && strAddType2.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? or maintype like ? ) limit 2000 offset 0;";
                searchKeys = new String[]{ "%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType1 + "%" , "%" + strAddType2 + "%" };
            }
            else if( strAddType1.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? ) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType1 + "%"};
            }
            else if( strAddType2.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( maintype like ? or maintype like ? ) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType2 + "%"};
            }
            else
            {
                strSQL = "select * from writelist where maintype like ? and maintype like ?  limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" ,"%" + strSubType + "%"};
            }
            try
            {
                mcursor_WriteList = msqLiteDatabase.rawQuery(strSQL , searchKeys);
                if( mcursor_WriteList != null )
                {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_WriteList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int iCount = mcursor_WriteList.getCount();
                    String strShowText = mlst_LoadData.size() + "/" + iCount;
                    mtv_LstnumVsTotal.setText(strShowText);
                }
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Lists rows that have the main key in maintype and the sub-type or an add-type in name.
     */
    private void procSubMainFilter(Map<String, String> mpSearchKey) {
        String strSubType = mpSearchKey.get(SUBTYPE_KEY);
        String strAddType1 = mpSearchKey.get(ADDTYPE_KEY1);
        String strAddType2 = mpSearchKey.get(ADDTYPE_KEY2);
        // Remembered so that a later word-count choice goes to procSubWordnumFilter with this row.
        map_SubSearchKey = mpSearchKey;
        SQLiteDatabase msqLiteDatabase  = CacheInfoMgr.Instance().getDatabase();
        if( msqLiteDatabase != null )
        {
            if( mcursor_WriteList != null )
            {
                mb_LoadResume = false;
                mcursor_WriteList.close();
                mcursor_WriteList = null;
            }
            String strSQL ;
            String[] searchKeys ;
            if( strAddType1.length() > 0 && strAddType2.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( name like ? or name like ? or name like ? ) limit 2000 offset 0;";
                searchKeys = new String[]{ "%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType1 + "%" , "%" + strAddType2 + "%" };
            }
            else if( strAddType1.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( name like ? or name like ? ) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType1 + "%"};
            }
            else if( strAddType2.length() > 0 )
            {
                strSQL = "select * from writelist where maintype like ? and ( name like ? or name like ? ) limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" , "%" + strSubType + "%" , "%" + strAddType2 + "%"};
            }
            else
            {
                strSQL = "select * from writelist where maintype like ? and name like ?  limit 2000 offset 0;";
                searchKeys = new String[]{"%" + mstr_curMainSearchKey + "%" ,"%" + strSubType + "%"};
            }
            try
            {
                mcursor_WriteList = msqLiteDatabase.rawQuery(strSQL , searchKeys);
                if( mcursor_WriteList != null )
                {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_WriteList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int iCount = mcursor_WriteList.getCount();
                    String strShowText = mlst_LoadData.size() + "/" + iCount;
                    mtv_LstnumVsTotal.setText(strShowText);
                }
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }

        }
    }
    /**
     * Runs the unfiltered main query and clears map_SubSearchKey so that later word-count choices
     * use procMainWordnumFilter. It is called for the first page in onCreate and when drawer row 0
     * is chosen.
     */
    private void procMainFilter()
    {
        SQLiteDatabase msqLiteDatabase  = CacheInfoMgr.Instance().getDatabase();
        map_SubSearchKey = null;
        if( msqLiteDatabase != null  )
        {
            if( mcursor_WriteList != null )
            {
                mb_LoadResume = false;
                mcursor_WriteList.close();
                mcursor_WriteList = null;
            }
            String strSQL = "select * from writelist where maintype like ? limit 2000 offset 0;";
            String strNewKey = "%" + mstr_curMainSearchKey + "%" ;
            try
            {
                mcursor_WriteList = msqLiteDatabase.rawQuery(strSQL , new String[]{strNewKey});
                if( mcursor_WriteList != null )
                {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_WriteList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int iCount = mcursor_WriteList.getCount();
                    String strShowText = mlst_LoadData.size() + "/" + iCount;
                    mtv_LstnumVsTotal.setText(strShowText);
                }
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Searches name or maintype for the given key with no row limit, then loads the first page the
     * same way the other filters do.
     */
    private void beginSearchItems(String strSearchKey) {
        SQLiteDatabase msqLiteDatabase  = CacheInfoMgr.Instance().getDatabase();
        if( msqLiteDatabase != null  )
        {
            if( mcursor_WriteList != null )
            {
                mcursor_WriteList.close();
                mcursor_WriteList = null;
            }
            String strSQL = "select * from writelist where name like ? or maintype like ?;";
            String strNewKey = "%" + strSearchKey + "%" ;
            try
            {
                mcursor_WriteList = msqLiteDatabase.rawQuery(strSQL , new String[]{strNewKey,strNewKey});
                if( mcursor_WriteList != null )
                {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_WriteList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    int iCount = mcursor_WriteList.getCount();
                    String strShowText = mlst_LoadData.size() + "/" + iCount;
                    mtv_LstnumVsTotal.setText(strShowText);
                }
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }

        }
    }

    // Loads at most LOAD_MAX_NUM rows from the current cursor position into the list data.
    private void loadDataByCursor() {
        if( mcursor_WriteList != null )
        {
            int i = 0;
            // Each pass copies the current row and then advances, so on entry mb_LoadResume must
            // be true only when the cursor is on a valid row. Example: for 45 rows the first call
            // adds rows 1 to 20 and the next two add 21 to 40 and 41 to 45; the last call ends
            // with moveToNext returning false, and later calls add nothing.
            while (mb_LoadResume && i < LOAD_MAX_NUM) {
                Map<String, String> mpData = new HashMap<>();
                // Column indexes are looked up again for every row. The map keys must match the
                // from array in init for the adapter to show them.
                mpData.put("name", mcursor_WriteList.getString(mcursor_WriteList.getColumnIndex("name")));
                mpData.put("maintype", mcursor_WriteList.getString(mcursor_WriteList.getColumnIndex("maintype")));
                mpData.put("subtype", mcursor_WriteList.getString(mcursor_WriteList.getColumnIndex("subtype")));
                int iWordNum = mcursor_WriteList.getInt(mcursor_WriteList.getColumnIndex("wordnum"));
                // The word count is stored as display text with a fixed label prefix, e.g.
                // "字数：350", not as a number.
                mpData.put("wordnum", "字数：" + iWordNum);
                mlst_LoadData.add(mpData);
                i++;
                mb_LoadResume = mcursor_WriteList.moveToNext();
            }
        }
    }

    /**
     * Releases the active cursor and the loaded rows before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if( mcursor_WriteList != null )
            mcursor_WriteList.close();
        if( mlst_LoadData != null )
            mlst_LoadData.clear();
        super.onDestroy();
    }

    /**
     * Finishes the activity. Its public signature with a View argument fits a handler named by a
     * layout's onClick attribute.
     */
    public void onClick_Back(View view) {
        finish();
    }

}
