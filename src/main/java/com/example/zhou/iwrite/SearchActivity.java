/*
 * Runs a search screen over the local writelist table, with an optional web search shown in an
 * embedded WebView. A query from the box goes through procMainSearch. In local mode it runs a name
 * or main-type query whose cursor rows are copied into the result list 20 at a time as the user
 * scrolls. When that finds nothing, words from the query are matched against the taglist table to
 * build checkable tags, and tag combinations are tried until one returns rows. The query button
 * and the mode checkbox also send the key to a server on a worker thread; the count it returns
 * comes back through mh_msgHandler and drives the advice button or a dialog offering a web search.
 * The methods share one open cursor, the last main SQL with its arguments (reused by the
 * word-count filter), the previous keys used to spot repeated searches, and the search-mode flag.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SearchActivity extends AppCompatActivity {
    /**
     * Page size for scanning the taglist table in initFlitTagKeyList; a page that returns this
     * many rows makes the scan fetch another.
     */
    private static int MAX_RECORD_NUM=2000;
    /**
     * Intent extra keys used when opening SearchPushActivity and WebViewActivity.
     */
    private static final String TITLE="TITLE";
    private static final String LINK="LINK";
    private ListView mlv_Search_Wordnum;
    /**
     * Set by the banner listener when an ad arrives and cleared when none is available;
     * showbannerAd skips loadAD while it is true.
     */
    private boolean bloadAdOK = false;
    private CheckBox checkbox_Baidu;
    private CheckBox mcb_MHSeearch;

    private GridView mgv_TagList;
    private CheckBoxAdapter ma_tagAdapter;
    /**
     * Backing list of the tag grid; each map holds a tag string under CheckBoxAdapter.KEY_TAG and
     * its checked state as a Boolean under KEY_BOOL.
     */
    private ArrayList<HashMap<String,Object>> mlst_tagData;
    private Button btn_ServWrite;
    private ConstraintLayout mlay_TagAdvice;

    private LinearLayout search_type_layout;

    private Button btn_push_help;
    /**
     * True only when a local search found no direct match but did build tags; the server reply
     * handler then shows advice text instead of hiding the advice area.
     */
    private boolean mb_canShowTag;
    /**
     * Set when tag searching had to drop tags or fall back to name-only matching; the reply
     * handler then points the user to the web-search checkbox.
     */
    private boolean mb_tipNetSearch;

    private WebView wv_search_Result;
    private ViewGroup search_resultContainer;
    private ViewGroup search_typeContainer;
    private LinearLayout mlay_Search_Filter;
    private final static int SEARCH_TYPE_LOCAL = 0;
    private final static int SEARCH_TYPE_BAIDU = 1;
    /**
     * Either SEARCH_TYPE_LOCAL or SEARCH_TYPE_BAIDU; procMainSearch forces local whenever no web
     * view was created.
     */
    private int mi_searchType;

    private InterstitialAD search_iad;
    private BannerView search_bv;
    private ViewGroup search_bannerContainer;
    private ListView mlv_SearchResult;
    private Button mbtn_SearchNumFilter;
    private EditText et_search;
    private View focus;
    private ImageButton mbtn_Return;
    private ImageButton mbtn_QuerySearch;

    private ArrayList<Map<String, String>> mlst_LoadData;
    private SimpleAdapter ma_loadAdapter;
    private ArrayList<Map<String, String>> mlst_HistoryKeys;
    /**
     * The single open result cursor; every search closes it before replacing it, and the scroll
     * listener pulls further pages from it.
     */
    private Cursor mcursor_SearchList = null;
    /**
     * True while the cursor points at a row not yet copied into mlst_LoadData.
     */
    private boolean mb_LoadResume = false;
    /**
     * Rows copied per page, so a result capped at 1000 rows fills the list 20 rows at a time as
     * the user scrolls.
     */
    private int LOAD_MAX_NUM = 20;
    /**
     * Each search stores its SELECT here without the limit clause, and its bound values in
     * mstrArr_CurSearchKeys, so procWordnumItems can append a word-count condition; every writer
     * sets both together so they stay in step.
     */
    private String mstr_CurrentMainSQL = "";
    private String[] mstrArr_CurSearchKeys = null;
    /**
     * Only a default; onCreate replaces it with R.string.search_baidu_asp before init wires any
     * listener, and keys are appended to it without URL encoding.
     */
    private String mstr_BaiduLink = "https://www.baidu.com/s?wd=";
    private Handler mh_msgHandler;
    /**
     * Set to 1 when a local search starts and dropped to 0 only when nothing matched, no tags
     * exist and a web view is available; the reply handler shows its web-search dialog only at 0.
     */
    private int mi_LocalSearchCount;
    /**
     * Raw text of the last local and last web search; an identical next search in the same mode
     * shows a suggestion dialog instead of searching again.
     */
    private String mstr_PreLocalSearchKey = "";
    private String mstr_PreNetSearchKey = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Read before init so that the drawer and web search paths already see the configured
        // link.
        mstr_BaiduLink = this.getResources().getString(R.string.search_baidu_asp);
        init();
        initFilterWordNum();
        // Must be found before init_searchBanner, which adds the banner view into this container.
        search_bannerContainer = (ViewGroup) this.findViewById(R.id.banner_layout);
        bloadAdOK = false;
        init_searchBanner();
        showbannerAd();

        // Created on the main thread, so the messages that saveSearchKeytoServer posts from its
        // worker thread are handled on the UI thread, where views can be changed.
        mh_msgHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    // Reply to saveSearchKeytoServer: arg1 is the count the server returned, or 0
                    // on any failure.
                    case R.integer.SEARCH_WRITE_OK:
                    {
                        String strShowTip="没有你要搜的内容，是否全网搜索？";
                        int iCount = msg.arg1;
                        // A positive count turns the advice button into a link; its tag holds the
                        // key after trimSearchKey, which the button's click handler URL-encodes
                        // and opens in SearchPushActivity.
                        if(iCount>0){
                            StringBuilder sb = new StringBuilder();
                            sb.append("亲，为您推荐").append(iCount).append("篇：").append(et_search.getText().toString().trim()).append("--点击查看》");
                            strShowTip = sb.toString();
                            btn_ServWrite.setText(strShowTip);
                            btn_ServWrite.setTag(trimSearchKey(et_search.getText().toString().trim()));
                            btn_ServWrite.setTextColor(Color.BLUE);
                            mlay_TagAdvice.setVisibility(View.VISIBLE);
                        }else{
                            // No server count. A positive mi_LocalSearchCount means local rows or
                            // tags were found, or no web view exists, so the advice area is used
                            // instead of a dialog.
                            if(mi_LocalSearchCount>0) {
                                if(mb_canShowTag) {
                                    strShowTip = "亲，为您推荐如下作文，看一看吧！";
                                    if (mb_tipNetSearch) {
                                        strShowTip = "亲，也可以勾选 全网搜 进行搜索哟！";
                                        btn_ServWrite.setTextColor(Color.RED);
                                        // The tag is the web-search resource string, which the
                                        // button's click handler recognises and turns into a web
                                        // search.
                                        btn_ServWrite.setTag(getResources().getString(R.string.allnet_search_text));
                                    } else {
                                        btn_ServWrite.setTextColor(Color.DKGRAY);
                                        // An empty tag makes a click on the button do nothing.
                                        btn_ServWrite.setTag("");
                                    }
                                    btn_ServWrite.setText(strShowTip);
                                    mlay_TagAdvice.setVisibility(View.VISIBLE);
                                }else{
                                    // Without tags there is nothing to advise, so the area is
                                    // hidden and a click does nothing.
                                    btn_ServWrite.setTag("");
                                    mlay_TagAdvice.setVisibility(View.GONE);
                                }
                            }
                            else {
                                // Reached only when a local search found no rows and no tags while
                                // a web view exists, so the web search offered here can run.
                                new AlertDialog.Builder(SearchActivity.this).setTitle("温馨提示").setMessage("没有你要搜的内容，是否全网搜索？")
                                        .setPositiveButton("全网搜"
                                                , new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mi_searchType = SEARCH_TYPE_BAIDU;
                                                        // setChecked fires checkbox_Baidu's listener
                                                        // synchronously when the state changes, and that
                                                        // listener already runs a web search and records its
                                                        // key. Clearing both previous keys afterwards stops
                                                        // the next procMainSearch call from treating the
                                                        // same text as a repeat and showing the help dialog.
                                                        checkbox_Baidu.setChecked(true);
                                                        mstr_PreNetSearchKey = "";
                                                        mstr_PreLocalSearchKey = "";
                                                        procMainSearch(et_search.getText().toString());

                                                    }
                                                })
                                        .setNegativeButton("取消", null).show();
                            }
                        }
                    }
                    break;
                }
            }
        };
    }

    /**
     * Builds the banner with app and placement ids from resources and adds it to
     * search_bannerContainer, which must already be set. The listener keeps bloadAdOK in step with
     * whether an ad was received.
     */
    private void init_searchBanner() {

        // 生成BannerView，并设置监听器
        String strAppId =this.getResources().getString(R.string.app_ad_id);
        String strBannerAdId = this.getResources().getString(R.string.banner_ad_id);

        search_bv = new BannerView(this, ADSize.BANNER, strAppId, strBannerAdId);
        search_bv.setRefresh(30);
        search_bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onNoAD(AdError error) {
                bloadAdOK = false;
                Log.i(
                        "AD_DEMO",
                        String.format("Banner onNoAD，eCode = %d, eMsg = %s", error.getErrorCode(),
                                error.getErrorMsg()));
            }

            @Override
            public void onADReceiv() {
                bloadAdOK = true;
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });
        search_bannerContainer.addView(search_bv);
    }

    /**
     * Creates the banner if it is missing, then requests an ad only while none has been received.
     */
    private void showbannerAd(){
        if(search_bv == null){
            init_searchBanner();
        }
        if(!bloadAdOK) {
            search_bv.loadAD();
        }
    }

    /**
     * Creates the interstitial on first use and returns the same instance on later calls.
     */
    private InterstitialAD get_search_IAD() {
        if (search_iad == null) {
            String strAppId = this.getResources().getString(R.string.app_ad_id);
            String strInsertAdId = this.getResources().getString(R.string.insert_ad_id);
            search_iad = new InterstitialAD(this, strAppId, strInsertAdId);
        }
        return search_iad;
    }

    /**
     * Replaces the interstitial's listener on each call and then requests an ad. The ad is shown
     * from onADReceive, so nothing appears if onNoAD fires instead.
     */
    private void show_search_AD() {
        search_iad = get_search_IAD();
        search_iad.setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onNoAD(AdError error) {
                Log.i(
                        "AD_DEMO",
                        String.format("LoadInterstitialAd Fail, error code: %d, error msg: %s",
                                error.getErrorCode(), error.getErrorMsg()));
            }

            @Override
            public void onADReceive() {
                Log.i("AD_DEMO", "onADReceive");
                search_iad.show();
            }
        });
        search_iad.loadAD();
    }

    /**
     * Fills the word-count drawer from R.array.wordnum_items. Each entry is a one-key map under
     * R.string.key_search, which the drawer's click handler reads back.
     */
    private void initFilterWordNum() {
        ArrayList<Map<String, String>> arrData = new ArrayList<Map<String, String>>();
        Map<String, String> mpClassItem;
        String[] data = getResources().getStringArray(R.array.wordnum_items);
        for(int i=0;i<data.length;i++){
            mpClassItem=new HashMap<String,String>();
            mpClassItem.put(getResources().getString(R.string.key_search),data[i]);
            arrData.add(mpClassItem);
        }
        SimpleAdapter adapter = new SimpleAdapter(this,arrData,R.layout.searchitems,
                new String[]{getResources().getString(R.string.key_search)},
                new int[]{R.id.tv_searchittem});
        mlv_Search_Wordnum.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Giving focus to the placeholder view takes it away from the search box each time the
        // screen comes back.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();

    }
    /**
     * Finds the views and wires the listeners. The result list and tag grid adapters are bound to
     * mlst_LoadData and mlst_tagData, so later searches edit those lists in place and then call
     * notifyDataSetChanged.
     */
    private void init(){
        mstr_PreLocalSearchKey = "";
        mstr_PreNetSearchKey = "";
        mb_tipNetSearch = false;
        search_type_layout=(LinearLayout)this.findViewById(R.id.search_type_layout);
        et_search = (EditText) this.findViewById(R.id.et_search);
        focus=this.findViewById(R.id.focus);
        mbtn_Return= (ImageButton) this.findViewById(R.id.btn_return);
        mgv_TagList = (GridView) this.findViewById(R.id.gv_tagsList);
        mlay_TagAdvice = (ConstraintLayout)this.findViewById(R.id.lay_taglayout);
        mlv_SearchResult = (ListView) this.findViewById(R.id.lv_searchresult);
        mlay_Search_Filter = (LinearLayout) this.findViewById(R.id.search_filter_layout);

        mi_searchType = SEARCH_TYPE_LOCAL;
        search_resultContainer = (ViewGroup) this.findViewById(R.id.layout_search_container);
        search_typeContainer = (ViewGroup) this.findViewById(R.id.search_type_layout);

        checkbox_Baidu = (CheckBox) this.findViewById(R.id.checkbox_baidu);
        checkbox_Baidu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling the checkbox switches mode and at once reruns the current text in the
                // new mode.
                mi_searchType = isChecked?SEARCH_TYPE_BAIDU:SEARCH_TYPE_LOCAL;
                CharSequence charquery = et_search.getText();
                if (charquery != null) {
                    String query = charquery.toString();
                    if (query.trim().length() > 0) {
                        procMainSearch(query.trim());
                        // This path reports the trimmed text as typed, while the query button
                        // reports it after trimSearchKey.
                        saveSearchKeytoServer(query.trim());
                    }
                    hideSoftInput();
                }
            }
        });
        // The web view is built in code only after hookWebView has run. Otherwise the mode row is
        // hidden and wv_search_Result stays null, which every web path checks or avoids.
        if(CanWebViewHook()) {
            wv_search_Result = new WebView(this);
            search_resultContainer.addView(wv_search_Result);
            // addView assigned default layout params, so they exist here and are widened to fill
            // the container.
            ViewGroup.LayoutParams params = wv_search_Result.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_search_Result.setLayoutParams(params);
            initWebViewSettings();
            // Kept invisible until doBaiDuSearch shows it over the result list.
            wv_search_Result.setVisibility(View.INVISIBLE);
        }else {
            wv_search_Result = null;
            search_typeContainer.setVisibility(View.GONE);
        }
        mcb_MHSeearch = (CheckBox) this.findViewById(R.id.cb_mhsearch);
        mcb_MHSeearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Switching fuzzy mode reruns the tag search with the tags currently checked.
                procTagSearch(mlst_tagData);
            }
        });
        mlv_Search_Wordnum = (ListView) this.findViewById(R.id.lv_search_wordnum);
        mlv_Search_Wordnum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In web mode with text in the box, the range is appended to the query and loaded
                // in the web view. Otherwise it filters the local results through
                // procWordnumItems. Either way the drawer closes afterwards.
                Map<String, String> mpItem = (Map<String, String>) mlv_Search_Wordnum.getItemAtPosition(position);
                String strWordnum = mpItem.get(getResources().getString(R.string.key_search));
                if (mi_searchType == SEARCH_TYPE_BAIDU && wv_search_Result!=null) {
                    CharSequence charquery = et_search.getText();
                    if (charquery != null) {
                        String query = charquery.toString();
                        if (query.trim().length() > 0) {
                            String strSearchLink = mstr_BaiduLink + query + strWordnum + "字作文";
                            wv_search_Result.loadUrl(strSearchLink);
                        }
                    }
                }else {
                    procWordnumItems(strWordnum);
                }

                DrawerLayout layout = (DrawerLayout) findViewById(R.id.search_draw_layout);
                layout.closeDrawer(mlay_Search_Filter);
            }
        });
        mbtn_SearchNumFilter = (Button)this.findViewById(R.id.btn_numfilter);
        mbtn_SearchNumFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout layout = (DrawerLayout) findViewById(R.id.search_draw_layout);
                layout.openDrawer(mlay_Search_Filter);
            }
        });
        mbtn_Return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_ServWrite = (Button) this.findViewById(R.id.btn_ServWrite);
        btn_ServWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set by the reply handler decides the action: null or empty does nothing,
                // the web-search resource string starts a web search, and any other value is a key
                // opened on the server result page.
                String keyValue = (String)btn_ServWrite.getTag();
                if(keyValue!=null&&keyValue.length()>0){
                    if(keyValue.equals(getResources().getString(R.string.allnet_search_text))){
                        mi_searchType = SEARCH_TYPE_BAIDU;
                        checkbox_Baidu.setChecked(true);
                        // Cleared after setChecked for the same reason as in the reply handler:
                        // the checkbox listener has already recorded this key.
                        mstr_PreNetSearchKey = "";
                        mstr_PreLocalSearchKey = "";
                        procMainSearch(et_search.getText().toString());
                    }else {
                        String strLink = getResources().getString(R.string.get_showsearch_asp);
                        try {
                            // Only the key is URL-encoded and the resource link is used as is; if
                            // encoding fails, the trace is printed and nothing opens.
                            String strUTFCodeValue = URLEncoder.encode(keyValue, "UTF-8");
                            strLink += strUTFCodeValue;
                            Intent intent = new Intent(SearchActivity.this, SearchPushActivity.class);
                            intent.putExtra(LINK, strLink);
                            intent.putExtra(TITLE, getTitleInfo());
                            startActivity(intent);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        btn_push_help = (Button)this.findViewById(R.id.btn_push_help);
        btn_push_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the main screen, if CacheInfoMgr still holds it, to switch to its ask page;
                // this screen closes either way.
                MainActivity mainActivity=(MainActivity)CacheInfoMgr.Instance().getMainActivity();
                if(mainActivity!=null){
                    mainActivity.selectPageItem(MainActivity.PAGE_ITEM_ASK);
                }
                finish();
            }
        });

        mbtn_QuerySearch =(ImageButton)this.findViewById(R.id.btn_query_search);
        mbtn_QuerySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence charquery = et_search.getText();
                if(charquery!=null) {
                    String query = charquery.toString();
                    Log.i("app-btn_QuerySearch-",query);
                    // Blank input starts no search, but the keyboard is still hidden.
                    if(query.trim().length()>0) {
                        procMainSearch(query.trim());
                        // The key is reported after the search has run, so the local-search flags
                        // that the reply handler reads are already set when the reply arrives.
                        saveSearchKeytoServer(trimSearchKey(query.trim()));
                    }
                    hideSoftInput();
                }
            }
        });

        mlst_LoadData=new ArrayList<Map<String,String>>();
        ma_loadAdapter=new SimpleAdapter(this,mlst_LoadData,R.layout.datalist_view,
                new String[]{"name","maintype","subtype","wordnum"},
                new int[]{R.id.tv_Name,R.id.tv_maintyppe,R.id.tv_subtype,R.id.tv_wordnum});
        mlv_SearchResult.setAdapter(ma_loadAdapter);


        mlst_tagData=new ArrayList<HashMap<String,Object>>();
        ma_tagAdapter=new CheckBoxAdapter(this,mlst_tagData);
        mgv_TagList.setAdapter(ma_tagAdapter);
        mgv_TagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's ViewCache gives the row's current checkbox state. The data flag is
                // set to the opposite, the grid is redrawn and the search reruns with the new
                // selection.
                CheckBoxAdapter.ViewCache viewtag = (CheckBoxAdapter.ViewCache) view.getTag();
                boolean bChecked = viewtag.cb.isChecked();


                HashMap<String,Object> mpData = mlst_tagData.get(position);
                mpData.put(CheckBoxAdapter.KEY_BOOL,!bChecked);
                ma_tagAdapter.notifyDataSetChanged();
                procTagSearch(mlst_tagData);
            }
        });
        // Loads further cursor pages as the user reaches the bottom of the list.
        mlv_SearchResult.setOnScrollListener(new ResultScrollLister());
        mlv_SearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row map carries name and subtype, which ContentActivity receives under
                // extras named by resource strings.
                Map<String,String> mpItem = (Map<String,String>)mlv_SearchResult.getItemAtPosition(position);
                String strTitle = mpItem.get("name");
                String strSubtype=mpItem.get("subtype");
                Intent intent=new Intent(SearchActivity.this,ContentActivity.class);
                intent.putExtra(getResources().getString(R.string.write_name), strTitle);
                intent.putExtra(getResources().getString(R.string.write_subtype), strSubtype);
                startActivity(intent);
            }
        });


    }

    private void hideSoftInput() {
        // Nothing happens if the input service is missing or the box was not found.
        InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null&&et_search!=null){
            imm.hideSoftInputFromWindow(et_search.getWindowToken(),0);
        }
    }

    /**
     * hookWebView catches every Throwable itself, so nothing from it reaches this catch, and the
     * result is true whenever hookWebView returns.
     */
    private boolean CanWebViewHook(){
        boolean canHookOK = false;
        try {
            hookWebView();
            canHookOK = true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return canHookOK;
    }

    /**
     * Applies a word-count range from a drawer item of the form min-max; for example "300-500"
     * gives pos 3, min "300" and max "500", and an item without "-" makes substring throw. With a
     * stored search and text in the box, the range is ANDed onto that search; otherwise it queries
     * all of writelist. Both bounds are exclusive.
     */
    private void procWordnumItems(String strWordnum) {
        int pos = strWordnum.indexOf("-");
        String strMinNum = strWordnum.substring(0, pos);
        String strMaxNum = strWordnum.substring(pos + 1);
        String strSQL;
        String[] args;
        if(mstr_CurrentMainSQL!=null&&mstr_CurrentMainSQL.length()>0
        &&et_search.getText().toString().length()>0){
            // The stored SQL ends before any limit clause, so the range and a new limit can be
            // appended directly.
            String strAppendSQL=" and ( wordnum > ? and wordnum < ? ) limit 1000 offset 0;";
            strSQL=mstr_CurrentMainSQL+strAppendSQL;
            // Stored arguments come first and the bounds last, matching the placeholder order;
            // stored keys ["%A%","%G%"] give ["%A%","%G%",min,max].
            args = new String[mstrArr_CurSearchKeys.length+2];
            int i=0;
            for(i=0;i<mstrArr_CurSearchKeys.length;i++){
                args[i]=mstrArr_CurSearchKeys[i];
            }
            args[i]=strMinNum;
            args[i+1]=strMaxNum;
        }else {
             strSQL = "select * from writelist where wordnum > ? and wordnum < ? limit 1000 offset 0;";
            args = new String[]{strMinNum, strMaxNum};
        }
        SQLiteDatabase msqLiteDatabase = CacheInfoMgr.Instance().getDatabase();
        if (msqLiteDatabase != null) {
            // The previous cursor is closed before the new query so only one stays open.
            if (mcursor_SearchList != null) {
                mcursor_SearchList.close();
                mcursor_SearchList = null;
            }
            try {

                mcursor_SearchList = msqLiteDatabase.rawQuery(strSQL, args);
                if (mcursor_SearchList != null) {
                    mlst_LoadData.clear();
                    // moveToFirst is false for an empty result, so loadDataByCursor adds nothing
                    // and the list ends up empty.
                    mb_LoadResume = mcursor_SearchList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every word in R.array.trim_title_word wherever it occurs, trimming after each
     * removal, then normalises a word-count phrase with trimWordNumKey. Null or empty input is
     * returned unchanged.
     */
    private String trimSearchKey(String strTempKey) {
        String strKeyResult = strTempKey;
        if(strTempKey!=null && strTempKey.length()>0){
            String[] arrTrimWord = getResources().getStringArray(R.array.trim_title_word);
            if(arrTrimWord!=null&&arrTrimWord.length>0){
                for(int i=0;i<arrTrimWord.length;i++){
                    strKeyResult = strKeyResult.replace(arrTrimWord[i],"").trim();
                }
            }
            strKeyResult = trimWordNumKey(strKeyResult);
        }
        return strKeyResult;
    }

    /**
     * Drops "左右" when the last "字左右" is preceded by two characters that CacheInfoMgr.isNumeric
     * accepts. For "写500字左右", iPos is 4 and the pair checked is "00"; on acceptance the result is
     * "写500字". The replace removes every "左右" in the key, not only the one found, and fewer than
     * two characters before the match leave the key unchanged.
     */
    private String trimWordNumKey(String strKeyVal) {
        String strKeyResult=strKeyVal;
        if(strKeyVal!=null&&strKeyVal.length()>0){
            int iPos = strKeyVal.lastIndexOf("字左右");
            if(iPos>=2){
                String strTmpKey = strKeyVal.substring(iPos-2,iPos);
                boolean bIsContainNumber = CacheInfoMgr.isNumeric(strTmpKey);
                if(bIsContainNumber){
                    strKeyResult=strKeyVal.replace("左右","").trim();
                }
            }
        }
        return strKeyResult;
    }

    /**
     * Reports whether the last "字" follows two characters that CacheInfoMgr.isNumeric accepts; for
     * "800字", iPos is 3 and "00" is checked. With fewer than two characters before it, the answer
     * is false.
     */
    private boolean isContainWordNumKey(String strKeyVal) {
        boolean bisContain=false;
        if(strKeyVal!=null&&strKeyVal.length()>0){
            int iPos = strKeyVal.lastIndexOf("字");
            if(iPos>=2){
                String strTmpKey = strKeyVal.substring(iPos-2,iPos);
                boolean bIsContainNumber = CacheInfoMgr.isNumeric(strTmpKey);
                if(bIsContainNumber){
                    bisContain=true;
                }
            }
        }
        return bisContain;
    }
    /**
     * Collects the checked tags in grid order and picks a query. Fuzzy mode runs procTagMHSearch.
     * Otherwise, a selection made only of main-type keys (including an empty selection) runs
     * procMaintypeJQSearch, and a mixed selection runs the combined name-and-type query. When that
     * finds nothing, mb_tipNetSearch is flagged and a name-only query runs. The non-fuzzy branches
     * return that query's row count.
     */
    private int procTagSearch(ArrayList<HashMap<String,Object>> arrlsttagData) {
        int iCount = arrlsttagData.size();
        ArrayList<String> arrSelectedTags = new ArrayList<String>();
        for (int i = 0; i < iCount; i++) {
            HashMap<String, Object> mpData = arrlsttagData.get(i);
            // Every KEY_BOOL entry must hold a Boolean, because the cast unboxes it.
            boolean isSelected = (boolean) mpData.get(CheckBoxAdapter.KEY_BOOL);
            if (isSelected) {
                String strTag = (String) mpData.get(CheckBoxAdapter.KEY_TAG);
                arrSelectedTags.add(strTag);
            }
        }

        if(mcb_MHSeearch.isChecked()){
            procTagMHSearch(arrSelectedTags, true);
        }else{
            boolean bIsAllMaintypeTag = true;
            for(int itag=0;itag<arrSelectedTags.size()&&bIsAllMaintypeTag;itag++){
                String strTempTag=arrSelectedTags.get(itag);
                if(!isMainTypeKey(strTempTag.trim())){
                    bIsAllMaintypeTag=false;
                }
            }
            if(bIsAllMaintypeTag){
                iCount = procMaintypeJQSearch(arrSelectedTags);
            }else {
                iCount = procTagTypeJQSearch(arrSelectedTags);
                if(iCount <= 0){
                    mb_tipNetSearch = true;
                    iCount = procTagJQSearch(arrSelectedTags);
                }
            }
        }
        return iCount;
    }

    /**
     * ANDs one maintype LIKE per tag, so a row must contain every tag in maintype; two tags give
     * two conditions with "%G1%" and "%G2%". The list is cleared first, so an empty selection
     * leaves it empty, returns 0 and keeps the previously stored SQL.
     */
    private int procMaintypeJQSearch(ArrayList<String> arrSelectedTags) {
        int iCount=0;
        if(arrSelectedTags!=null){
            int len = arrSelectedTags.size();
            mlst_LoadData.clear();
            if(len>0){
                String[] tags = new String[len];
                StringBuilder sb = new StringBuilder("select * from writelist where maintype like ? ");
                tags[0] = "%" + arrSelectedTags.get(0) + "%";
                for (int i = 1; i < len; i++) {
                    sb.append(" and maintype like ? ");
                    tags[i] = "%" + arrSelectedTags.get(i) + "%";
                }
                String strSQL=sb.toString()+" limit 1000 offset 0;";
                mstr_CurrentMainSQL = sb.toString();
                mstrArr_CurSearchKeys = tags;

                SQLiteDatabase msqLiteDatabase = CacheInfoMgr.Instance().getDatabase();
                if (msqLiteDatabase != null) {
                    if (mcursor_SearchList != null) {
                        mcursor_SearchList.close();
                        mcursor_SearchList = null;
                    }
                    try {
                        mcursor_SearchList = msqLiteDatabase.rawQuery(strSQL, tags);
                        if (mcursor_SearchList != null) {
                            mlst_LoadData.clear();
                            mb_LoadResume = mcursor_SearchList.moveToFirst();
                            loadDataByCursor();
                            ma_loadAdapter.notifyDataSetChanged();
                            iCount = mcursor_SearchList.getCount();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return iCount;
    }

    /**
     * Name-only query: main-type tags are set aside and every remaining tag must appear in name.
     * If only main-type tags were selected, nothing is queried, the list stays cleared and 0 is
     * returned.
     */
    private int procTagJQSearch(ArrayList<String> arrtempSelectedTags) {
        int iCount = 0;
        if(arrtempSelectedTags!=null){
            int templen = arrtempSelectedTags.size();
            ArrayList<String> arrSelectedTags = new ArrayList<String>();
            ArrayList<String> arrMaintypeList = new ArrayList<String>();
            for(int itag=0;itag<templen;itag++){
                String tempTag = arrtempSelectedTags.get(itag);
                if(isMainTypeKey(tempTag)){
                    arrMaintypeList.add(tempTag);
                }else {
                    arrSelectedTags.add(tempTag);
                }
            }
            int lentags = arrSelectedTags.size();
            int lentypes = arrMaintypeList.size();
            mlst_LoadData.clear();
            if (lentags > 0) {
                String[] tags = new String[lentags];
                StringBuilder sb = new StringBuilder("select * from writelist where name like ? ");
                tags[0] = "%" + arrSelectedTags.get(0) + "%";
                for (int i = 1; i < lentags; i++) {
                    sb.append(" and name like ? ");
                    tags[i] = "%" + arrSelectedTags.get(i) + "%";
                }

                String strSQL=sb.toString()+" limit 1000 offset 0;";
                mstr_CurrentMainSQL = sb.toString();
                mstrArr_CurSearchKeys = tags;

                SQLiteDatabase msqLiteDatabase = CacheInfoMgr.Instance().getDatabase();
                if (msqLiteDatabase != null) {
                    if (mcursor_SearchList != null) {
                        mcursor_SearchList.close();
                        mcursor_SearchList = null;
                    }
                    try {
                        mcursor_SearchList = msqLiteDatabase.rawQuery(strSQL, tags);
                        if (mcursor_SearchList != null) {
                            mlst_LoadData.clear();
                            mb_LoadResume = mcursor_SearchList.moveToFirst();
                            loadDataByCursor();
                            ma_loadAdapter.notifyDataSetChanged();
                            iCount = mcursor_SearchList.getCount();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return iCount;
    }

    /**
     * Builds one WHERE clause that requires every non-type tag in name and every main-type tag in
     * maintype, with arguments in the same order. For tags [A, G] where only G is a main-type key,
     * the SQL is "where name like ? and maintype like ?" with "%A%" and "%G%". A null or empty
     * selection returns 0 without touching the list.
     */
    private int procTagTypeJQSearch(ArrayList<String> arrtempSelectedTags) {
        int iCount = 0;
        if(arrtempSelectedTags!=null&&arrtempSelectedTags.size()>0){
            int templen = arrtempSelectedTags.size();
            ArrayList<String> arrSelectedTags = new ArrayList<String>();
            ArrayList<String> arrMaintypeList = new ArrayList<String>();
            for(int itag=0;itag<templen;itag++){
                String tempTag = arrtempSelectedTags.get(itag);
                if(isMainTypeKey(tempTag)){
                    arrMaintypeList.add(tempTag);
                }else {
                    arrSelectedTags.add(tempTag);
                }
            }
            int lentags = arrSelectedTags.size();
            int lentypes = arrMaintypeList.size();
            mlst_LoadData.clear();

            StringBuilder sb = new StringBuilder("select * from writelist where ");
            // Sized to all tags, which equals lentags plus lentypes, so the two loops below fill
            // it exactly.
            String[] tags = new String[templen];
            if(lentags>0){
                sb.append(" name like ? ");
                tags[0] = "%" + arrSelectedTags.get(0) + "%";
                for(int i=1;i<lentags;i++){
                    sb.append(" and name like ? ");
                    tags[i] = "%" + arrSelectedTags.get(i) + "%";
                }
            }
            if(lentypes>0) {
                if(lentags<=0) {
                    sb.append(" maintype like ? ");
                }else {
                    sb.append(" and maintype like ? ");
                }
                // Type arguments start right after the lentags name arguments, so indices follow
                // the order of the placeholders.
                tags[lentags] = "%" + arrMaintypeList.get(0) + "%";
                for (int j = 1; j < lentypes; j++) {
                    sb.append(" and maintype like ? ");
                    tags[lentags+j] = "%" + arrMaintypeList.get(j) + "%";
                }
            }
            if(lentags>0||lentypes>0) {
                String strSQL = sb.toString() + " limit 1000 offset 0;";
                mstr_CurrentMainSQL = sb.toString();
                mstrArr_CurSearchKeys = tags;

                SQLiteDatabase msqLiteDatabase = CacheInfoMgr.Instance().getDatabase();
                if (msqLiteDatabase != null) {
                    if (mcursor_SearchList != null) {
                        mcursor_SearchList.close();
                        mcursor_SearchList = null;
                    }
                    try {
                        mcursor_SearchList = msqLiteDatabase.rawQuery(strSQL, tags);
                        if (mcursor_SearchList != null) {
                            mlst_LoadData.clear();
                            mb_LoadResume = mcursor_SearchList.moveToFirst();
                            loadDataByCursor();
                            ma_loadAdapter.notifyDataSetChanged();
                            iCount = mcursor_SearchList.getCount();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return iCount;
    }

    /**
     * Runs only when at least one selected tag is a main-type key; otherwise the list and the
     * stored SQL are left untouched and 0 is returned. Each tag is tried against both name and
     * maintype, so the argument array has 2*len entries: the first len for the name conditions and
     * the rest for the maintype ones.
     */
    private int procTagMHSearch(ArrayList<String> arrSelectedTags, boolean bisForceMH) {
        int iCount = 0;
        if(arrSelectedTags!=null){
            int len = arrSelectedTags.size();
            boolean bisHaveMaintype=false;
            for(int itag=0;itag<len&&!bisHaveMaintype;itag++){
                String strTag = arrSelectedTags.get(itag);
                bisHaveMaintype = isMainTypeKey(strTag);
            }
            if(bisHaveMaintype) {
                mlst_LoadData.clear();
                String strAndOr = " and ";
                if(bisForceMH){
                    // With bisForceMH a row qualifies on any name match or any maintype match;
                    // without it, the row needs one of each.
                    strAndOr = " or ";
                }
                if (len > 0) {
                    String[] tags = new String[len * 2];
                    StringBuilder sb = new StringBuilder("select * from writelist where (( name like ? ");
                    StringBuilder sbMH = new StringBuilder(strAndOr+" ( maintype like ? ");
                    tags[0] = "%" + arrSelectedTags.get(0) + "%";
                    tags[len] = "%" + arrSelectedTags.get(0) + "%";
                    for (int i = 1; i < len; i++) {
                        sb.append(" or name like ? ");
                        tags[i] = "%" + arrSelectedTags.get(i) + "%";
                    }
                    // j starts at len + 1 because tags[len] already holds the first tag. For tags
                    // [G, A] the SQL is "(( name like ? or name like ? ) or ( maintype like ? or
                    // maintype like ? ))" with "%G%", "%A%", "%G%", "%A%".
                    for (int j = len + 1; j < len * 2; j++) {
                        sbMH.append(" or maintype like ? ");
                        tags[j] = "%" + arrSelectedTags.get(j - len) + "%";
                    }
                    sbMH.append(" ))");
                    sb.append(" ) ").append(sbMH);
                    String strSQL=sb.toString()+" limit 1000 offset 0;";
                    mstr_CurrentMainSQL = sb.toString();
                    mstrArr_CurSearchKeys = tags;
                    SQLiteDatabase msqLiteDatabase = CacheInfoMgr.Instance().getDatabase();
                    if (msqLiteDatabase != null) {
                        if (mcursor_SearchList != null) {
                            mcursor_SearchList.close();
                            mcursor_SearchList = null;
                        }
                        try {
                            mcursor_SearchList = msqLiteDatabase.rawQuery(strSQL, tags);
                            if (mcursor_SearchList != null) {
                                mlst_LoadData.clear();
                                mb_LoadResume = mcursor_SearchList.moveToFirst();
                                loadDataByCursor();
                                ma_loadAdapter.notifyDataSetChanged();
                                iCount = mcursor_SearchList.getCount();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return iCount;
    }

    /**
     * Shows the web view over the result list and hides the advice area, then loads the base link
     * followed by the key and a fixed suffix; the key is not URL-encoded here.
     */
    private void doBaiDuSearch(String strKey) {
        wv_search_Result.setVisibility(View.VISIBLE);
        mlv_SearchResult.setVisibility(View.INVISIBLE);
        mlay_TagAdvice.setVisibility(View.GONE);
        String searchLink = mstr_BaiduLink + strKey + "作文";
        wv_search_Result.loadUrl(searchLink);
        // Counts the search in CacheInfoMgr. When the ad type is 3 or more and getSearchTimes(2)
        // returns 0, the static flag flips, so the interstitial is requested on every second such
        // occasion.
        CacheInfoMgr.Instance().addSearchTimes();
        if(CacheInfoMgr.Instance().getAdverseType()>=3){
            int iSearchTimes = CacheInfoMgr.Instance().getSearchTimes(2);
            if (iSearchTimes == 0) {
                if(CacheInfoMgr.mb_CanSearchShowAd){
                    show_search_AD();
                    CacheInfoMgr.mb_CanSearchShowAd=false;
                }else {
                    CacheInfoMgr.mb_CanSearchShowAd=true;
                }
            }
        }
        // Focus moves from the box to the web view.
        et_search.clearFocus();
        wv_search_Result.requestFocus();
    }

    /**
     * Dispatches on mi_searchType after forcing local mode when there is no web view. Local
     * searches use the key after trimSearchKey, while web searches use the raw text. Repeating the
     * previous text of the same mode shows a suggestion dialog instead of searching: the local one
     * offers a web search only when a web view exists, and otherwise does nothing. Entering a mode
     * clears the other mode's previous key, so switching modes never counts as a repeat.
     */
    private void procMainSearch(String strTempKey) {
        if(wv_search_Result == null){
            mi_searchType = SEARCH_TYPE_LOCAL;
        }
        String strKey = trimSearchKey( strTempKey.trim());
        switch (mi_searchType){
            case SEARCH_TYPE_LOCAL:
                if(wv_search_Result!=null){
                    wv_search_Result.setVisibility(View.INVISIBLE);
                }
                mstr_PreNetSearchKey="";
                // The repeat test compares the raw text passed in, not the trimmed key.
                if(mstr_PreLocalSearchKey.equals(strTempKey)){
                    if(wv_search_Result!=null) {
                        new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("亲，搜的不爽，建议全网搜索哟！")
                                .setPositiveButton("全网搜"
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mstr_PreLocalSearchKey = "";
                                                mi_searchType = SEARCH_TYPE_BAIDU;
                                                checkbox_Baidu.setChecked(true);
                                                // The captured trimmed key is searched, while the
                                                // checkbox listener fired by setChecked runs its own
                                                // web search with the box text.
                                                doBaiDuSearch(strKey);
                                            }
                                        })
                                .setNegativeButton("取消", null).show();
                    }
                    break;
                }
                mlv_SearchResult.setVisibility(View.VISIBLE);
                procMainSearchLocal(strKey);
                // Recorded only after the search has run, so the repeat check above sees the
                // previous text.
                mstr_PreLocalSearchKey = strTempKey;
                break;
            case SEARCH_TYPE_BAIDU:
                mstr_PreLocalSearchKey = "";
                if(mstr_PreNetSearchKey.equals(strTempKey)){
                    new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("亲，搜不到，建议去发布求助哟！")
                            .setPositiveButton("去求助"
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mstr_PreNetSearchKey = "";
                                            MainActivity mainActivity=(MainActivity)CacheInfoMgr.Instance().getMainActivity();
                                            if(mainActivity!=null){
                                                // The help option switches the main screen, if it is
                                                // still held, to its ask page and closes this
                                                // screen.
                                                mainActivity.selectPageItem(MainActivity.PAGE_ITEM_ASK);
                                            }
                                            finish();
                                        }
                                    })
                            .setNegativeButton("取消", null).show();
                    break;
                }
                // Recorded before loading, so the same text submitted again opens the help dialog.
                mstr_PreNetSearchKey = strTempKey;
                doBaiDuSearch(strTempKey);
                break;
        }
    }


    /**
     * Tries a plain search first. When it finds nothing, tags are built from the key and, if there
     * are any, auto-selected and searched with fuzzy mode turned off. If there are no tags, the
     * list and advice area are cleared.
     */
    private void procMainSearchLocal(String strKey) {
        mi_LocalSearchCount = 1;
            mb_canShowTag=false;
            search_type_layout.setVisibility(View.VISIBLE);
            int resultCount = procJQSearch(strKey);
            if(resultCount<=0){
                boolean bHaveTag = initializeTagKeyList(strKey);
                if(bHaveTag){
                    mb_canShowTag=true;
                    // If the fuzzy box was checked, this fires its listener, which runs an interim
                    // tag search on the fresh, all-unchecked tags before autoSelectTagAndSearch
                    // replaces the results.
                    mcb_MHSeearch.setChecked(false);
                    autoSelectTagAndSearch(strKey);
                }else {
                    mlay_TagAdvice.setVisibility(View.GONE);
                    if(wv_search_Result!=null) {
                        mi_LocalSearchCount=0;
                    }
                    mlst_LoadData.clear();
                    ma_loadAdapter.notifyDataSetChanged();
                }
            }else {
                mlay_TagAdvice.setVisibility(View.GONE);
            }
    }

    /**
     * Picks tags that occur in the search text and searches with them. It first finds the length
     * of the longest contained tag that is not a main-type key, then selects every contained tag
     * at least that long, ordered by where each first occurs in the text. Some patterns widen the
     * pick, and the picks are then searched with fewer tags each round until rows appear.
     */
    private void autoSelectTagAndSearch(String strSearchVal) {
        if(mlst_tagData!=null&&ma_tagAdapter!=null&&mgv_TagList!=null
            &&mlst_tagData.size()>0&&strSearchVal!=null&&strSearchVal.length()>0){
            mb_tipNetSearch = false;
            int maxlen = 0;
            for (int position = 0; position < mlst_tagData.size(); position++) {
                HashMap<String, Object> mpData = mlst_tagData.get(position);
                String strTag = ((String)mpData.get(CheckBoxAdapter.KEY_TAG)).trim();
                if(strTag != null && !strTag.isEmpty()&&strSearchVal.contains(strTag)&&!isMainTypeKey(strTag)) {
                    if(strTag.length() > maxlen){
                        maxlen = strTag.length();
                    }
                }
            }
            // Insertion keeps both lists sorted by first index in the text, and a new tag goes
            // before earlier finds with the same index. If no non-type tag matched, maxlen stays 0
            // and every contained tag is picked.
            ArrayList<Integer> arrSelTags = new ArrayList<Integer>();
            ArrayList<Integer> arrTagIndex = new ArrayList<Integer>();
            for (int position = 0; position < mlst_tagData.size(); position++) {
                HashMap<String, Object> mpData = mlst_tagData.get(position);
                String strTag = ((String)mpData.get(CheckBoxAdapter.KEY_TAG)).trim();
                if(strTag != null && !strTag.isEmpty()&&strSearchVal.contains(strTag)){
                    if(strTag.length() >= maxlen) {
                        int iTagIndex = strSearchVal.indexOf(strTag);
                        if (arrTagIndex.size() > 0) {
                            int x = arrTagIndex.size();
                            for (; x > 0; x--) {
                                int iTmpIndex = arrTagIndex.get(x - 1);
                                if (iTagIndex > iTmpIndex) {
                                    break;
                                }
                            }
                            arrTagIndex.add(x, iTagIndex);
                            arrSelTags.add(x, position);
                        } else {
                            arrSelTags.add(position);
                            arrTagIndex.add(iTagIndex);
                        }
                    }
                }
            }
            // A single pick whose length and the text match one of these combinations widens the
            // selection: all main-type tags are added, plus contained tags of the longest length
            // below maxlen.
            if(arrSelTags.size() == 1){
                if((maxlen==3&&(strSearchVal.contains("读后感")||strSearchVal.contains("观后感")))
                    ||(maxlen==4&&strSearchVal.contains("读书笔记"))
                    ||(maxlen==5&&strSearchVal.contains("年级"))
                    ||(maxlen==3&&strSearchVal.contains("年级"))){
                    // tagmaxlen counts only contained non-type tags shorter than maxlen. If there
                    // are none it stays 0, and the next loop adds nothing because empty tags are
                    // skipped.
                    int tagmaxlen = 0;
                    for (int position = 0; position < mlst_tagData.size(); position++) {
                        HashMap<String, Object> mpData = mlst_tagData.get(position);
                        String strTag = ((String)mpData.get(CheckBoxAdapter.KEY_TAG)).trim();
                        if(strTag != null && !strTag.isEmpty()){
                            if(isMainTypeKey(strTag)){
                                arrSelTags.add(position);
                            }else if(strSearchVal.contains(strTag)&&strTag.length() < maxlen) {
                                if(strTag.length() > tagmaxlen){
                                    tagmaxlen = strTag.length();
                                }
                            }
                        }
                    }
                    for (int position = 0; position < mlst_tagData.size(); position++) {
                        HashMap<String, Object> mpData = mlst_tagData.get(position);
                        String strTag = ((String) mpData.get(CheckBoxAdapter.KEY_TAG)).trim();
                        if(strTag != null && !strTag.isEmpty()&&strSearchVal.contains(strTag)){
                            if(strTag.length()==tagmaxlen) {
                                arrSelTags.add(position);
                            }
                        }
                    }
                }
            }
            boolean bIsAllMaintypeTag = true;
            for(int itag = 0; itag < arrSelTags.size() && bIsAllMaintypeTag; itag++){
                int iPos = arrSelTags.get(itag);
                HashMap<String, Object> mpData = mlst_tagData.get(iPos);
                String strTag = ((String)mpData.get(CheckBoxAdapter.KEY_TAG)).trim();
                if(!isMainTypeKey(strTag)){
                    bIsAllMaintypeTag=false;
                }
            }
            // If any pick is not a main-type key, the plain text search is rerun and kept when it
            // returns rows; an all-type pick skips it and goes straight to the tags.
            if(!bIsAllMaintypeTag && procJQSearch(strSearchVal) > 0){
                ma_loadAdapter.notifyDataSetChanged();
            }else {
                int iResultCount = 0;
                int iTryCount = arrSelTags.size();
                //单一类型搜索标签不用梯度进行搜索
                if(iTryCount == 1){
                    int iPos = arrSelTags.get(0);
                    HashMap<String, Object> mpData = mlst_tagData.get(iPos);
                    String strTag = ((String)mpData.get(CheckBoxAdapter.KEY_TAG)).trim();
                    // A single main-type pick is checked in the grid and searched by maintype
                    // alone, without the narrowing rounds.
                    if(isMainTypeKey(strTag.trim())) {
                        mpData.put(CheckBoxAdapter.KEY_BOOL, true);
                        procMaintypeSearchOnly(strTag.trim());
                        ma_tagAdapter.notifyDataSetChanged();
                        ma_loadAdapter.notifyDataSetChanged();
                        return;
                    }
                }
                //采用梯度搜索方式寻找结果
                for (int iTry = iTryCount; iTry > 0 && iResultCount <= 0; iTry--) {
                    for (int position = 0; position < mlst_tagData.size(); position++) {
                        HashMap<String, Object> mpData = mlst_tagData.get(position);
                        mpData.put(CheckBoxAdapter.KEY_BOOL, false);
                    }
                    for (int i = 0; i < iTry; i++) {
                        int iPos = arrSelTags.get(i);
                        HashMap<String, Object> mpData = mlst_tagData.get(iPos);
                        mpData.put(CheckBoxAdapter.KEY_BOOL, true);
                    }
                    iResultCount = procTagSearch(mlst_tagData);
                    if (iTry < iTryCount) {
                        mb_tipNetSearch = true;
                    }
                }
                ma_tagAdapter.notifyDataSetChanged();
                ma_loadAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Wraps one non-blank type tag in a list for procMaintypeJQSearch; blank or null returns 0
     * without searching.
     */
    private int procMaintypeSearchOnly(String strTagMaintype) {
        int iResultCount=0;
        if(strTagMaintype!=null&&strTagMaintype.trim().length()>0){
            ArrayList<String> arrTagList=new ArrayList<>();
            arrTagList.add(strTagMaintype);
            iResultCount = procMaintypeJQSearch(arrTagList);
        }
        return iResultCount;
    }

    /**
     * Rebuilds the tag grid from the key, with every tag starting unchecked, and redraws the grid
     * even when it ends up empty. The order follows HashSet iteration, not the order in which tags
     * were found.
     */
    private boolean initializeTagKeyList(String strSearchKey) {
        boolean bHaveTags=false;
        if(mlst_tagData!=null){
            mlst_tagData.clear();
            Set<String> settags = new HashSet<String>();
            initFlitTagKeyList(strSearchKey, settags);
            if(settags.size()>0){
                bHaveTags=true;
                Iterator<String> iter = settags.iterator();
                HashMap<String,Object> data;
                while (iter.hasNext()){
                    String strTag = iter.next();
                    data=new HashMap<String,Object>();
                    data.put(CheckBoxAdapter.KEY_TAG, strTag);
                    data.put(CheckBoxAdapter.KEY_BOOL,false);
                    mlst_tagData.add(data);
                }
            }
            ma_tagAdapter.notifyDataSetChanged();
        }
        return bHaveTags;
    }
    /**
     * Returns the first class item contained in the key, or else the first contained grade item,
     * or an empty string. Class items take priority because the grade loop does not run once a
     * class has matched.
     */
    private String getContainGradeType(String strKey){
        String strMaintype="";
        boolean bIsContainMainType = false;
        String[] class_items = getResources().getStringArray(R.array.class_items);
        if (strKey != null && class_items != null) {
            for (int i = 0; i < class_items.length && !bIsContainMainType; i++) {
                String strClass = class_items[i];
                if (strKey.contains(strClass)) {
                    bIsContainMainType = true;
                    strMaintype = strClass;
                }
            }
            String[] grade_items = getResources().getStringArray(R.array.grade_items);
            if (strKey != null && grade_items != null) {
                for (int i = 0; i < grade_items.length && !bIsContainMainType; i++) {
                    String strGrade = grade_items[i];
                    if (strKey.contains(strGrade)) {
                        bIsContainMainType = true;
                        strMaintype = strGrade;
                    }
                }
            }
        }
        return strMaintype;
    }
    /**
     * Exact-match test against the grade, unit, class and search item arrays and the literal "素材";
     * a substring match does not count and null gives false. Each call reloads the arrays from
     * resources.
     */
    private boolean isMainTypeKey(String strKey) {
        boolean bIsMainType = false;
            String[] grade_items = getResources().getStringArray(R.array.grade_items);
            if (strKey != null && grade_items != null) {
                for (int i = 0; i < grade_items.length && !bIsMainType; i++) {
                    String strGrade = grade_items[i];
                    if (strGrade.equals(strKey)) {
                        bIsMainType = true;
                    }
                }
                String[] unit_items = getResources().getStringArray(R.array.unit_items);
                if (strKey != null && unit_items != null) {
                    for (int i = 0; i < unit_items.length && !bIsMainType; i++) {
                        String strUnit = unit_items[i];
                        if (strUnit.equals(strKey)) {
                            bIsMainType = true;
                        }
                    }
                    String[] class_items = getResources().getStringArray(R.array.class_items);
                    if (strKey != null && class_items != null) {
                        for (int i = 0; i < class_items.length && !bIsMainType; i++) {
                            String strClass = class_items[i];
                            if (strClass.equals(strKey)) {
                                bIsMainType = true;
                            }
                        }
                        String[] search_items = getResources().getStringArray(R.array.search_items);
                        if (strKey != null && search_items != null) {
                            for (int i = 0; i < search_items.length && !bIsMainType; i++) {
                                String strSearch = search_items[i];
                                if (strSearch.equals(strKey)) {
                                    bIsMainType = true;
                                }
                            }
                                if (strKey.equals("素材")) {
                                    bIsMainType = true;
                                }
                        }
                    }
                }
            }
        return bIsMainType;
    }
    /**
     * Fills settags with tags found in the key. A contained class or grade item is added first and
     * removed from the key, so nothing inside it matches again. Then taglist is read in pages, and
     * each non-empty tag0, tag1 or tag2 that is a substring of the remaining key is added; the set
     * drops duplicates.
     */
    private void initFlitTagKeyList(String strSearchKey,Set<String> settags){
        if(settags!=null)
        {
            String strContainMaintype=getContainGradeType(strSearchKey).trim();
            if(strContainMaintype!=null&&strContainMaintype.length()>0){
                strSearchKey = strSearchKey.replace(strContainMaintype,"").trim();
                settags.add(strContainMaintype);
            }
            SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
            int offset=0;
            int iRecordCount = MAX_RECORD_NUM;
            if(db!=null){
                try {
                    // Another page is fetched only after a page returned exactly MAX_RECORD_NUM
                    // rows; with 4500 rows the offsets run 0, 1999 and 3998, and the third page's
                    // 502 rows end the loop. An exception stops the scan, and tags found before it
                    // stay in the set.
                    while (iRecordCount>=MAX_RECORD_NUM){
                        String strSQL="select * from taglist limit "+MAX_RECORD_NUM+" offset "+offset+";";
                        Cursor cursor=db.rawQuery(strSQL,null);
                        iRecordCount=cursor.getCount();

                        boolean bHaveData = cursor.moveToFirst();
                        int colIndex0=cursor.getColumnIndex("tag0");
                        int colIndex1=cursor.getColumnIndex("tag1");
                        int colIndex2=cursor.getColumnIndex("tag2");

                        while (bHaveData){
                            String strTag0 = cursor.getString(colIndex0);
                            String strTag1 = cursor.getString(colIndex1);
                            String strTag2 = cursor.getString(colIndex2);

                            if(strTag0!=null&&strTag0.length()>0){
                                if(strSearchKey.contains(strTag0)){
                                    settags.add(strTag0);
                                }
                            }
                            if(strTag1!=null&&strTag1.length()>0){
                                if(strSearchKey.contains(strTag1)) {
                                    settags.add(strTag1);
                                }
                            }
                            if(strTag2!=null&&strTag2.length()>0){
                                if(strSearchKey.contains(strTag2)) {
                                    settags.add(strTag2);
                                }
                            }
                            bHaveData = cursor.moveToNext();
                        }
                        cursor.close();
                        offset+=MAX_RECORD_NUM-1;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * A key that exactly equals a main-type key is matched inside maintype; any other key is
     * matched inside name, both as "%key%". The SQL and its argument are stored for the word-count
     * filter, the first page is loaded, and the full row count is returned, capped at 1000 by the
     * limit.
     */
    private int procJQSearch(String strKey) {
        int iCount=0;
        SQLiteDatabase msqLiteDatabase = CacheInfoMgr.Instance().getDatabase();
        if (msqLiteDatabase != null) {
            if (mcursor_SearchList != null) {
                mcursor_SearchList.close();
                mcursor_SearchList = null;
            }
            String strSQL;
            String searchKeys[];
            if (isMainTypeKey(strKey.trim())) {
                strSQL = "select * from writelist where maintype like ? limit 1000 offset 0;";
                mstr_CurrentMainSQL = "select * from writelist where maintype like ? ";
                searchKeys = new String[]{"%" + strKey + "%"};
                mstrArr_CurSearchKeys=searchKeys;
            } else {
                    strSQL = "select * from writelist where name like ? limit 1000 offset 0;";
                    mstr_CurrentMainSQL = "select * from writelist where name like ? ";
                    searchKeys = new String[]{"%" + strKey + "%"};
                    mstrArr_CurSearchKeys = searchKeys;
            }
            try {
                mcursor_SearchList = msqLiteDatabase.rawQuery(strSQL, searchKeys);
                if (mcursor_SearchList != null) {
                    mlst_LoadData.clear();
                    mb_LoadResume = mcursor_SearchList.moveToFirst();
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                    iCount=mcursor_SearchList.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iCount;
    }

    /**
     * Only for a main-type key, matches it in either name or maintype; any other key returns 0 and
     * leaves the list and the cursor as they were.
     */
    private int procMHSearch(String strKey) {
        int iCount=0;
        if (isMainTypeKey(strKey)) {
            SQLiteDatabase msqLiteDatabase = CacheInfoMgr.Instance().getDatabase();
            if (msqLiteDatabase != null) {
                if (mcursor_SearchList != null) {
                    mcursor_SearchList.close();
                    mcursor_SearchList = null;
                }
                String strSQL = "select * from writelist where name like ? or maintype like ? limit 1000 offset 0;" ;
                String[] searchKeys = new String[]{"%" + strKey + "%","%"+strKey+"%"};
                // The stored form wraps the OR in parentheses so an appended "and" condition
                // applies to both alternatives.
                mstr_CurrentMainSQL = "select * from writelist where ( name like ? or maintype like ? ) " ;
                mstrArr_CurSearchKeys=searchKeys;
                try {
                    mcursor_SearchList = msqLiteDatabase.rawQuery(strSQL, searchKeys);
                    if (mcursor_SearchList != null) {
                        mlst_LoadData.clear();
                        mb_LoadResume = mcursor_SearchList.moveToFirst();
                        loadDataByCursor();
                        ma_loadAdapter.notifyDataSetChanged();
                        iCount=mcursor_SearchList.getCount();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return iCount;
    }

    /**
     * Copies up to LOAD_MAX_NUM rows from the cursor's current position into the list, advancing
     * as it goes. mb_LoadResume ends false once the cursor runs out, so later calls add nothing. A
     * null wordnum is shown as "---", and the caller must notify the adapter.
     */
    private void loadDataByCursor() {
        if(mcursor_SearchList!=null) {
            int i=0;
            while (mb_LoadResume&& i<LOAD_MAX_NUM) {
                Map<String, String> mpData = new HashMap<String, String>();
                mpData.put("name", mcursor_SearchList.getString(mcursor_SearchList.getColumnIndex("name")));
                mpData.put("maintype", mcursor_SearchList.getString(mcursor_SearchList.getColumnIndex("maintype")));
                mpData.put("subtype", mcursor_SearchList.getString(mcursor_SearchList.getColumnIndex("subtype")));
                String strWordnum=mcursor_SearchList.getString(mcursor_SearchList.getColumnIndex("wordnum"));
                if(strWordnum!=null){
                    mpData.put("wordnum","字数："+strWordnum);
                }else {
                    mpData.put("wordnum","字数："+"---");
                }
                mlst_LoadData.add(mpData);
                i++;
                mb_LoadResume= mcursor_SearchList.moveToNext();
            }
        }
    }

    /**
     * Sends the key URL-encoded as a query parameter in a GET on a new thread, with 15-second
     * connect and read timeouts, and turns the reply into a SEARCH_WRITE_OK message whose arg1
     * holds the count. An encoding failure returns before any request or message.
     */
    private void saveSearchKeytoServer(final String keyValue){

        new Thread(){
            public void run(){
                String strLink = getResources().getString(R.string.ip_address)+"web-regist/key-search.asp?keyvalue=";
                try {
                    String strUTFCodeValue = URLEncoder.encode(keyValue, "UTF-8");
                    strLink += strUTFCodeValue;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                Request request = new Request.Builder().get().url(strLink).build();
                final Call call = client.newCall(request);
                // The message is prepared before the call so that every failure path below can
                // still send it with arg1 set to 0.
                Message msg = mh_msgHandler.obtainMessage();
                msg.what=R.integer.SEARCH_WRITE_OK;
                try {
                    Response response =  call.execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        // A reply body that is not an integer counts as 0, like a failed request.
                        msg.arg1=Integer.parseInt(result);

                    }else {
                        // An unsuccessful response is closed here, since its body is never read.
                        response.close();
                        msg.arg1=0;
                    }
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                    msg.arg1=0;
                }
                // The message is dropped if the user switched to web search while the request ran,
                // so no advice or dialog appears over web results.
                if(mi_searchType==SEARCH_TYPE_LOCAL) {
                    mh_msgHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Loads the next page when scrolling stops with the last row visible. With 20 rows loaded,
     * last position 19 plus one equals the count, so rows 21 to 40 are appended.
     */
    private class ResultScrollLister implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int lastItemid = mlv_SearchResult.getLastVisiblePosition();
                if ((lastItemid + 1) == mlv_SearchResult.getCount() && (mcursor_SearchList != null))  //底部
                {
                    loadDataByCursor();
                    ma_loadAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    @Override
    protected void onDestroy() {
        // The banner is removed and destroyed before the activity's own teardown, and the result
        // cursor is closed last.
        search_bannerContainer.removeAllViews();
        if (search_bv != null) {
            search_bv.destroy();
            search_bv = null;
        }
        super.onDestroy();
        if(mcursor_SearchList != null){
            mcursor_SearchList.close();
        }
    }

    /**
     * Fetches the URL on a new thread and hands the trimmed body to
     * CacheInfoMgr.setBaiduLinkConfig. Unsuccessful replies are ignored, and I/O failures only
     * print a trace.
     */
    private void DownLoad_Get_Link(String strUrl,final int msgCode){
        new Thread(){
            public void run(){
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = client.newCall(request);
                try {
                    Response response =  call.execute();
                    if(response!=null && response.isSuccessful()){

                        String result = response.body().string().trim();
                        CacheInfoMgr.Instance().setBaiduLinkConfig(SearchActivity.this,getResources(),result);
                        Log.i("app-dnbaidu-link-",result);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
          }.start();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In web mode, Back steps through the web view's history first; otherwise it gets the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&wv_search_Result!=null&&wv_search_Result.canGoBack()&&mi_searchType==SEARCH_TYPE_BAIDU) {
            wv_search_Result.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from WebViewActivity, which ProcInterActionWeb starts with this request code,
        // the web view steps back one page if it can.
        if(requestCode==getResources().getInteger(R.integer.SEARCH_RESULT_CODE) && wv_search_Result!=null){
            if(wv_search_Result.canGoBack()){
                wv_search_Result.goBack();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the URL contains any of four key strings from resources; such links open in
     * WebViewActivity instead of the embedded view.
     */
    private boolean NeedInterActionWeb(String url) {
        boolean isNeed=false;
        String strWenkuPCKey = getResources().getString(R.string.baidu_wenku_pckey);
        String strWenkuMobile = getResources().getString(R.string.baidu_wenku_mobilekey);
        String strGonglvKey = getResources().getString(R.string.baidu_gonglv_key);
        String strZhidaoKey = getResources().getString(R.string.baidu_zhidao_key);
        if(url.contains(strWenkuPCKey) || url.contains(strWenkuMobile)
                ||url.contains(strGonglvKey)
                ||url.contains(strZhidaoKey)){

            isNeed=true;
        }
        return isNeed;
    }

    /**
     * Starts WebViewActivity for a result, passing the link and the shared result title.
     */
    private void ProcInterActionWeb(WebView view, String url) {
        Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
        intent.putExtra(LINK, url);
        intent.putExtra(TITLE, getTitleInfo());
        startActivityForResult(intent, getResources().getInteger(R.integer.SEARCH_RESULT_CODE));

    }
    private String getTitleInfo() {
        return getResources().getString(R.string.search_result_show);
    }

    /**
     * Uses reflection to create and store WebViewFactory's provider instance before any WebView is
     * built. It does nothing if an instance is already set or the SDK is below LOLLIPOP_MR1. API
     * 22 gets the provider class from getFactoryClass and later versions from getProviderClass.
     * The provider is built from a new WebViewDelegate, and every Throwable is caught and printed,
     * so the method never throws.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }
            Method getProviderClassMethod;
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // Field.set ignores its object argument for a static field, so the string passed
                // here does not affect which field is written.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages are fitted to the screen width, loaded without the cache, run without JavaScript and
     * decoded as UTF-8 by default.
     */
    private void initWebViewSettings() {
        WebSettings webSettings = wv_search_Result.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);    // 缩放至屏幕的大小
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        wv_search_Result.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the embedded view from loading the URL itself; returning
                // false lets it load normally.
                boolean bNeedInteract=NeedInterActionWeb(url);
                if(bNeedInteract) {
                    ProcInterActionWeb(view,url);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String strErrHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                // Only main-frame failures replace the page with the inline error HTML, so a
                // failing image or script leaves the page in place. This overload is called only
                // on API 23 and later.
                if (request.isForMainFrame())
                    view.loadData(strErrHtml,"text/html","UTF-8");
            }
        });
    }
}
