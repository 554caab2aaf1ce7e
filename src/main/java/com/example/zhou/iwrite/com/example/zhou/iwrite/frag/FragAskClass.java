/*
 * Shows a paged list of help requests fetched over HTTP, in one of three views chosen by tabs: all
 * requests, the user's own requests, or the user's answers. refreshHelpList picks the endpoint for
 * mi_listType, clears the rows and calls load_Content. load_Content builds the query, and
 * DownLoad_Link_String fetches it on a background thread. The reply comes back through msgHandler
 * on the UI thread, where showNewHelpList parses it into rows, and stopping at the footer asks for
 * the next page until a reply carries endtag 1. A WebView laid over the list shows a loading page
 * while a request is out, and two badges compare counts from CacheInfoMgr with counts saved in
 * SharedPreferences.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.PushHelpActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.WebViewActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Also serves as the click listener for the post and tab buttons. onViewCreated sets up every view
 * field and starts the first load, so none of them is usable before it runs.
 */
public class FragAskClass extends Fragment implements View.OnClickListener {
    /**
     * Separator between records in a list reply; any text after the last separator is not turned
     * into a row.
     */
    static final String HELP_FLIT_KEY = "<br>";
    /**
     * Intent extra keys under which the link to open and its title are handed to WebViewActivity.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";
    /**
     * Message codes for msgHandler; each reply carries one of them in what and the reload count it
     * was asked under in arg1.
     */
    private static final int MSG_LOAD_OK = 5050;
    private static final int MSG_LOAD_NOK = 5051;


