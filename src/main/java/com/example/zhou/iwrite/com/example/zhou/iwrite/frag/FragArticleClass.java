/*
 * Shows an article-category home page made of two grids of search keywords and a set of paired
 * buttons. Each button either opens an article list for a fixed keyword or switches the main
 * activity to another page. onViewCreated looks up and wires every widget in init_UI, then fills
 * the grids in init_Content. Grid taps and the school, material and "best" buttons all end in
 * procSearchItemSelected, which starts WriteListActivity with a keyword and a search type as
 * extras. The ask and ranking buttons instead call selectPageItem on the MainActivity held by the
 * CacheInfoMgr singleton.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.MainActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.WriteListActivity;

/**
 * The fragment itself is the single click listener for all thirteen buttons, so onClick tells them
 * apart by view id.
 */
public class FragArticleClass extends Fragment implements View.OnClickListener {

    private GridView gv_type_list;
    private GridView gv_class_list;

    /**
     * Buttons come in pairs named btn_/ibtn_ that share a case label in onClick, so both members
     * of a pair always do the same thing.
     */
    private Button mbtn_Best;
    private Button imbtn_Best;
    private Button mbtn_Search;

    private Button imbtn_PrimSchool;
    private Button imbtn_MidlSchool;
    private Button imbtn_Material;

    private Button mbtn_PrimSchool;
    private Button mbtn_MidlSchool;
    private Button mbtn_Material;

    private Button btn_wenku_ask;
    private Button ibtn_wenku_ask;
    private Button btn_wenku_bangdan;
    private Button ibtn_wenku_bangdan;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so nothing is attached here and the fragment
        // host adds the returned view.
        return inflater.inflate(R.layout.activity_main1,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init_UI must run before init_Content, because init_Content reads the grid fields that
        // init_UI assigns.
        init_UI(view);
        init_Content(view);
    }

