/*
 * Runs the app's main screen: five fragment pages in a ViewPager, with a bottom nav bar whose
 * icons, labels and badge buttons track the current page. At startup it copies the bundled article
 * database into app storage when it is missing or the app version has risen, opens it read-only
 * into the CacheInfoMgr singleton, counts its articles and settles the user ID from preferences,
 * an external-storage file or a new ID. Network calls run on plain threads and post their results
 * to mh_ProcessHandler on the main thread. The chain is: registration or score upload, then
 * REG_USER_FINISH, then the config download, then DNLOAD_NEWCFG_OK (ad type, new article database,
 * version check), then the user-info download, then DNLOAD_USER_INFO_OK, which sets the badges.
 * State is shared through CacheInfoMgr (open database, counts, user ID) and the config
 * SharedPreferences file.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragArticleClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragAskClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragPushClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragTalkClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragUserClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends FragmentActivity implements View.OnClickListener{
    /**
     * Page indexes 0 to 4, used both as ViewPager positions and as indexes into the views array
     * and every NAV_* array, so all five must stay in the same order.
     */
    public static final int PAGE_ITEM_WENKU = 0x00;
    public static final int PAGE_ITEM_PUSH  = 0x01;
    public static final int PAGE_ITEM_ASK  = 0x02;
    public static final int PAGE_ITEM_TALK   = 0x03;
    public static final int PAGE_ITEM_USER   = 0x04;
    /**
     * The NAV_* arrays are parallel: entry i of each belongs to page i, and initNavigation and
     * setSelectNavButton walk them with one shared index.
     */
    private static final int[] NAV_BTN_ID = {
            R.id.btn_nav_wenku,
            R.id.btn_nav_push,
            R.id.btn_nav_ask,
            R.id.btn_nav_talk,
            R.id.btn_nav_user,
    };
    /**
     * Unselected icons; setSelectNavButton swaps each of these with the NAV_RES_SEL_ID entry at
     * the same index.
     */
    private static final int[] NAV_RES_ID = {
            R.drawable.nav_wenku,
            R.drawable.nav_push,
            R.drawable.nav_ask,
            R.drawable.bangdan,
            R.drawable.nav_user,
    };
    private static final int[] NAV_RES_SEL_ID = {
            R.drawable.nav_wenku_sel,
            R.drawable.nav_push_sel,
            R.drawable.nav_ask_sel,
            R.drawable.bangdan_sel,
            R.drawable.nav_user_sel,
    };
    /**
     * Badge buttons, one per page, shown by setTipShow when the server reports counts above the
     * locally stored ones.
     */
    private static final int[] NAV_BTN_TIP_ID = {
            R.id.btn_nav_wenku_tip,
            R.id.btn_nav_push_tip,
            R.id.btn_nav_ask_tip,
            R.id.btn_nav_talk_tip,
            R.id.btn_nav_user_tip,
    };

    /**
     * Labels under each icon, recolored red for the selected page and gray for the others.
     */
    private static final int[] NAV_TV_ID = {
            R.id.tv_nav_wenku,
            R.id.tv_nav_push,
            R.id.tv_nav_ask,
            R.id.tv_nav_talk,
            R.id.tv_nav_user,
    };

    /**
     * Filled by initNavigation in NAV_BTN_ID order, so arrBtn_Nav.get(i) is the view for page i;
     * the other two lists follow the same rule.
     */
    private ArrayList<ImageView> arrBtn_Nav;
    private ArrayList<Button> arrBtn_NavTip;
    private ArrayList<TextView> arrTv_Nav;
    private String          mstr_newCountFileName;
    private String          mstr_SysDBName;
    /**
     * Directory the article database lives in, resolved in initUI; createDatabase needs it, so
     * initUI must run first.
     */
    private String          mstr_SystemDBPath;
    private Button          mbtn_Search;

    /**
     * Set in initUI; selectPageItem checks it for null so callers reaching it before then do
     * nothing.
     */
    private ViewPager mainviewpager;
    /**
     * Fragments built once in initUI and handed out by MyPagerAdapter.getItem at their page index.
     */
    private Fragment[] views;

    /**
     * Created in onCreate on the main thread, so its messages are handled there; every worker
     * thread in this class reports back through it.
     */
    private Handler        mh_ProcessHandler;
    /**
     * Stays -1 until a config download reports more articles than the local count;
     * IsNeedDownLoadNewDb and canNewArticalDbToUse compare against it.
     */
    private int mi_newServerArticalCount = -1; //新的在线作文数量

    /**
     * Switches page from outside the activity; the nav highlight is set directly and again by
     * onPageSelected when the page actually changes, which gives the same result.
     */
    public void selectPageItem(int item){
        if(mainviewpager!=null) {
            setSelectNavButton(item);
            mainviewpager.setCurrentItem(item);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initUI must come first: it sets the database name and path that procLocalDatabase reads.
        initUI();
        // The handler must be assigned before procLocalDatabase, because the threads started from
        // initPersonalInfo post to it.
        mh_ProcessHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Reopens the database, recounts its articles and reruns the user setup.
                    case R.integer.COPY_DB_OK: {
                        //加载数据库
                        initDatabase();
                        initWritingCount();
                        initPersonalInfo();
                    }break;
                    case R.integer.DNLOAD_NEWCFG_OK:{
                        // The trimmed body of the config file; it is an empty string when the HTTP
                        // response was not successful.
                        String strCfgInfo = (String)msg.obj;
                        // Returns null for an empty or malformed config; then all config steps are
                        // skipped, but the user state is still refreshed below.
                        Bundle bdlConfig = parseConfigInfo(strCfgInfo);
                        if(bdlConfig!=null){
                            //adverse config
                            String strAdType = bdlConfig.getString(getResources().getString(R.string.adverse_type),"1");
                            saveCanAdInfo(strAdType);
                            //artical count
                            int iNewCount = bdlConfig.getInt(getResources().getString(R.string.count_article),0);
                            Log.i("zlq-write","-local-count"+CacheInfoMgr.Instance().getArticalCount());
                            Log.i("zlq-write","-server-count"+iNewCount);
                            // A new package is considered only when the server has more articles
                            // than the open database; for example, server 520 and local 500
                            // records 520 and goes on.
                            if(iNewCount>CacheInfoMgr.Instance().getArticalCount()){
                                mi_newServerArticalCount = iNewCount;
                                // Downloads again when the side database file is missing, short of
                                // the new count or unreadable; otherwise it offers that file for
                                // use right away.
                                if(IsNeedDownLoadNewDb()){
                                   startDownLoadArticals();
                                }else{
                                    canNewArticalDbToUse();
                                }
                            }
                            //full version
                            String strCurVerName = CacheInfoMgr.getVerName(MainActivity.this);
                            String strNewVerName = bdlConfig.getString(getResources().getString(R.string.new_vername),"1.0");
                            // Versions are compared as floats; for example, current "2.1" and
                            // server "2.2" give 2.2 > 2.1, and the update notice appears.
                            float fCurFullVer = Float.parseFloat(strCurVerName);
                            float fNewFullVer = Float.parseFloat(strNewVerName);
                            //save config to local
                            saveNewVerNoLocal(fNewFullVer);
                            if(fNewFullVer>fCurFullVer){
                                canAPPDownLoad();
                            }
                        }

                        // Runs after every config message, even a null one, so the user-info
                        // download always follows a config reply.
                        refreshUserState();
                    }break;
                    case R.integer.DNLOAD_USER_INFO_OK:{
                        String strUserInfo = (String)msg.obj;
                        Log.i("zlq-userinfo:", strUserInfo);
                        // The body is trimmed before being parsed into counts and badge states.
                        refreshUserState(strUserInfo.trim());
                    }break;
                    case R.integer.REG_USER_FINISH:{
                        //download newest config info
                        //include newest artical info, versionname and adverse
                        loadNewConfigFromServer();
                    }break;
                    default:{
                    }break;
                }
            }
        };
        //加载本地database
        procLocalDatabase();
        // Shows the daily sign-in dialog at most once per calendar day for a user who has a net
        // name.
        tipUserNewDay();
    }

    /**
     * Reports true only when external storage is mounted, the user-info file exists and its
     * user-key value is non-empty; read errors propagate as IOException.
     */
    private boolean ExStorageHaveUserInfo()throws java.io.IOException{
        boolean bHaveInfo = false;
        // An unmounted or missing card counts the same as a file without a user ID.
        boolean bcanWrite = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (bcanWrite == false) //不存在扩展卡
        {
            bHaveInfo = false;
        }else {
            File sd = Environment.getExternalStorageDirectory();//取得扩展卡路径
            String strExFilePathName = sd.getAbsolutePath() + "/" + getResources().getString(R.string.exfile_user_info);
            File file = new File(strExFilePathName);
            StringBuilder sb = new StringBuilder();
            if(!file.exists()){
                bHaveInfo = false;
            }else {
                //文件已经存在
                InputStream is = new FileInputStream(file);
                // Non-blank lines are joined with no separator, so a file written on one line by
                // SyncLocalToExStorage reads back unchanged.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String strText = br.readLine();

                while (strText != null) {
                    if( strText.trim().length()>0 ) {
                        sb.append(strText);
                    }
                    strText = br.readLine();
                }
                br.close();
                is.close();
                String strUserInfo = sb.toString();
                String strUid = CacheInfoMgr.getValueByKey(strUserInfo,getResources().getString(R.string.user_key));
                String strScore = CacheInfoMgr.getValueByKey(strUserInfo, getResources().getString(R.string.user_score_key));
                // A null or empty user value leaves the result false, even if other keys are
                // present.
                if(strUid!=null && strUid.length()>0){
                    bHaveInfo = true;
                }
            }
        }
        return bHaveInfo;
    }

    /**
     * Copies the user record from the external file into the config preferences and returns its
     * user ID; it returns "" when the card or the file is missing.
     */
    private String SyncExStorageToLocal() throws java.io.IOException{
        String strUid = "";
        boolean bcanWrite = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (bcanWrite == false) //不存在扩展卡
        {
            return strUid;
        }
        File sd = Environment.getExternalStorageDirectory();//取得扩展卡路径
        String strExFilePathName = sd.getAbsolutePath()+"/"+getResources().getString(R.string.exfile_user_info);
        File file = new File(strExFilePathName);
        StringBuilder sb = new StringBuilder();
        if(!file.exists()){
            return strUid;
        }

        //文件已经存在
        InputStream is = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String strText = br.readLine();
        while(strText!=null)
        {
            if( strText.trim().length()>0 ) {
                sb.append(strText);
            }
            strText = br.readLine();
        }

        br.close();
        is.close();
        String strUserInfo = sb.toString();
        // Each field is looked up by the same resource key that SyncLocalToExStorage wrote, so
        // both methods must use the same key strings.
        strUid = CacheInfoMgr.getValueByKey(strUserInfo,getResources().getString(R.string.user_key));
        String strScore = CacheInfoMgr.getValueByKey(strUserInfo, getResources().getString(R.string.user_score_key));
        String strNetName = CacheInfoMgr.getValueByKey(strUserInfo,getResources().getString(R.string.net_name));
        String strGrade = CacheInfoMgr.getValueByKey(strUserInfo,getResources().getString(R.string.user_grade));
        // Without a user ID nothing is written, so preferences are never filled from a file that
        // has no ID.
        if(strUid==null||strUid.length()<=0){
            return strUid;
        }

        //sync info to local
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(strUserKey,strUid);
        int iScore = 0;
        // A score or grade that is not numeric is stored as 0 rather than parsed.
        if(CacheInfoMgr.isNumeric(strScore)){
            iScore = Integer.parseInt(strScore);
        }
        editor.putInt(getResources().getString(R.string.user_score_key),iScore);
        editor.putString(getResources().getString(R.string.net_name),strNetName);
        int iGrade = 0;
        if(CacheInfoMgr.isNumeric(strGrade)){
            iGrade = Integer.parseInt(strGrade);
        }
        editor.putInt(getResources().getString(R.string.user_grade),iGrade);
        // commit writes synchronously, so the ID is in preferences before the caller registers it.
        editor.commit();

        return strUid;
    }

    /**
     * Writes the user ID, score, net name and grade from preferences to the external file and
     * returns the ID; it returns "" and writes nothing when no card is mounted.
     */
    private String SyncLocalToExStorage() throws java.io.IOException{
        String strUserID = "";
        boolean bcanWrite = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (bcanWrite) { //存在扩展卡
            File sd = Environment.getExternalStorageDirectory();//取得扩展卡路径
            String strExFilePathName = sd.getAbsolutePath() + "/" + getResources().getString(R.string.exfile_user_info);
            File file = new File(strExFilePathName);
            // Created up front so the FileWriter below always has a file to overwrite.
            if (!file.exists()) {
                file.createNewFile();
            }
            String strCfgFile = getResources().getString(R.string.config_file);
            String strUserKey = getResources().getString(R.string.user_key);
            SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
            strUserID = preferences.getString(strUserKey, "");
            String strScoreKey = getResources().getString(R.string.user_score_key);
            int iScore = preferences.getInt(strScoreKey, 0);
            String strNetNameKey = getResources().getString(R.string.net_name);
            String strNetName = preferences.getString(strNetNameKey, "");
            String  strGradeKey = getResources().getString(R.string.user_grade);
            int iGrade = preferences.getInt(strGradeKey, 0);

            // One line of key=value pairs, each followed by ';'; for example, ID abc with score 10
            // gives "<userkey>=abc;<scorekey>=10;..." with the resource key strings in place of
            // the names.
            StringBuilder sb = new StringBuilder();
            sb.append(strUserKey).append("=").append(strUserID).append(";");
            sb.append(strScoreKey).append("=").append(iScore).append(";");
            sb.append(strNetNameKey).append("=").append(strNetName).append(";");
            sb.append(strGradeKey).append("=").append(iGrade).append(";");
            String strText = sb.toString();

            // FileWriter without append replaces the whole file, so the file always holds exactly
            // the current four fields.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(strText);
            fileWriter.flush();
            fileWriter.close();
        }

        return strUserID;
    }

    /**
     * Wires the search button and nav bar, builds the five pages and their adapter, and records
     * the database name and path in CacheInfoMgr.
     */
    private void initUI(){
        mbtn_Search = (Button)findViewById(R.id.btn_main_search);
        mbtn_Search.setOnClickListener(this);
        //初始化页按钮
        initNavigation();

        mainviewpager = (ViewPager)findViewById(R.id.mainviewpager);
        // Sized to the five page constants; each slot below is filled at its PAGE_ITEM index so
        // pager position and fragment line up.
        views = new Fragment[5];

        views[PAGE_ITEM_PUSH] = new FragPushClass();
        views[PAGE_ITEM_WENKU] = new FragArticleClass();
        views[PAGE_ITEM_ASK] = new FragAskClass();
        views[PAGE_ITEM_TALK] = new FragTalkClass();
        // After the fragments are built, the push page is given the pager and the adapter is
        // attached; the listener below keeps the nav bar in step with swipes as well as taps.
        views[PAGE_ITEM_USER] = new FragUserClass();
        ((FragPushClass)views[PAGE_ITEM_PUSH]).setParentViewPager(mainviewpager);

        //加载adapter
        mainviewpager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

        //添加改变监听
        mainviewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             * This method will be invoked when the current page is scrolled
             *
             * @param position             Position index of the first page currently being displayed.
             *                             Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            /**
             * This method will be invoked when a new page becomes selected.
             *
             * @param position Position index of the new selected page.
             */
            @Override
            public void onPageSelected(int position) {
                // Fires for swipes and for setCurrentItem calls alike, so the nav highlight
                // follows every page change.
                setSelectNavButton(position);
            }

            /**
             * Called when the scroll state changes. Useful for discovering when the user
             * begins dragging, when the pager is automatically settling to the current page,
             * or when it is fully stopped/idle.
             *
             * @param state The new scroll state.
             * @see ViewPager#SCROLL_STATE_IDLE
             * @see ViewPager#SCROLL_STATE_DRAGGING
             * @see ViewPager#SCROLL_STATE_SETTLING
             */
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        //count article database
        mstr_newCountFileName = getResources().getString(R.string.newcount_file);
        mstr_SysDBName = getResources().getString(R.string.db_name);

        // CacheInfoMgr keeps the file name that initDatabase later reads back, so this must run
        // before any database is opened.
        CacheInfoMgr.Instance().setDBFileName(mstr_SysDBName);
        // The directory comes from CacheInfoMgr for this database name and is used by
        // createDatabase and, through CacheInfoMgr, by loadNewLocalDatabase.
        mstr_SystemDBPath = CacheInfoMgr.Instance().getSystemDBPath(this,mstr_SysDBName);
        // Registers this activity with CacheInfoMgr for other code that reaches it through the
        // singleton.
        CacheInfoMgr.Instance().setMainActivity(this);
    }

    /**
     * Looks up every nav icon, badge and label in NAV_* order and applies the starting look, page
     * 0 selected.
     */
    private void initNavigation(){
        arrBtn_Nav = new ArrayList<ImageView>();
        arrBtn_NavTip = new ArrayList<Button>();
        arrTv_Nav = new ArrayList<TextView>();

        for(int i=0;i<NAV_BTN_ID.length;i++){
            ImageView navBtn = (ImageView)findViewById(NAV_BTN_ID[i]);
            navBtn.setOnClickListener(this);
            // Page 0 starts highlighted because the pager opens on position 0.
            if(i==0) {
                navBtn.setImageResource(NAV_RES_SEL_ID[i]);
            }
            else {
                navBtn.setImageResource(NAV_RES_ID[i]);
            }
            arrBtn_Nav.add(navBtn);

            Button navBtnTip = (Button)findViewById(NAV_BTN_TIP_ID[i]);
            navBtnTip.setOnClickListener(this);
            arrBtn_NavTip.add(navBtnTip);

            TextView navTv = (TextView)findViewById(NAV_TV_ID[i]);
            arrTv_Nav.add(navTv);
            if(i==0) {
                // Opaque red marks the selected label, opaque light gray the rest, the same colors
                // setSelectNavButton uses.
                navTv.setTextColor(0xFFFF0000);
            }
            else {
                navTv.setTextColor(0xFFCCCCCC);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A nav icon click selects the matching page by searching NAV_BTN_ID for the clicked
        // view's ID.
        for(int i=0;i<NAV_BTN_ID.length;i++){
            if(v.getId()==NAV_BTN_ID[i]){
                setSelectNavButton(i);
                mainviewpager.setCurrentItem(i);
                break;
            }
        }
        switch (v.getId()){
            case R.id.btn_main_search: {
                // The activity is registered with CacheInfoMgr again before the search screen
                // starts.
                Intent intent = new Intent(this,SearchActivity.class);
                CacheInfoMgr.Instance().setMainActivity(this);
                startActivity(intent);
            }break;
        }
    }

    /**
     * Gives page item the selected icon and red label and hides its badge; every other page gets
     * the plain icon and gray label, and its badge is left as it was.
     */
    private void setSelectNavButton(int item){
        ImageView navBtn = null;
        Button navBtnTip = null;
        TextView navTv = null;
        for(int i=0;i<NAV_BTN_ID.length;i++){
            navBtn = arrBtn_Nav.get(i);
            navBtnTip = arrBtn_NavTip.get(i);
            navTv = arrTv_Nav.get(i);
            if(i==item) {
                navBtn.setImageResource(NAV_RES_SEL_ID[i]);
                navTv.setTextColor(0xFFFF0000);
                // Opening a page clears its badge, so the badge reappears only after the next
                // user-info refresh finds new counts.
                navBtnTip.setVisibility(View.INVISIBLE);
            }
            else{
                navBtn.setImageResource(NAV_RES_ID[i]);
                navTv.setTextColor(0xFFCCCCCC);
            }
        }
    }

    /**
     * Indexes outside 0 to 4 are ignored.
     */
    private void setTipShow(int item){
        if(item>=0 && item<NAV_BTN_TIP_ID.length){
            arrBtn_NavTip.get(item).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same bounds rule as setTipShow.
     */
    private void setTipHide(int item){
        if(item>=0 && item<NAV_BTN_TIP_ID.length){
            arrBtn_NavTip.get(item).setVisibility(View.INVISIBLE);
        }
    }

    //加载本地DB数据库文件
    private void procLocalDatabase(){
        // The version code and version name saved by the last copy are compared with the running
        // app's.
        int iLocalVersion = CacheInfoMgr.getLocalVersionFromCfg(this,getResources());
        int iNewAppVersion = CacheInfoMgr.getVersionCode(this);
        String strLocalVerName  = CacheInfoMgr.getLocalVerNameFromCfg(this,getResources());
        String strNewVerName = CacheInfoMgr.getVerName(this);
        float fLocalFullVer = Float.parseFloat(strLocalVerName);
        float fNewFullVer = Float.parseFloat(strNewVerName);
        // Either a higher version code or a higher version name recopies the bundled database; for
        // example, stored 3 and "1.2" against app 4 and "1.2" forces the copy.
        if(iNewAppVersion>iLocalVersion || fNewFullVer>fLocalFullVer) {//刷新了应用版本
            /* 重新创建本地database */
            createDatabase(true);
            /* 更新本地保存的版本 */
            CacheInfoMgr.saveLocalVersionToCfg(this,getResources(),iNewAppVersion);
            // The new versions are saved only after the forced copy, so the next launch reuses the
            // file.
            CacheInfoMgr.saveLocalVerNameToCfg(this,getResources(),strNewVerName);
        }else{
            createDatabase(false);
        }
    }

    /**
     * Keeps the latest server version name, as a float, in the config preferences.
     */
    private void saveNewVerNoLocal(float fNewFullVer){
        String strCfgFile = getResources().getString(R.string.config_file);
        String strNewSerVersionKey = getResources().getString(R.string.new_serv_version);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(strNewSerVersionKey,fNewFullVer);
        editor.commit();
    }

    /**
     * Parses the downloaded user state into CacheInfoMgr, then shows or hides the user and ask
     * badges by comparing the server counts with the ones stored in preferences.
     */
    private void refreshUserState(String strUserInfo){
        if(strUserInfo==null||strUserInfo.length()<=0)
            return;
        // user state format: key=value pairs separated by ';'
        // answercount, score, exanswernum, askcount, talkmsgcount, fanscount, scarecount, imgurl
        String strAnswerNum = CacheInfoMgr.getValueByKey(strUserInfo,"answercount");
        // A missing or empty value counts as 0; a value that is present must be a decimal integer
        // for Integer.parseInt.
        if(strAnswerNum==null||strAnswerNum.length()<=0) strAnswerNum = "0";
        int iAnswerNum = Integer.parseInt(strAnswerNum);

        String strScore = CacheInfoMgr.getValueByKey(strUserInfo,"score");
        if(strScore==null||strScore.length()<=0) strScore = "0";
        int iScore = Integer.parseInt(strScore);

        String strExAnswerNum = CacheInfoMgr.getValueByKey(strUserInfo,"exanswernum");
        if(strExAnswerNum==null||strExAnswerNum.length()<=0) strExAnswerNum = "0";
        int iExAnswerNum = Integer.parseInt(strExAnswerNum);

        String strAskNum = CacheInfoMgr.getValueByKey(strUserInfo,"askcount");
        if(strAskNum==null||strAskNum.length()<=0) strAskNum = "0";
        int iAskNum = Integer.parseInt(strAskNum);

        String strTalkMsgCount = CacheInfoMgr.getValueByKey(strUserInfo,"talkmsgcount");
        if(strTalkMsgCount==null||strTalkMsgCount.length()<=0) strTalkMsgCount = "0";
        int iTalkMsgCount = Integer.parseInt(strTalkMsgCount);

        String strFansCount = CacheInfoMgr.getValueByKey(strUserInfo,"fanscount");
        if(strFansCount==null||strFansCount.length()<=0) strFansCount = "0";
        int iFansCount = Integer.parseInt(strFansCount);

        String strScareInfoCount = CacheInfoMgr.getValueByKey(strUserInfo,"scarecount");
        if(strScareInfoCount==null||strScareInfoCount.length()<=0) strScareInfoCount = "0";
        int iScareInfoCount = Integer.parseInt(strScareInfoCount);

        String strUserServImgPath = CacheInfoMgr.getValueByKey(strUserInfo,"imgurl");
        // All counts go to the singleton first, where other screens can read them whatever the
        // badge result.
        CacheInfoMgr.Instance().setAnswerCount(iAnswerNum);
        CacheInfoMgr.Instance().setAnswerScore(iScore);
        CacheInfoMgr.Instance().setExAnswerCount(iExAnswerNum);
        CacheInfoMgr.Instance().setAskCount(iAskNum);
        CacheInfoMgr.Instance().setTalkMsgCount(iTalkMsgCount);
        CacheInfoMgr.Instance().setFansCount(iFansCount);
        CacheInfoMgr.Instance().setScareInfoCount(iScareInfoCount);
        CacheInfoMgr.Instance().setUserServImgPath(strUserServImgPath);

        String strCfgFile = getResources().getString(R.string.config_file);
        String strAnswerNumKey = getResources().getString(R.string.help_answer_num);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        // The local counts are read under preference keys that this method only reads, never
        // writes.
        int iLocalAnswerNum = preferences.getInt(strAnswerNumKey,0);
        String strScoreKey = getResources().getString(R.string.user_answer_score);
        int iLocalAnswerScore = preferences.getInt(strScoreKey,0);

        String strExAnswerNumKey = getResources().getString(R.string.ex_answer_num);
        int iLocalExAnswerNum = preferences.getInt(strExAnswerNumKey,0);
        Log.i("zlq-localExAnswerNum:",""+iLocalExAnswerNum);

        String strAskNumKey = getResources().getString(R.string.help_ask_count);
        int iLocalAskNum = preferences.getInt(strAskNumKey,0);

        String strTalkMsgCountKey = getResources().getString(R.string.talk_msg_count);
        int iLocalTalkMsgCount = preferences.getInt(strTalkMsgCountKey,0);

        String strFansCountKey = getResources().getString(R.string.user_fans_count);
        int iLocalFansCount = preferences.getInt(strFansCountKey,0);

        String strScareInfoKey = getResources().getString(R.string.user_scareinfo_count);
        int iLocalScareInfoCount = preferences.getInt(strScareInfoKey,0);
        // The user badge shows when score, talk messages, fans or scare count is above its stored
        // value; for example, server score 12 against stored 10 shows it.
        if(iScore>iLocalAnswerScore || iTalkMsgCount>iLocalTalkMsgCount
                ||iFansCount>iLocalFansCount || iScareInfoCount>iLocalScareInfoCount){
            setTipShow(PAGE_ITEM_USER);//弹出提示
        }else{
            setTipHide(PAGE_ITEM_USER);
        }
        // The ask badge uses the answer, ask and extra-answer counts instead.
        if(iAnswerNum>iLocalAnswerNum || iAskNum>iLocalAskNum || iExAnswerNum>iLocalExAnswerNum){
            setTipShow(PAGE_ITEM_ASK);//弹出提示
        }else{
            setTipHide(PAGE_ITEM_ASK);
        }
    }

    /**
     * Requests the user state for the stored user ID; the reply comes back as DNLOAD_USER_INFO_OK.
     */
    private void refreshUserState(){
        //download user info
        //user info includes answer count,score,reply message, ask count, ask msg, fansfollow msg, scareinfo count
        String strGetUserInfoASP = getResources().getString(R.string.get_user_info_asp);
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        String strUserID  = preferences.getString(strUserKey,"");
        // The ID is appended as-is, so an empty ID sends "username=" with no value.
        String strlink = strGetUserInfoASP+"?username="+strUserID;
        // A reply arrives only on HTTP success; on failure no message is posted and the badges
        // stay as they were.
        DownLoad_Link_String(strlink,R.integer.DNLOAD_USER_INFO_OK);
    }

    /**
     * Uses the stored net name as the sign of a registered user; without one, no dialog is shown.
     */
    private void tipUserNewDay(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        String strUserNameKey = getResources().getString(R.string.net_name);
        String strUserName = preferences.getString(strUserNameKey,null);
        if(strUserName!=null && strUserName.length()>0){
            //user registerred
            String strScoreKey = getResources().getString(R.string.user_score_key);
            int score = preferences.getInt(strScoreKey,0);
            String strNewDayKey = getResources().getString(R.string.new_day_date);
            String strNewDayInfo = preferences.getString(strNewDayKey,"");
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = sDateFormat.format(new Date());
            // The saved sign-in date is matched against today as "yyyy-MM-dd", so the dialog
            // appears on the first launch of each calendar day.
            if(strNewDayInfo==null || strNewDayInfo.contains(strDate)) {
                return;
            }else{
                //tip user own score
                AlertDialog newSignDlg = new AlertDialog.Builder(this).create();
                newSignDlg.show();
                Window win = newSignDlg.getWindow();
                // The custom layout is placed into the window after show(), and the views below
                // are looked up in that window.
                win.setContentView(R.layout.sign_alert_dlg);
                Button btn_sign_day = (Button)win.findViewById(R.id.btn_sign_day);
                TextView tv_userscore = (TextView)win.findViewById(R.id.tv_userscore);
                // Shows the score as stored before today's bonus.
                tv_userscore.setText("（"+score+"）");
                btn_sign_day.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newSignDlg.dismiss();
                        // Saves the bonus and the date before the toast, so a repeat tap is not
                        // possible once the dialog is gone.
                        procNewDaySign();
                        String strTip = "  赠送 5 个积分  ";
                        ToastUtil toastUtil = new ToastUtil();
                        toastUtil.Short(MainActivity.this,strTip).setToastBackground(Color.WHITE,R.drawable.toast_radius).show();
                    }
                });
            }
        }
    }
    /**
     * Adds CacheInfoMgr.NEW_DAY_SCORE to the stored score and records today's date.
     */
    private void procNewDaySign(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        String strScoreKey = getResources().getString(R.string.user_score_key);
        int score = preferences.getInt(strScoreKey,0);
        score = score+CacheInfoMgr.NEW_DAY_SCORE;
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = sDateFormat.format(new Date());
        String strNewDayKey = getResources().getString(R.string.new_day_date);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strScoreKey,score);
        editor.putString(strNewDayKey,strDate);
        // Score and date go in one commit, so they change together or not at all.
        editor.commit();
    }
    /**
     * Hands the download to CacheInfoMgr with the write-database type.
     */
    private void dnLoadArticalsByService(String strLink){
        CacheInfoMgr.Instance().OpenLinkUseMobileWeb(strLink, this, CacheInfoMgr.DNLOAD_TYPE_WRITEDB);
    }
    /* 下载新的作文库 */
    private void startDownLoadArticals(){
        boolean bNeedDownload = true;
        // The server address and the database path are joined with no separator.
        String strLink = this.getResources().getString(R.string.ip_address);
        strLink += this.getResources().getString(R.string.server_dbsrc);
        if(bNeedDownload) {
            dnLoadArticalsByService(strLink);
        }
    }

    /* 判断是否有新的作文库需要更新 */
    private boolean IsNeedDownLoadNewDb(){
        // Returns false only when the new database file exists, opens and holds at least
        // mi_newServerArticalCount rows in writelist; any error deletes the file and returns true.
        boolean bIsNeed = true;
        String strNewDbName = getResources().getString(R.string.new_db_name);
        String strNewDbFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(this,strNewDbName);
        SQLiteDatabase newdb = null;
        // No file means a download is needed, because bIsNeed starts true.
        if(CacheInfoMgr.Instance().isFileExist(strNewDbFilePath)) {
            try{
                newdb = SQLiteDatabase.openDatabase(strNewDbFilePath, null, SQLiteDatabase.OPEN_READONLY);
                if (newdb != null) {
                    //查询作文数量,和新的作文数量比较
                    String strSql = "select count(*) from writelist";
                    int count = 0;
                    SQLiteStatement statement = newdb.compileStatement(strSql);
                    count = (int) statement.simpleQueryForLong();
                    // For example, a server count of 500 against a file of 480 rows keeps bIsNeed
                    // true; 500 rows or more passes on to the table checks.
                    if(count>=mi_newServerArticalCount){//大于或者等于以前的下载的数量,并且完整的查询下类别和标签
                        // These queries only need to succeed: a missing taglist or typelist table
                        // throws and sends the file to the catch below.
                        strSql = "select count(*) from taglist";
                        int taglistCount = (int) newdb.compileStatement(strSql).simpleQueryForLong();
                        strSql = "select count(*) from typelist";
                        int typelistCount = (int) newdb.compileStatement(strSql).simpleQueryForLong();
                        bIsNeed = false;
                    }
                    // A file that opens but is short is closed and kept, and the method still
                    // reports that a download is needed.
                    newdb.close();
                }
            }catch(Exception ce){
                ce.printStackTrace();
                Log.i("zlq-数据库文件异常",ce.toString());
                if(newdb!=null){
                    newdb.close();
                }
                File file = new File(strNewDbFilePath);
                if(file!=null && file.exists()){
                    file.delete();
                }
                // The unreadable file is removed so the next check or download starts clean.
                return true;//删除异常数据库文件
            }
        }
        return bIsNeed;
    }

    /**
     * Saves the ad type in preferences and sets it in CacheInfoMgr.
     */
    private void saveCanAdInfo(String strAdType){
        String strCfgFile = getResources().getString(R.string.config_file);
        String strAdCfg = getResources().getString(R.string.adverse_type);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(strAdCfg, strAdType);
        editor.commit();
        // The value must be a decimal integer; the preference is committed before the parse.
        CacheInfoMgr.Instance().setAdverseType(Integer.parseInt(strAdType));
    }

    /* 文件已经级别格式
    *  23-2.2-3 */
    private Bundle parseConfigInfo(String strCfgInfo)
    {
        // Splits "count-version-adtype" on its first two dashes; for "23-2.2-3" the first dash is
        // at 2, giving count 23, and the rest "2.2-3" splits into version "2.2" and ad type "3".
        if(strCfgInfo==null || strCfgInfo.length()==0)
            return null;
        Bundle result = new Bundle();
        int ipos = strCfgInfo.indexOf("-");
        // A dash at position 0 or no dash at all (-1) gives null, so a leading-dash string is
        // rejected.
        if(ipos<=0)
            return null;
        String strNewCount = strCfgInfo.substring(0,ipos);
        int iNewCount = Integer.parseInt(strNewCount);
        String strLeave = strCfgInfo.substring(ipos+1);
        ipos = strLeave.indexOf("-");
        if(ipos<=0)
            return null;
        // Everything after the second dash, further dashes included, becomes the ad type.
        String strNewVerName = strLeave.substring(0,ipos);
        String strAdType = strLeave.substring(ipos+1);

        result.putInt(getResources().getString(R.string.count_article),iNewCount);
        result.putString(getResources().getString(R.string.new_vername),strNewVerName);
        result.putString(getResources().getString(R.string.adverse_type),strAdType);
        return result;
    }

    /**
     * Registers the user ID with the server on a new thread, then posts REG_USER_FINISH to start
     * the config download.
     */
    private void regCurrentUser(final String strUserID){
        new Thread()
        {
            public void run()
            {
                // The user ID is added to the query string without encoding.
                final String strLink = getResources().getString(R.string.ip_address)+"web-regist/reg-server.asp?user="+strUserID;
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                Request request = new Request.Builder().get().url(strLink).build();
                Call call = client.newCall(request);
                try {
                    // Success or failure is only logged; nothing else depends on the reply.
                    Response response = call.execute();
                    if(response.isSuccessful())
                    {
                        String result = response.body().string().trim();
                        Log.i("zlq reguser -- ", result);
                    }
                    else{
                        Log.i("zlq reguser -- ", "Fail!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Posted after success, failure or IOException alike, so the config chain always
                // continues from here.
                mh_ProcessHandler.sendEmptyMessage(R.integer.REG_USER_FINISH);
            }
        }.start();
    }

    /* 从服务器读取配置文件,主要包含新的作文数量 */
    private void loadNewConfigFromServer(){
        // Fetches the config file on a new thread and posts its trimmed text as DNLOAD_NEWCFG_OK.
        new Thread(){
            @Override
            public void run() {
                String strNewConfigFile = getResources().getString(R.string.newconfig_file);
                String strlink = getResources().getString(R.string.ip_address)+strNewConfigFile;
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                Request request = new Request.Builder().get().url(strlink).build();
                Call call = client.newCall(request);
                try {
                    // Any HTTP reply, successful or not, posts a message; only a transport error
                    // does not.
                    Response response = call.execute();
                    Message msg = mh_ProcessHandler.obtainMessage();
                    msg.what = R.integer.DNLOAD_NEWCFG_OK;
                    // An error page is no config: the handler gets an empty one and goes on to the user's state.
                    String result = response.isSuccessful() ? response.body().string().trim() : "";
                    response.close();
                    msg.obj = result;
                    mh_ProcessHandler.sendMessage(msg);
                    Log.i("zlq config -- ", result);
                } catch (IOException e) {
                    // A transport error posts nothing, so neither the config steps nor the
                    // user-state refresh run in that case.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * A non-cancelable notice that a newer version exists; only its button closes it.
     */
    private void canAPPDownLoad(){
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage("有新版本发布啦，请尽快到应用市场下载吧！")
                .setNegativeButton("知道啦",null)
                .create();
        dlg.setCancelable(false);
        dlg.show();
    }

    private void canNewArticalDbToUse(){
        //需要下载数量大于以前数量
        if(CacheInfoMgr.Instance().getArticalCount()<mi_newServerArticalCount) {
            String strNewDBFilePathName = CacheInfoMgr.Instance().getSystemDBFilePath(this, getResources().getString(R.string.new_db_name));
            // The offer appears only when the downloaded side file is actually present.
            if (CacheInfoMgr.Instance().isFileExist(strNewDBFilePathName)) {
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage("有新的作文啦！是否使用？")
                        .setNegativeButton("使用", new DialogInterface.OnClickListener() {
                            /**
                             * This method will be invoked when a button in the dialog is clicked.
                             *
                             * @param dialog The dialog that received the click.
                             * @param which  The button that was clicked (e.g.
                             *               {@link DialogInterface#BUTTON1}) or the position
                             *               of the item clicked.
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button applies the new file; the positive one only
                                // closes the dialog.
                                loadNewLocalDatabase();
                            }
                        })
                        .setPositiveButton("关闭", null)
                        .create();
                dlg.setCancelable(false);
                dlg.show();
            }
        }
    }

    /**
     * Replaces the live article database with the downloaded one, reopens it and recounts, then
     * reports the result in a dialog.
     */
    private void loadNewLocalDatabase(){
        String strSrcFile = getResources().getString(R.string.new_db_name);
        String strDstFile = getResources().getString(R.string.db_name);
        String strDBPath  = CacheInfoMgr.Instance().getSystemDBPath(this,strDstFile);
        File srcFile = new File(strDBPath,strSrcFile);
        File dstFile = new File(strDBPath,strDstFile);
        // Both files must already exist in the database directory; otherwise nothing changes and
        // no dialog appears.
        if(srcFile.exists()==false || dstFile.exists()==false){
            return;
        }else{
            // The open handle is closed and cleared first so no code uses it while its file is
            // replaced.
            SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
            if(db!=null){
                db.close();//先将老的文件关闭掉
                CacheInfoMgr.Instance().setDatabase(null);
            }
            InputStream inFileStream = null;
            OutputStream outFileStream = null;
            // The copy goes to a side file that replaces the live one only once it is whole.
            File tmpFile = new File(strDBPath, strDstFile + ".tmp");
            // Becomes true only when the whole source has been written and flushed.
            boolean bCopied = false;
            //覆盖现有文件
            try {
                inFileStream = new FileInputStream(srcFile);
                outFileStream = new FileOutputStream(tmpFile);
                //计算长度，计算文件长度的比例
                int countlen = mi_newServerArticalCount*100;
                int allLen = 0;//总共读取长度
                // Copies in 1 KB chunks until read reports end of file.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inFileStream.read(buffer)) > 0) {
                    allLen += len;
                    if(allLen>countlen){
                        countlen = allLen;
                    }
                    outFileStream.write(buffer, 0, len);
                }
                outFileStream.flush();
                // An exception anywhere in the loop skips this line, leaving bCopied false.
                bCopied = true;
            }catch(Exception e){
                e.printStackTrace();
            }finally {
                // Both streams are closed before the rename so the side file is complete on disk.
                if(inFileStream!=null){
                    try {
                        inFileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(outFileStream!=null)
                {
                    try {
                        outFileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The rename is tried only after a full copy; on the device's Linux file system it
                // replaces the existing file in one step.
                bCopied = bCopied && tmpFile.renameTo(dstFile);
                // Removes a leftover side file after a failed copy or rename; after a successful
                // rename there is nothing left to delete.
                tmpFile.delete();
                // Reopens whichever file is now in place, the new one or the untouched old one, so
                // the app has a database either way.
                initDatabase();
                initWritingCount();
                new AlertDialog.Builder(this)
                        .setTitle("温馨提示")
                        .setMessage(bCopied ? "新作文包成功应用完成！" : "新作文包应用失败！")
                        .setPositiveButton("OK",null).show();
            }
        }
    }

    /**
     * Opens CacheInfoMgr's database file read-only and stores the handle there, closing any
     * earlier open handle first.
     */
    private void initDatabase(){
        String strDBName = CacheInfoMgr.Instance().getDBFileName();
        String strDBFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(this,strDBName);
        if(CacheInfoMgr.Instance().isFileExist(strDBFilePath)) {
            try{
                SQLiteDatabase preDb = CacheInfoMgr.Instance().getDatabase();
                // A handle that is already closed is left in place and simply replaced below.
                if(preDb!=null && preDb.isOpen()){
                    preDb.close();
                    CacheInfoMgr.Instance().setDatabase(null);
                }
                // If this open throws, the singleton keeps null and later counts fall back to 0;
                // if the file is missing, no handle is touched.
                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(strDBFilePath, null, SQLiteDatabase.OPEN_READONLY);
                CacheInfoMgr.Instance().setDatabase(sqLiteDatabase);
            }catch(Exception ce){
                ce.printStackTrace();
            }
        }
    }

    /**
     * Copies the bundled raw database into the database directory when it is missing or when
     * bForce is set, then opens it, counts articles and sets up the user.
     */
    private void createDatabase(boolean bForce){
        File dir = new File(mstr_SystemDBPath);
        // mkdir creates only the last path level, so the parent directory must already exist.
        if(!dir.exists() || dir.isDirectory()==false){
            dir.mkdir();
        }
        String strDestDatabase = mstr_SystemDBPath+"/"+mstr_SysDBName;
        boolean bexist = CacheInfoMgr.Instance().isFileExist(strDestDatabase);
        // Without bForce an existing file is kept, so data in it survives ordinary launches.
        if(bexist==false || bForce){
            // The raw resource is streamed to disk in 3096-byte chunks until read returns -1.
            InputStream is = this.getResources().openRawResource(R.raw.iwrite);
            File file = new File(mstr_SystemDBPath, mstr_SysDBName);
            FileOutputStream fos = null;
            try{
                file.createNewFile();
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[3096];
                int count = 0;
                while((count = is.read(buffer))!=-1){
                    fos.write(buffer, 0, count);
                }
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e)
            {
                e.printStackTrace();
                // A read or write error removes the partial file, so the next launch copies again.
                file.delete();
            }finally {
                try {
                    if(fos!=null) {
                        fos.flush();
                        fos.close();
                    }
                    if(is!=null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //init database
        initDatabase();
        //count
        initWritingCount();
        //user information config file
        initPersonalInfo();
    }

    /**
     * Makes sure a user ID exists in preferences and CacheInfoMgr, registers or uploads it, and
     * moves saved article IDs into the database.
     */
    private void initPersonalInfo(){
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        String strUserID = preferences.getString(strUserKey,"");
        CacheInfoMgr PersonalInfo = CacheInfoMgr.Instance();
        Log.i("initPersonalInfo-zlq-1-UserID=",strUserID);
        // No local ID: take one from the external file if present, or else create a new one and
        // write it out.
        if(strUserID.isEmpty()){
            CacheInfoMgr.PopDebugInfo(this,"initPersonalInfo-zlq-1-UserID=",strUserID);
            boolean bExStorageHaveUserInfo = false;
            try {
                bExStorageHaveUserInfo = ExStorageHaveUserInfo();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Both branches call regCurrentUser, whose REG_USER_FINISH starts the config chain; if
            // the import throws, that call is skipped.
            if(bExStorageHaveUserInfo){
                try {
                    // Importing fills the preferences, so the next launch takes the local-ID
                    // branch.
                    strUserID = SyncExStorageToLocal();
                    //call server to reg current user
                    regCurrentUser(strUserID);
                    PersonalInfo.setUserID(strUserID);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                // The new ID is committed locally before it is registered and copied to the card.
                strUserID = CreateUserIdToSaveLocal();
                //call server to reg current user
                regCurrentUser(strUserID);
                PersonalInfo.setUserID(strUserID);
                Log.i("initPersonalInfo-zlq-2-UserID=",strUserID);
                //sync to exfile
                try {
                    SyncLocalToExStorage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // An existing ID is copied to the card on every launch, and the stored score is
            // uploaded.
            PersonalInfo.setUserID(strUserID);
            //sync to exfile
            try {
                SyncLocalToExStorage();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The score upload below posts REG_USER_FINISH, which starts the config chain on this
            // path.
            Log.i("initPersonalInfo-zlq-3-UserID=",strUserID);
            //upload user score
            upLoadUserScore();
        }

        //init store article information
        Set<String> setStoreArticles = preferences.getStringSet(getResources().getString(R.string.store_article),new HashSet<String>());
        // Saved article IDs are handed to CacheInfoMgr to be written into the database.
        if( setStoreArticles!=null && setStoreArticles.size()>0 ){
            PersonalInfo.setStoreArticalstoDB(this,setStoreArticles);
            //clear store articles
            SharedPreferences.Editor editor = preferences.edit();
            // Storing null removes the key, so the same IDs are not transferred twice.
            editor.putStringSet(getResources().getString(R.string.store_article),null);
            editor.commit();
        }
    }

    /**
     * POSTs the stored user ID and score to the score page on a new thread, creating and saving an
     * ID first if none exists.
     */
    private void upLoadUserScore(){
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        String strUserKey = getResources().getString(R.string.user_key);
        String strTempUserID = preferences.getString(strUserKey,"");
        Log.i("upLoadUserScore-zlq-1-UserID=",strTempUserID);
        // An ID created here is committed before the upload so both use the same value.
        if(strTempUserID.length()<=0){
            //create userid
            strTempUserID = CacheInfoMgr.createUserId();
            CacheInfoMgr.PopDebugInfo(this,"upLoadUserScore-zlq-2-UserID=",strTempUserID);
            Log.i("upLoadUserScore-zlq-2-UserID=",strTempUserID);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(strUserKey, strTempUserID);
            editor.commit();
        }
        String strScoreKey = getResources().getString(R.string.user_score_key);
        int score = preferences.getInt(strScoreKey,0);
        final String strScore = ""+score;
        final String strUserID = strTempUserID;
        new Thread(){
            @Override
            public void run() {
                // This resource is used as the full URL, with no server prefix.
                String strLink = getResources().getString(R.string.save_userscore_asp);
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                // The form has two fields, username and score, with the score sent as decimal
                // text.
                FormBody formBody = new FormBody.Builder()
                        .add("username",strUserID)
                        .add("score",strScore).build();
                Request request = new Request.Builder().post(formBody).url(strLink).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful())
                    {
                        String result = response.body().string().trim();
                        Log.i("zlq-result",result);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Posted whatever the reply or error, like regCurrentUser, so the config load
                // always follows.
                mh_ProcessHandler.sendEmptyMessage(R.integer.REG_USER_FINISH);
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        // Only the phone-state request is handled; other request codes are ignored.
        switch (requestCode) {
            case CacheInfoMgr.REQUEST_PHONE_STATE:
                String strUserID = "";
                // With the permission granted, CacheInfoMgr builds the ID and it is saved through
                // CreateUserIdToSaveLocal.
                if( grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ){
                    strUserID  = CreateUserIdToSaveLocal();
                }else {
                    // Without it, the ID is the user-key string followed by the current time as
                    // "yyyy-MM-dd_HH:mm:ss".
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
                    String strDate = sDateFormat.format(new Date());
                    strUserID = strUserKey+strDate;
                    //save user information to local
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(strUserKey, strUserID);
                    editor.commit();
                }
                //call server to reg current user
                regCurrentUser(strUserID);
                // Both branches register the ID and set it in the singleton.
                CacheInfoMgr.Instance().setUserID(strUserID);
                break;
            default:{}break;
        }
    }
    /**
     * Creates an ID with CacheInfoMgr, commits it under the user key and returns it.
     */
    private String CreateUserIdToSaveLocal(){
        String strCfgFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences preferences = getSharedPreferences(strCfgFile, Context.MODE_PRIVATE);
        String strUserID = CacheInfoMgr.createUserId();
        //save user information to local
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(strUserKey, strUserID);
        editor.commit();
        Log.i("CreateUserIdToSaveLocal-zlq-1-UserID=",strUserID);
        return strUserID;
    }
    @Override
    protected void onDestroy() {
        // The shared handle is closed here because this activity opened it.
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        if(db!=null){
            db.close();
        }
        super.onDestroy();
    }

    /**
     * Stores the writelist row count of the open database in CacheInfoMgr.
     */
    void initWritingCount(){
        String strSql = "select count(*) from writelist";
        int count = 0;
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        // With no open database the count stored is 0.
        if(db!=null) {
            try {
                SQLiteStatement statement = db.compileStatement(strSql);
                count = (int) statement.simpleQueryForLong();
            } catch (Exception ce) {
                ce.printStackTrace();
                // A failed query leaves the earlier stored count unchanged instead of writing 0.
                return;
            }
        }
        // The config handler compares server counts against this value, so it must be set before a
        // config reply arrives.
        CacheInfoMgr.Instance().setArticalCount(count);
    }

    /**
     * Serves the prebuilt fragments by position; the page count is the length of views, always 5.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter{

        public MyPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions come from the pager, 0 to 4, matching the PAGE_ITEM slots filled in
            // initUI.
            return views[position];
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public CharSequence getPageTitle(int position){
            // Every page reports the same title.
            return "articles";
        }
    }

    @Override
    public void onBackPressed(){
        // Back asks for confirmation first; leaving happens only from the dialog.
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定要退出吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    /**
                     * This method will be invoked when a button in the dialog is clicked.
                     *
                     * @param dialog The dialog that received the click.
                     * @param which  The button that was clicked (e.g.
                     *               {@link DialogInterface#BUTTON1}) or the position
                     *               of the item clicked.
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the superclass version directly, because calling this override
                        // again would reopen the dialog.
                        MainActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton("取消",null)
                .show();
    }

    /**
     * GETs strUrl on a new thread and posts the trimmed body to the handler under the what code
     * given.
     */
    private void DownLoad_Link_String(final String strUrl, final int what) {
        new Thread()
        {
            @Override
            public void run() {
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    // Only a successful reply posts a message; a failed status is dropped without
                    // notice.
                    if(response.isSuccessful())
                    {
                        Message msg = mh_ProcessHandler.obtainMessage();
                        msg.what = what;
                        String result = response.body().string().trim();
                        msg.obj = result;
                        mh_ProcessHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    // A transport error is logged and no message is sent, so the caller's handler
                    // step never runs.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