    /**
     * Endpoint of the current list type, set by refreshHelpList and read by load_Content to build
     * each page request.
     */
    private String mstr_currentURL;
    private ListView lv_pushask_list;
    private Button btn_ex_help_title;
    private Button btn_ex_help;
    private Button btn_all_ask;
    private Button btn_my_ask;
    private Button btn_my_pushanswer;
    private View footerView;
    private Button img_answer_tip;
    private int mi_listType;//是所有求助还是个人信息
    private int mi_page;//当前的页数
    /**
     * Cleared once a reply carries endtag 1; while false, reaching the footer only shows the
     * no-more text. refreshHelpList sets it back to true for each new list.
     */
    private boolean mb_LoadResume = true;
    private boolean mb_Loading;     // a page request is on its way
    private int mi_reloadTimes;     // list restarts so far; a reply carries the count it was asked under
    /**
     * Row maps shown by ma_loadAdapter. The adapter works on this same list object, so rows are
     * added or cleared in place and followed by notifyDataSetChanged rather than replacing the
     * list.
     */
    private ArrayList<Map<String, String>> mlst_LoadData;
    private SimpleAdapter ma_loadAdapter;
    private Button img_ask_tip;
    /**
     * Overlay shown during a load; it is null when createHTMLView takes its else branch.
     */
    private WebView wv_showInfo;
    private FrameLayout webViewContainer;
    /**
     * Created in onViewCreated on the UI thread, so the messages the download thread posts are
     * handled on the UI thread.
     */
    private Handler msgHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against
        // container.
        return inflater.inflate(R.layout.activity_push_ask, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must exist before refreshHelpList below, because the request that call starts posts its
        // reply here.
        msgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A reply to a request made before the list last restarted belongs to another list.
                if (msg.arg1 != mi_reloadTimes)
                    return;
                // Any reply for the current list ends the request in flight, so the scroll
                // listener may ask for the next page again.
                mb_Loading = false;
                switch (msg.what) {
                    case MSG_LOAD_OK: {
                        String strData = (String) msg.obj;
                        // Parsing comes first because it may clear mb_LoadResume, which picks the
                        // footer text below.
                        showNewHelpList(strData);
                        if (footerView != null) {
                            if (!mb_LoadResume) {
                                ((TextView) (footerView.findViewById(R.id.tv_footer))).setText("》》 没有更多了 《《");
                            } else {
                                ((TextView) (footerView.findViewById(R.id.tv_footer))).setText("》》 上滑加载更多 《《");
                            }
                        }
                        endLoad();
                    }
                    break;

                    case MSG_LOAD_NOK: {
                        // A failed load keeps the rows already shown and hides the overlay; the
                        // failed page is asked for again at the next stop at the footer.
                        if (mi_page > 1)
                            mi_page--;
                        endLoad();
                        // The fragment may have been detached while the request was out, leaving
                        // no activity to show the toast.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                    }
                    break;

                    default:
                        break;
                }
            }
        };
        // init_UI builds the adapter and WebView that refreshHelpList needs, and looks up the tip
        // views that the two badge methods write to.
        init_UI(view);
        refreshHelpList();
        initMessageCount();
        initExAnswerCount();
        // Stores the current ask count from CacheInfoMgr under help_ask_count; nothing in this
        // class reads it back.
        saveAskNumInfo();
    }

    private void init_UI(View view) {
        // The fragment opens on page 1 of the all-requests list.
        mi_page = 1;
        mi_listType = CacheInfoMgr.HELPLIST_MAIN;//所有求助
        lv_pushask_list = (ListView) view.findViewById(R.id.lv_pushask_list);
        btn_ex_help_title = (Button) view.findViewById(R.id.btn_ex_help_title);
        btn_ex_help = (Button) view.findViewById(R.id.btn_ex_help);
        btn_all_ask = (Button) view.findViewById(R.id.btn_all_ask);
        btn_my_ask = (Button) view.findViewById(R.id.btn_my_ask);
        btn_my_pushanswer = (Button) view.findViewById(R.id.btn_my_pushanswer);
        webViewContainer = (FrameLayout) view.findViewById(R.id.loadask_web_container);
        img_answer_tip = (Button) view.findViewById(R.id.img_answer_tip);
        img_ask_tip = (Button) view.findViewById(R.id.img_ask_tip);
        btn_ex_help_title.setOnClickListener(this);
        btn_ex_help.setOnClickListener(this);
        btn_all_ask.setOnClickListener(this);
        btn_my_ask.setOnClickListener(this);
        btn_my_pushanswer.setOnClickListener(this);
        // Each touch listener only tints its button while it is pressed. It returns false, so the
        // touch still reaches the click listener and onClick runs.
        btn_ex_help_title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_ex_help_title.setTextColor(Color.YELLOW);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_ex_help_title.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btn_ex_help.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_ex_help.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_ex_help.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btn_all_ask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_all_ask.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_all_ask.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btn_my_ask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_my_ask.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_my_ask.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btn_my_pushanswer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_my_pushanswer.setTextColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_my_pushanswer.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        lv_pushask_list.setOnScrollListener(new ScrollLister());
        lv_pushask_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the row count belong to the footer: with 10 rows the footer
                // sits at position 10, and a tap on it is ignored.
                if (position < mlst_LoadData.size()) {
                    Map<String, String> mpItem = (Map<String, String>) lv_pushask_list.getItemAtPosition(position);
                    // The stored helplink value is joined onto the ip_address resource to give the
                    // page to open.
                    String strFileLink = getResources().getString(R.string.ip_address) + mpItem.get("helplink");
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra(LINK, strFileLink);
                    intent.putExtra(TITLE, getTitleInfo());
                    startActivity(intent);
                }

            }
        });
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.viewfooter, null, false);
        lv_pushask_list.addFooterView(footerView);//添加底部视图  必须在setAdapter前
        mlst_LoadData = new ArrayList<Map<String, String>>();
        // Maps each row key to a view in help_datalist_view by its place in the two arrays, so
        // helptitle goes to tv_Name, score to tv_wordnum, helpdate to tv_maintyppe and helplink to
        // tv_subtype.
        ma_loadAdapter = new SimpleAdapter(getActivity(), mlst_LoadData, R.layout.help_datalist_view,
                new String[]{"helptitle", "helpuser", "score", "answernum", "helpdate", "helplink"},
                new int[]{R.id.tv_Name, R.id.tv_username, R.id.tv_wordnum, R.id.tv_answernum,
                        R.id.tv_maintyppe, R.id.tv_subtype});
        lv_pushask_list.setAdapter(ma_loadAdapter);
        // Created last, once the list is set up; refreshHelpList only loads after this has
        // produced a WebView.
        createHTMLView();
    }

    /**
     * Appends rows for one reply and never clears, so successive pages accumulate in order. The
     * endtag check runs on the whole reply before it is split. Each field is read with
     * CacheInfoMgr.getValueByKey; score gets a label in front, and answernum is wrapped as (N人答复).
     */
    private void showNewHelpList(String strDataInfo) {
        String oneHelpInfo;
        int iOneHelp;
        // A null or empty reply adds nothing and leaves the adapter untouched.
        if (strDataInfo != null && strDataInfo.length() > 0) {
            if (CacheInfoMgr.getValueByKey(strDataInfo, "endtag").equals("1")) {
                mb_LoadResume = false;
            }
            // For the reply a<br>b<br>c, rows are built from a and b; c has no separator after it
            // and is dropped.
            iOneHelp = strDataInfo.indexOf(HELP_FLIT_KEY);
            while (iOneHelp >= 0 && strDataInfo.length() > 0) {
                oneHelpInfo = strDataInfo.substring(0, iOneHelp);
                // Drops the record and its separator, so the next indexOf finds the following
                // record.
                strDataInfo = strDataInfo.substring(iOneHelp + HELP_FLIT_KEY.length());
                HashMap<String, String> mpData = new HashMap<String, String>();
                String strTitle = CacheInfoMgr.getValueByKey(oneHelpInfo, "helptitle");
                mpData.put("helptitle", strTitle);
                String strHelpUser = CacheInfoMgr.getValueByKey(oneHelpInfo, "helpuser");
                mpData.put("helpuser", strHelpUser);
                String strScore = CacheInfoMgr.getValueByKey(oneHelpInfo, "score");
                mpData.put("score", "悬赏：" + strScore);
                String strDate = CacheInfoMgr.getValueByKey(oneHelpInfo, "helpdate");
                mpData.put("helpdate", strDate);
                String strLink = CacheInfoMgr.getValueByKey(oneHelpInfo, "helplink");
                mpData.put("helplink", strLink);
                String strAnswerNum = CacheInfoMgr.getValueByKey(oneHelpInfo, "answernum");
                mpData.put("answernum", "(" + strAnswerNum + "人答复)");
                mlst_LoadData.add(mpData);
                iOneHelp = strDataInfo.indexOf(HELP_FLIT_KEY);
            }
            ma_loadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the loading overlay, then builds the page URL from mstr_currentURL, the user ID and
     * the URL-encoded net name, and hands it to DownLoad_Link_String. For page 2 the result has
     * the form endpoint?username=id&netname=encoded&page=2.
     */
    private void load_Content() {
        startLoad();
        final String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, Activity.MODE_PRIVATE);
        // On first use this creates and stores a new user ID.
        String strUserName = getCurrentUserID();
        String strNetNameKey = getResources().getString(R.string.net_name);
        String strNetNameValue = preferences.getString(strNetNameKey, "");
        try {
            // Only the net name is encoded; with no stored net name the value sent is empty.
            strNetNameValue = URLEncoder.encode(strNetNameValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        StringBuilder sb = new StringBuilder(mstr_currentURL);
        sb.append("?").append("username").append("=").append(strUserName);
        sb.append("&").append("netname").append("=").append(strNetNameValue);
        sb.append("&").append("page").append("=").append(mi_page);
        DownLoad_Link_String(sb.toString());
    }

    /**
     * Loads the bundled loading page into the WebView and shows its container over the list; it
     * does nothing when there is no WebView.
     */
    private void startLoad() {
        if (wv_showInfo != null) {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay again; msgHandler calls this on both success and failure.
     */
    private void endLoad() {
        if (wv_showInfo != null) {
            webViewContainer.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with data for the post-help request reloads the list, from page 1 in the
        // current list type; a result without data leaves the rows as they are.
        if (data != null) {
            if (requestCode == getResources().getInteger(R.integer.HELP_PUSH_CODE)) {
                mi_page = 1;
                refreshHelpList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the stored user ID. When the stored value is missing or empty, it creates one with
     * CacheInfoMgr.createUserId and saves it, so later calls return that same ID. commit writes
     * synchronously before the ID is used.
     */
    private String getCurrentUserID() {
        final String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, Activity.MODE_PRIVATE);
        String strUserID = preferences.getString(strUserKey, "");
        Log.i("Ask-getCurrentUserID-zlq-1-UserID=", strUserID);
        if (strUserID == null || strUserID.length() <= 0) {
            CacheInfoMgr.PopDebugInfo(getActivity(), "Ask-getCurrentUserID-zlq-1-UserID=", strUserID);
            strUserID = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(strUserKey, strUserID);
            editor.commit();
            Log.i("Ask-getCurrentUserID-zlq-2-UserID=", strUserID);
        }
        return strUserID;
    }

    /**
     * Picks the endpoint and highlights the tab for mi_listType: HELPLIST_SELF is my asks,
     * HELPLIST_ANSWER is my answers, and any other value means all asks. It then clears the rows
     * and restarts from page 1.
     */
    private void refreshHelpList() {
        if (wv_showInfo != null) {
            mstr_currentURL = getResources().getString(R.string.get_helplsit_asp);
            switch (mi_listType) {
                case CacheInfoMgr.HELPLIST_SELF://我的求助
                    mstr_currentURL = getResources().getString(R.string.get_selfhelplist_asp);
                    btn_my_ask.setTextColor(Color.BLUE);
                    btn_my_pushanswer.setTextColor(Color.WHITE);
                    btn_all_ask.setTextColor(Color.WHITE);
                    break;
                case CacheInfoMgr.HELPLIST_ANSWER://我的答复
                    mstr_currentURL = getResources().getString(R.string.get_answerlist_asp);
                    btn_my_ask.setTextColor(Color.WHITE);
                    btn_my_pushanswer.setTextColor(Color.BLUE);
                    btn_all_ask.setTextColor(Color.WHITE);
                    break;
                default:
                    mstr_currentURL = getResources().getString(R.string.get_helplsit_asp);
                    btn_my_ask.setTextColor(Color.WHITE);
                    btn_my_pushanswer.setTextColor(Color.WHITE);
                    btn_all_ask.setTextColor(Color.BLUE);
                    break;
            }
            // The rows are cleared before the load, so the new list starts empty instead of
            // appending to the previous tab's rows.
            mlst_LoadData.clear();
            ma_loadAdapter.notifyDataSetChanged();
            mi_page = 1;
            mb_LoadResume = true;
            // Raising the count makes msgHandler drop replies to requests made under the old
            // count, so a slow page from the previous tab cannot land in the new list.
            // DownLoad_Link_String captures the new value for this load.
            mi_reloadTimes++;
            load_Content();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ex_help_title:
            // Both post buttons open PushHelpActivity only for a user with a net name, and its
            // result comes back through onActivityResult.
            case R.id.btn_ex_help: {
                if (canPushHelp()) {
                    Intent intent = new Intent(getActivity(), PushHelpActivity.class);
                    startActivityForResult(intent, getResources().getInteger(R.integer.HELP_PUSH_CODE));
                }
            }
            break;

            case R.id.btn_all_ask: {
                mi_listType = CacheInfoMgr.HELPLIST_MAIN;
                refreshHelpList();
            }
            break;

            case R.id.btn_my_ask: {
                mi_listType = CacheInfoMgr.HELPLIST_SELF;
                refreshHelpList();
                // Opening the user's requests saves the current answer count as seen and hides the
                // badge that initMessageCount showed for the difference.
                saveNewMsgCount();
                img_ask_tip.setVisibility(View.INVISIBLE);
            }
            break;
            case R.id.btn_my_pushanswer: {
                mi_listType = CacheInfoMgr.HELPLIST_ANSWER;
                refreshHelpList();
                // Opening the user's answers saves the current ex-answer count as seen and hides
                // the badge that initExAnswerCount showed.
                saveNewExAnswerNum();
                img_answer_tip.setVisibility(View.INVISIBLE);
            }
            break;
            default:
                break;
        }
    }

    private void saveAskNumInfo() {
        final String strCfgFile = getResources().getString(R.string.config_file);
        String strMsgKey = getResources().getString(R.string.help_ask_count);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strMsgKey, CacheInfoMgr.Instance().getAskCount());
        editor.commit();
    }

    /**
     * Records the answer count as seen under help_answer_num, the key that initMessageCount
     * compares against.
     */
    private void saveNewMsgCount() {
        final String strCfgFile = getResources().getString(R.string.config_file);
        String strMsgKey = getResources().getString(R.string.help_answer_num);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strMsgKey, CacheInfoMgr.Instance().getAnswerCount());
        editor.commit();
    }

    /**
     * Records the ex-answer count as seen under ex_answer_num, the key that initExAnswerCount
     * compares against.
     */
    private void saveNewExAnswerNum() {
        final String strCfgFile = getResources().getString(R.string.config_file);
        String strMsgKey = getResources().getString(R.string.ex_answer_num);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strMsgKey, CacheInfoMgr.Instance().getExAnswerCount());
        editor.commit();
    }

    /**
     * Shows on img_ask_tip how far CacheInfoMgr's answer count is above the count saved by
     * saveNewMsgCount: saved 3 and current 5 shows 2. A missing key reads as 0, and an equal or
     * lower current count hides the badge.
     */
    private void initMessageCount() {
        final String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, Activity.MODE_PRIVATE);
        String strAnswerNumKey = getResources().getString(R.string.help_answer_num);
        int iLocalAnswerNum = preferences.getInt(strAnswerNumKey, 0);
        if (iLocalAnswerNum < CacheInfoMgr.Instance().getAnswerCount()) {
            int iNewCount = CacheInfoMgr.Instance().getAnswerCount() - iLocalAnswerNum;
            img_ask_tip.setVisibility(View.VISIBLE);
            img_ask_tip.setText("" + iNewCount);
        } else {
            img_ask_tip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the same comparison for ex answers and shows it on img_answer_tip: saved 0 and current
     * 4 shows 4.
     */
    private void initExAnswerCount() {
        final String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, Activity.MODE_PRIVATE);
        String strExAnswerNumKey = getResources().getString(R.string.ex_answer_num);
        int iLocalExAnswerNum = preferences.getInt(strExAnswerNumKey, 0);
        if (iLocalExAnswerNum < CacheInfoMgr.Instance().getExAnswerCount()) {
            int iNewCount = CacheInfoMgr.Instance().getExAnswerCount() - iLocalExAnswerNum;
            img_answer_tip.setVisibility(View.VISIBLE);
            img_answer_tip.setText("" + iNewCount);
        } else {
            img_answer_tip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posting needs a non-empty net_name. Without one, this shows a dialog and returns false at
     * once, because show does not wait for the user to answer.
     */
    private boolean canPushHelp() {
        boolean bCanDo = true;
        final String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, Activity.MODE_PRIVATE);
        String strNetNameKey = getResources().getString(R.string.net_name);
        String strNetName = preferences.getString(strNetNameKey, null);
        if (strNetName == null || strNetName.length() <= 0) {
            bCanDo = false;
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发布求助！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), RegUserActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }
        return bCanDo;
    }

    /**
     * Runs the GET on a new thread with its own OkHttpClient and 15-second connect and read
     * limits. A successful status delivers the trimmed body as MSG_LOAD_OK. A non-2xx status or an
     * IOException delivers MSG_LOAD_NOK. Either way endLoad then runs on the UI thread, unless the
     * list restarted meanwhile and the reply is dropped.
     */
    private void DownLoad_Link_String(final String strUrl) {
        // Captured on the UI thread before the thread starts, so the reply is tagged with the
        // count current when it was asked, not when it returns.
        final int iReloadTimes = mi_reloadTimes;
        // Set before the thread starts, so the scroll listener cannot start a second request in
        // the meantime.
        mb_Loading = true;
        new Thread() {
            @Override
            public void run() {
                // 第一步：创建HTTP Client
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                //设置超时时间  链接服务器 读取
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();

                // 第二步：创建Request
                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();
                // 第三步：创建调用，相当于准备执行，还没执行
                Call call = client.newCall(request);
                try {
                    // 第四步：真正去执行这次网络访问
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        //把结果交给handler在主线程处理
                        Message msg = msgHandler.obtainMessage();
                        msg.what = MSG_LOAD_OK;
                        msg.arg1 = iReloadTimes;
                        // string reads the whole body and releases the response; only the trimmed
                        // text is passed on.
                        String result = response.body().string().trim();
                        msg.obj = result;
                        msgHandler.sendMessage(msg);
                    } else {
                        //失败
                        response.close();
                        msgHandler.obtainMessage(MSG_LOAD_NOK, iReloadTimes, 0).sendToTarget();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    //失败
                    msgHandler.obtainMessage(MSG_LOAD_NOK, iReloadTimes, 0).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * 列表滚动到底部时加载下一页
     */
    private class ScrollLister implements AbsListView.OnScrollListener {

        /**
         * The check runs only when scrolling stops. getCount includes the footer, so with 10 rows
         * the count is 11, and the check passes once position 10, the footer, is the last visible
         * item.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {

                int lastItemid = lv_pushask_list.getLastVisiblePosition();
                if ((lastItemid + 1) == lv_pushask_list.getCount()) {
                    if (mb_LoadResume) {
                        // A page still on its way is not asked for again.
                        if (mb_Loading)
                            return;
                        // The page is raised before the request goes out; msgHandler lowers it
                        // again if the load fails.
                        mi_page++;
                        load_Content();
                    } else {
                        if (footerView != null) {
                            ((TextView) (footerView.findViewById(R.id.tv_footer))).setText("》》 没有更多了 《《");
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    /**
     * The same title is passed to WebViewActivity both for tapped rows and for links caught in the
     * WebView.
     */
    private String getTitleInfo() {
        return getResources().getString(R.string.ex_help_title);
    }

    /**
     * True when the URL contains the trimmed help_answer_asp string; a null URL is never
     * intercepted.
     */
    private boolean NeedInterActionWeb(String url) {
        boolean isNeed = false;
        if (url != null) {
            if (url.contains(getResources().getString(R.string.help_answer_asp).trim())) {
                isNeed = true;
            }
        }
        return isNeed;
    }

    /**
     * Opens the link in WebViewActivity instead of the overlay WebView.
     */
    private void ProcInterActionWeb(WebView view, String url) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra(LINK, url);
        intent.putExtra(TITLE, getTitleInfo());
        startActivity(intent);
    }

    /**
     * Builds the overlay WebView only when CanWebViewHook reports success. Otherwise wv_showInfo
     * stays null and the container is removed from the layout.
     */
    private void createHTMLView() {
        if (CanWebViewHook()) {
            wv_showInfo = new WebView(getActivity());
            webViewContainer.addView(wv_showInfo);
            // addView has already given the WebView default params from the FrameLayout, so
            // getLayoutParams does not return null here.
            ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(params);
            // With a transparent background, only what the loaded page itself draws covers the
            // list.
            wv_showInfo.setBackgroundColor(Color.TRANSPARENT);
            initWebViewSettings();
        } else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    //Webview的兼容处理hook
    private boolean CanWebViewHook() {
        // Reports whether hookWebView returned without throwing.
        boolean bHooked = false;
        try {
            hookWebView();
            bHooked = true;
        } catch (Exception e) {
            e.printStackTrace();
            bHooked = false;
        }
        return bHooked;
    }

    /**
     * Uses reflection on the hidden android.webkit.WebViewFactory to create the WebView provider
     * itself. It returns early when sProviderInstance is already set or the API level is below 22.
     * The provider is built through its constructor that takes a WebViewDelegate, with a delegate
     * from that class's no-argument constructor, and stored in sProviderInstance. Every Throwable
     * is caught and printed, so nothing reaches the caller.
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
            // Above API 22 the provider class comes from getProviderClass, and on API 22 itself
            // from getFactoryClass.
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
                Object sNewProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sNewProviderInstance.toString());
                field.set("sProviderInstance", sNewProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Wide viewport with overview mode fits pages to the view width, the cache is skipped so each
     * load is fetched anew, and JavaScript is enabled.
     */
    private void initWebViewSettings() {
        WebSettings webSettings = wv_showInfo.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //设置缓存模式
        webSettings.setJavaScriptEnabled(true); // 设置支持javascript脚本
        // setMixedContentMode exists only from API 21, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setDefaultTextEncodingName("UTF-8");
        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean bIntercepted = false;
                if (NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view, url);
                    bIntercepted = true;
                }
                return bIntercepted;
            }

            // The platform calls this overload, which takes a WebResourceRequest, from API 23 on.
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String strErrHtml = "<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>";
                // Only a main-frame failure replaces the page with the error text; a failed image
                // or script leaves the page as it is.
                if (request.isForMainFrame())
                    view.loadData(strErrHtml, "text/html", "UTF-8");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书无效时不加载
            }
        });

        // Only forwards progress to the default handler.
        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
    }
}