    /**
     * 初始化UI
     */
    private void init_UI(View view){

        // Each id must exist in activity_main1; a missing one leaves its field null, and the
        // setOnClickListener calls below would throw.
        gv_type_list = (GridView)view.findViewById(R.id.gv_type_list);
        gv_class_list = (GridView)view.findViewById(R.id.gv_class_list);

        this.mbtn_Best = (Button)view.findViewById(R.id.btn_btest);
        this.imbtn_Best = (Button)view.findViewById(R.id.ibtn_btest);
        this.mbtn_Search = (Button)view.findViewById(R.id.btn_mainact_search);
        this.imbtn_PrimSchool = (Button)view.findViewById(R.id.ibtn_primschool);
        this.imbtn_MidlSchool = (Button)view.findViewById(R.id.ibtn_midlschool);
        this.imbtn_Material = (Button)view.findViewById(R.id.ibtn_material);
        this.mbtn_PrimSchool = (Button)view.findViewById(R.id.btn_primschool);
        this.mbtn_MidlSchool = (Button)view.findViewById(R.id.btn_midlschool);
        this.mbtn_Material = (Button)view.findViewById(R.id.btn_material);

        this.btn_wenku_ask = (Button)view.findViewById(R.id.btn_wenku_ask);
        this.ibtn_wenku_ask = (Button)view.findViewById(R.id.ibtn_wenku_ask);
        this.btn_wenku_bangdan = (Button)view.findViewById(R.id.btn_wenku_bangdan);
        this.ibtn_wenku_bangdan = (Button)view.findViewById(R.id.ibtn_wenku_bangdan);

        //设置控件点击事件
        this.mbtn_Best.setOnClickListener(this);
        // Registering the fragment on every button routes each press to onClick below.
        this.imbtn_Best.setOnClickListener(this);
        this.mbtn_Search.setOnClickListener(this);
        this.imbtn_PrimSchool.setOnClickListener(this);
        this.imbtn_MidlSchool.setOnClickListener(this);
        this.imbtn_Material.setOnClickListener(this);
        this.mbtn_PrimSchool.setOnClickListener(this);
        this.mbtn_MidlSchool.setOnClickListener(this);
        this.mbtn_Material.setOnClickListener(this);

        this.btn_wenku_ask.setOnClickListener(this);
        this.ibtn_wenku_ask.setOnClickListener(this);
        this.btn_wenku_bangdan.setOnClickListener(this);
        this.ibtn_wenku_bangdan.setOnClickListener(this);

        // Gray text while pressed, white again on release
        mbtn_PrimSchool.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mbtn_PrimSchool.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_PrimSchool.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the touch event unconsumed, so the button's normal click
                // handling still runs and onClick fires after the color change.
                return false;
            }
        });

        mbtn_MidlSchool.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mbtn_MidlSchool.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_MidlSchool.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        mbtn_Material.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mbtn_Material.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_Material.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        mbtn_Best.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mbtn_Best.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        mbtn_Best.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void init_Content(View view){
        // Column counts are set before the adapters are attached: 5 for the type grid and 3 for
        // the class grid.
        gv_type_list.setNumColumns(5);
        initTypeItems();
        gv_class_list.setNumColumns(3);
        initClassItems();
    }

    private void initTypeItems(){
        // The adapter's item set is chosen by the CacheInfoMgr.TYPE_MAIN category; the class grid
        // uses TYPE_CLASS for the same job.
        gv_type_list.setAdapter(new GridHomeAdapter(getActivity(), CacheInfoMgr.TYPE_MAIN));
        gv_type_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    // This relies on GridHomeAdapter storing a MyGridHolderViewer as each cell's
                    // tag. The keyword is the text shown in the cell, not something looked up by
                    // position.
                    GridHomeAdapter.MyGridHolderViewer holder = (GridHomeAdapter.MyGridHolderViewer) view.getTag();
                    String strSearchKey = holder.tv_searchittem.getText().toString();
                    // Type-grid taps search with SEARCH_MAIN_TYPE, while class-grid taps below use
                    // SEARCH_CLASS_TYPE.
                    procSearchItemSelected(strSearchKey,R.integer.SEARCH_MAIN_TYPE);
                }
            }
        });
    }
    private void initClassItems(){
        gv_class_list.setAdapter(new GridHomeAdapter(getActivity(), CacheInfoMgr.TYPE_CLASS));
        gv_class_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    GridHomeAdapter.MyGridHolderViewer holder = (GridHomeAdapter.MyGridHolderViewer) view.getTag();
                    String strSearchKey = holder.tv_searchittem.getText().toString();
                    procSearchItemSelected(strSearchKey, R.integer.SEARCH_CLASS_TYPE);
                }
            }
        });
    }

    private void procSearchItemSelected(String strKey,int searchType){

        // An empty keyword or a missing database makes the tap do nothing, with no message. The
        // key must be non-null, since isEmpty is called on it directly.
        if(!strKey.isEmpty() && CacheInfoMgr.Instance().getDatabase() != null) {
            Intent intent_exActivity = new Intent(getActivity(), WriteListActivity.class);
            // Extra names are read from string resources, so WriteListActivity must look them up
            // through the same resources to find the values.
            intent_exActivity.putExtra(getResources().getString(R.string.key_search), strKey);
            // The R.integer constant itself, a resource identifier, is what is stored here, so a
            // receiver must compare it against the same constant.
            intent_exActivity.putExtra(getResources().getString(R.string.search_type), searchType);
            getActivity().startActivity(intent_exActivity);
        }
    }

    @Override
    public void onClick(View v) {
        String strKeySearch;
        int iSearchType;
        // Ids are compared directly, so each button's id must match one of the case labels to have
        // any effect.
        switch (v.getId()){
            case R.id.btn_wenku_ask:
            case R.id.ibtn_wenku_ask:
                ((MainActivity)CacheInfoMgr.Instance().getMainActivity()).selectPageItem(MainActivity.PAGE_ITEM_ASK);
                break;

            case R.id.btn_mainact_search:
                // This is an implicit intent found only by its action string. Some activity must
                // declare a filter for that action, or startActivity throws
                // ActivityNotFoundException.
                Intent intent = new Intent("com.example.zhou.SEARCH");
                startActivity(intent);
                break;

            case R.id.ibtn_primschool:
            case R.id.btn_primschool:
                strKeySearch = getResources().getString(R.string.prim_search);
                // A primary-school tap searches its resource keyword with the class type, the same
                // type the class grid uses.
                iSearchType = R.integer.SEARCH_CLASS_TYPE;
                procSearchItemSelected(strKeySearch,iSearchType);
                break;

            case R.id.ibtn_midlschool:
            case R.id.btn_midlschool:
                strKeySearch = getResources().getString(R.string.midl_search);
                iSearchType = R.integer.SEARCH_CLASS_TYPE;
                procSearchItemSelected(strKeySearch,iSearchType);
                break;

            case R.id.ibtn_material:
            case R.id.btn_material:
                strKeySearch = getResources().getString(R.string.material_search);
                // Material is the one fixed button that searches with the main type instead of the
                // class type.
                iSearchType = R.integer.SEARCH_MAIN_TYPE;
                procSearchItemSelected(strKeySearch,iSearchType);
                break;

            case R.id.btn_btest:
            case R.id.ibtn_btest:
                // Unlike the other fixed buttons, this keyword is a literal in code rather than a
                // string resource, so it is not localized.
                strKeySearch ="满分";
                iSearchType = R.integer.SEARCH_CLASS_TYPE;
                procSearchItemSelected(strKeySearch,iSearchType);
                break;

            case R.id.btn_wenku_bangdan:
            case R.id.ibtn_wenku_bangdan:
                ((MainActivity)CacheInfoMgr.Instance().getMainActivity()).selectPageItem(MainActivity.PAGE_ITEM_TALK);
                break;

            // Any other id falls through and is ignored.
            default:
                break;
        }
    }
}
