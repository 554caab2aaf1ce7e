/*
 * Acts as one app-wide holder of session state plus a set of static helpers. Instance() lazily
 * creates the single CacheInfoMgr, whose fields keep counters, the user id, a database handle and
 * two download-in-progress flags in memory only. The helpers read and write a private
 * SharedPreferences file named by R.string.config_file, keep saved articles in the StoreArticle
 * table through MyOpenHelper (opening and closing a connection per call), parse key=value strings,
 * copy or delete files, and check or request runtime permissions. Download requests go through
 * OpenLinkUseMobileWeb, which starts one of two services and uses the flags to avoid starting a
 * second download of the same type.
 */
package com.example.zhou.iwrite;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheInfoMgr {

    /**
     * Score amounts and request codes shared with callers; among the int constants, this class
     * itself reads only the two DNLOAD_TYPE values and REQUEST_PHONE_STATE and
     * REQUEST_EXTERNAL_STORAGE, the last two coming back as the requestCode of the Activity's
     * permission result callback.
     */
    public static final int SCORE_TYPE_READ = 1;
    public static final int SCORE_TYPE_ANSWER = 2;
    public static final int ONE_READ_SCORE = 1;
    public static final int ONE_TALK_SCORE = 1;
    public static final int PUSH_ANSWER_SCORE = 1;
    public static final int NEW_USER_SCORE = 100;
    public static final int NEW_DAY_SCORE = 5;
    public static final int NEW_PHOTO_SCORE = 50;
    public static final int INTENT_REQUEST_UPPHOTO = 16;
    public static final int REQUEST_PHONE_STATE  = 21;
    public static final int REQUEST_EXTERNAL_STORAGE = 22;
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_CLASS = 1;

    public static final int DNLOAD_TYPE_APK = 10;
    public static final int DNLOAD_TYPE_WRITEDB = 11;
    public static final int HELPLIST_MAIN = 20;
    public static final int HELPLIST_SELF = 30;
    public static final int HELPLIST_ANSWER = 40;

    /**
     * Single shared instance, assigned only inside Instance() on its first call.
     */
    private static CacheInfoMgr m_Info = null;

    private Activity m_mainActivity;
    private int mi_answercount = 0;
    private int mi_answerscore = 0;
    private int mi_exanswercount = 0;
    private int mi_askcount = 0;
    private int mi_talkmsgcount = 0;
    private int mi_fanscount = 0;
    private int mi_scareinfocount = 0;
    private String mstr_LocalUserServImgPath;
    /**
     * Default search link that getBaiduLinkConfig returns when no value has been saved.
     */
    private static String BAIDULINK = "https://www.baidu.com/s?wd=";
    /**
     * Each flag is true from the moment its download service is started until a caller resets it
     * through setDnLoadApkState(false) or setDnLoadWriteDbState(false); nothing in this class
     * clears them.
     */
    private boolean mb_isDnloadingApk;
    private boolean mb_isDnloadWriteDB;
    /**
     * Intent extra key under which both download paths hand the link to the started service.
     */
    public static final String LINK_KEY = "LINK";
    public static final String PROGRESS_KEY = "PROGRESS";
    public static boolean mb_CanReadShowAd = true;
    public static boolean mb_CanSearchShowAd = true;
    /**
     * Both counters start at 1, not 0, and only grow; getReadTimes and getSearchTimes fold them by
     * a modulus.
     */
    private int mi_ReadTimes = 1;
    private int mi_SearchTimes = 1;
    private int mi_ArticalCount;//客户端本地数据库存储的作文篇数
    /**
     * Handle kept for callers through getDatabase/setDatabase; the StoreArticle methods below open
     * their own connection instead of using it.
     */
    private SQLiteDatabase mdb_WriteDatabase;
    private String mstr_DBFileName;
    private String mstr_PersonId;
    private int mi_AdverseType = 0;
    /**
     * Arrays passed to ActivityCompat.requestPermissions; the storage request asks for both of its
     * entries in one prompt.
     */
    private static String[] PERMISSIONS_PHONE = {
            Manifest.permission.READ_PHONE_STATE};
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};

    private CacheInfoMgr() {

    }

    /**
     * The three assignments set the same values Java gives new fields by default, so a new
     * instance starts with no database and no download in progress.
     */
    public static CacheInfoMgr Instance() {
        if (m_Info == null) {
            m_Info = new CacheInfoMgr();
            m_Info.mdb_WriteDatabase = null;
            m_Info.mb_isDnloadingApk = false;
            m_Info.mb_isDnloadWriteDB = false;
        }
        return m_Info;
    }

    public void setMainActivity(Activity mainActivity) {
        m_mainActivity = mainActivity;
    }

    public Activity getMainActivity() {
        return m_mainActivity;
    }

    public void setAnswerCount(int icount) {
        mi_answercount = icount;
    }

    public int getAnswerCount() {
        return mi_answercount;
    }

    public void setAnswerScore(int iscore) {
        mi_answerscore = iscore;
    }

    public int getAnswerScore() {
        return mi_answerscore;
    }

    public void setExAnswerCount(int icount) {
        mi_exanswercount = icount;
    }

    public int getExAnswerCount() {
        return mi_exanswercount;
    }

    public void setAskCount(int icount) {
        mi_askcount = icount;
    }

    public int getAskCount() {
        return mi_askcount;
    }

    public void setTalkMsgCount(int icount) {
        mi_talkmsgcount = icount;
    }

    public int getTalkMsgCount() {
        return mi_talkmsgcount;
    }

    public void setFansCount(int icount) {
        mi_fanscount = icount;
    }

    public int getFansCount() {
        return mi_fanscount;
    }

    public void setScareInfoCount(int icount) {
        mi_scareinfocount = icount;
    }

    public int getScareInfoCount() {
        return mi_scareinfocount;
    }

    public void setUserServImgPath(String strServImgPath) {
        mstr_LocalUserServImgPath = strServImgPath;
    }

    public String getUserServImgPath() {
        // Never returns null: an unset path reads as an empty string, which getUserImgWholeURL
        // treats as having no image.
        return (mstr_LocalUserServImgPath == null) ? "" : mstr_LocalUserServImgPath;
    }

    public void setDnLoadApkState(boolean bIsDnLoading) {
        mb_isDnloadingApk = bIsDnLoading;
    }

    public void setDnLoadWriteDbState(boolean bIsDnLoading)
    {
        mb_isDnloadWriteDB = bIsDnLoading;
    }

    /**
     * Nothing is opened here: the type picks which download service to start, and any value other
     * than DNLOAD_TYPE_APK or DNLOAD_TYPE_WRITEDB is ignored.
     */
    public void OpenLinkUseMobileWeb(String strLink,Context context,int iDnType) {
        //跳转，指定跳转连接
        switch(iDnType)
        {
            case DNLOAD_TYPE_APK:
                dnLoadApkFromServer(strLink,context);
                break;
            case DNLOAD_TYPE_WRITEDB:
                dnLoadWriteDBFromServer(strLink,context);
                break;
        }
    }

    private void dnLoadWriteDBFromServer(String strLink,Context context){
        // A second request while mb_isDnloadWriteDB is set is dropped without any message, unlike
        // the APK path, which shows a toast.
        if(!mb_isDnloadWriteDB)
        {
            // The flag is raised before startService so a request that follows right after this
            // one already sees the download as busy.
            mb_isDnloadWriteDB = true;
            Intent intent = new Intent(context, DnWriteDbService.class);
            intent.putExtra(LINK_KEY, strLink);
            context.startService(intent);
        }
    }

    private void dnLoadApkFromServer(String strLink,Context context)
    {
        // While an APK download is flagged, a repeat request only shows a toast and starts no
        // second service.
        if (mb_isDnloadingApk) {
            String strTip = "  作文帮已经在下载  ";
            ToastUtil toastUtil = new ToastUtil();
            toastUtil.Short(context, strTip).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
        }
        else {
            mb_isDnloadingApk = true;
            Intent intent = new Intent(context, DnLoadApkService.class);
            intent.putExtra(LINK_KEY, strLink);
            context.startService(intent);
            String strTip = "  作文帮进入后台下载  ";
            ToastUtil toastUtil = new ToastUtil();
            toastUtil.Short(context, strTip).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
        }
    }

    public String getBaiduLinkConfig(Context context, Resources res) {
        String strLinkKey = res.getString(R.string.baidukey);
        String strCfgFile = res.getString(R.string.config_file);
        SharedPreferences preferences = context.getSharedPreferences(strCfgFile, context.MODE_PRIVATE);
        // Falls back to BAIDULINK when nothing is stored under the R.string.baidukey key.
        return preferences.getString(strLinkKey, BAIDULINK);
    }

    //添加一个搜索百度的连接地址，例如 https://www.baidu.com/s?wd="
    public void setBaiduLinkConfig(Context context, Resources res, String strLinkVal) {
        String strLinkKey = res.getString(R.string.baidukey);
        String strCfgFile = res.getString(R.string.config_file);
        SharedPreferences preferences = context.getSharedPreferences(strCfgFile, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(strLinkKey, strLinkVal);
        // commit() writes synchronously, so the new link is stored by the time this returns.
        editor.commit();
    }

    public void addReadTimes() {
        mi_ReadTimes += 1;
    }

    //满多少次，判断是否弹出广告。
    public int getReadTimes(int modmath) {
        // Returns the count modulo modmath when modmath is above 1, and the raw count otherwise,
        // so 0, 1 or a negative value disables folding. Example: mi_ReadTimes 7 and modmath 3 give
        // 7 - (7/3)*3 = 7 - 6 = 1; a result of 0 marks every third read.
        int iReturnVal = mi_ReadTimes;
        if (modmath > 1) {
            iReturnVal -= (iReturnVal / modmath) * modmath;
        }
        return iReturnVal;
    }

    public void addSearchTimes() {
        mi_SearchTimes += 1;
    }

    //满多少次，判断是否弹出广告。
    public int getSearchTimes(int modmath) {
        // Same folding as getReadTimes, applied to the search counter: with mi_SearchTimes 6 and
        // modmath 3 the result is 0.
        int iReturnVal = mi_SearchTimes;
        if (modmath > 1) {
            iReturnVal -= (iReturnVal / modmath) * modmath;
        }
        return iReturnVal;
    }

    public void setArticalCount(int iCount) {
        mi_ArticalCount = iCount;
    }

    public int getArticalCount() {
        return mi_ArticalCount;
    }

    public SQLiteDatabase getDatabase() {
        return mdb_WriteDatabase;
    }

    public void setDatabase(SQLiteDatabase db) {
        mdb_WriteDatabase = db;
    }

    public String getDBFileName() {
        return mstr_DBFileName;
    }

    public void setDBFileName(String strDBFileName) {
        mstr_DBFileName = strDBFileName;
    }

    public String getUserID(){
        return mstr_PersonId;
    }

    public void setUserID(String userID){
        mstr_PersonId = userID;
    }

    /**
     * Null or empty text is ignored without opening the database; otherwise one row is inserted
     * per call, with no check for an existing equal row.
     */
    public void addStoreArticaltoDB(Context context,String strArtical){
        if(strArtical != null && strArtical.length() > 0) {
            MyOpenHelper mSqlHelper = new MyOpenHelper(context);
            // A fresh helper and connection per call, closed after the insert; mdb_WriteDatabase
            // is not involved.
            SQLiteDatabase mStoreImgDB = mSqlHelper.getReadableDatabase();
            if (mStoreImgDB != null) {
                ContentValues values = new ContentValues();
                values.put("article",strArtical);
                mStoreImgDB.insert("StoreArticle", null, values);
                mStoreImgDB.close();
            }
        }
    }

    public void removeStoreArticalfromDB(Context context,String strArtical){
        if(strArtical != null && strArtical.length() > 0) {
            MyOpenHelper mSqlHelper = new MyOpenHelper(context);
            SQLiteDatabase mStoreImgDB = mSqlHelper.getReadableDatabase();
            if (mStoreImgDB != null) {
                // An exact match, so % and _ inside strArtical are plain characters.
                String strSQLWhere = "article = ?";
                // Removes every row whose article equals the text, so repeated inserts of the same
                // text all go at once.
                mStoreImgDB.delete("StoreArticle" ,strSQLWhere,new String[]{strArtical});
                mStoreImgDB.close();
            }
        }
    }

    /**
     * True only when at least one row equals strArtical; null or empty input returns false without
     * opening the database.
     */
    public boolean isStoreArticalValidinDB(Context context,String strArtical){
        boolean isValid = false;
        if(strArtical != null && strArtical.length() > 0) {
            MyOpenHelper mSqlHelper = new MyOpenHelper(context);
            SQLiteDatabase mStoreImgDB = mSqlHelper.getReadableDatabase();
            // Same exact match as removeStoreArticalfromDB.
            String strSQLWhere = "article = ?";
            if (mStoreImgDB != null) {
                Cursor cursor = mStoreImgDB.query("StoreArticle",
                        null, strSQLWhere, new String[]{strArtical}, null, null, null);
                if(cursor != null)
                {
                    if(cursor.getCount() > 0) {
                        isValid = true;
                    }
                    cursor.close();
                }
            }
            // Closed outside the query block so the connection is released whether or not a cursor
            // came back.
            if(mStoreImgDB != null) {
                mStoreImgDB.close();
            }
        }
        else
        {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Fills and returns the caller's own set rather than a new one; a null set returns null
     * without touching the database. As it is a Set, repeated rows of the same text collapse into
     * one entry, and entries already present are kept.
     */
    public Set<String> getStoreArticalsfromDB(Context context,Set<String> setArticals){
        if(setArticals != null)
        {
            MyOpenHelper mSqlHelper = new MyOpenHelper(context);
            SQLiteDatabase mStoreImgDB = mSqlHelper.getReadableDatabase();
            if (mStoreImgDB != null) {
                Cursor cursor = mStoreImgDB.query("StoreArticle",
                        null, null, null, null, null, null);
                if(cursor != null)
                {
                    boolean bHaveData = cursor.moveToFirst();
                    // Looked up once before the loop; every row is then read by that index.
                    int icol = cursor.getColumnIndex("article");
                    while(bHaveData){
                        String strArticle = cursor.getString(icol);
                        setArticals.add(strArticle);
                        bHaveData = cursor.moveToNext();
                    }
                    cursor.close();
                }
                mStoreImgDB.close();
            }
        }
        return setArticals;
    }

    /**
     * Inserts every member as a new row without clearing the table or checking for rows already
     * there, so writing back a set read by getStoreArticalsfromDB stores those articles again.
     */
    public void setStoreArticalstoDB(Context context,Set<String> setArticals){
        if(setArticals != null)
        {
            MyOpenHelper mSqlHelper = new MyOpenHelper(context);
            SQLiteDatabase mStoreImgDB = mSqlHelper.getReadableDatabase();
            if (mStoreImgDB != null) {
                for (String strArtical : setArticals) {
                    ContentValues values = new ContentValues();
                    values.put("article",strArtical);
                    mStoreImgDB.insert("StoreArticle", null, values);
                }
                mStoreImgDB.close();
            }
        }
    }

    //DBPath="/data/data/"+应用程序的包名+"/databases/"
    public String getSystemDBFilePath(Context content, String strDBName) {
        // Returns the full file path from getDatabasePath, e.g. .../databases/a.db for strDBName
        // a.db; an empty string stands for no path.
        String strSysDBFilePath = "";
        File fpath = content.getDatabasePath(strDBName);
        if (fpath != null) {
            strSysDBFilePath = fpath.getPath();
        }
        return strSysDBFilePath;
    }

    //DBPath="/data/data/"+应用程序的包名+"/databases/"
    public String getSystemDBPath(Context content, String strDBName) {
        // Unlike getSystemDBFilePath, keeps only the parent directory: .../databases for strDBName
        // a.db.
        String strSysDBPath = "";
        File fpath = content.getDatabasePath(strDBName);
        if (fpath != null) {
            strSysDBPath = fpath.getParent();
        }
        return strSysDBPath;
    }

    /**
     * Also true for a directory, since File.exists does not tell files from folders.
     */
    public boolean isFileExist(String strPathFileName) {
        File filepath = new File(strPathFileName);
        if (filepath.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes depth first: a directory's children go before the directory itself, because
     * File.delete fails on a non-empty directory. A path that is neither file nor directory, such
     * as one that does not exist, is left alone; delete results are not checked, so an entry that
     * fails to delete stays, and so do its parents.
     */
    public void RecursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            // listFiles returns null when the directory cannot be listed; that case is handled
            // like an empty directory, and only the delete is tried.
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                RecursionDeleteFile(f);
            }
            file.delete();
        }
    }

    //取URL中第一个"?"之后 key=value 形式参数的值，参数之间以"&"分隔
    public static String getURLValueByKey(String url, String key) {
        String result = "";
        if (url == null || key == null) {
            return result;
        }
        int index = url.indexOf("?");
        String[] keyValue = url.substring(index + 1).split("&");
        for (String str : keyValue) {
            // Matching on key plus '=' keeps key a from taking the value of a parameter named ab;
            // the first matching piece wins.
            if (str.startsWith(key + "=")) {
                result = str.replace(key + "=", "");
                break;
            }
        }
        return result;
    }

    //从strValues中取出strKey匹配的值val。分号是截止符号。strValues格式为strKey1=value1;strKey2=value2;strKey3=value3
    public static String getValueByKey(String strValues, String strKey) {
        String strVal = "";
        if (strValues != null && strValues.length() > 0 && strKey != null && strKey.length() > 0) {
            String strTempKey = strKey + "=";
            // Example: in answerscore=5;score=9 with key score, the first hit is at index 6, right
            // after the letter r, so the search resumes from 7 and stops at 14, after ';'. Adding
            // the key length gives 20; no ';' follows, so the result is 9. A hit at index 0 is
            // accepted at once.
            int ikeyPos = strValues.indexOf(strTempKey);
            // A match inside a longer key, such as "score=" in "answerscore=", is passed over.
            while (ikeyPos > 0 && Character.isLetterOrDigit(strValues.charAt(ikeyPos - 1))) {
                ikeyPos = strValues.indexOf(strTempKey, ikeyPos + 1);
            }
            // A key never found, or found only inside longer keys, leaves -1 here and an empty
            // result, which looks the same as a present key with an empty value such as k=;.
            if (ikeyPos >= 0) {
                ikeyPos += strTempKey.length();
                int ikeyEndPos = strValues.indexOf(";", ikeyPos);
                // The last value may end the string without its ";".
                if (ikeyEndPos > 0) {
                    strVal = strValues.substring(ikeyPos, ikeyEndPos);
                } else {
                    strVal = strValues.substring(ikeyPos);
                }
            }
        }
        return strVal;
    }

    public static void PopDebugInfo(Context content,String strDebugKey,String strInfo){
        // The dialog appears only when the R.bool.CAN_APP_DEBUG resource is true; otherwise the
        // call does nothing. AlertDialog needs a context that can show windows, such as an
        // Activity.
        boolean bControl = content.getResources().getBoolean(R.bool.CAN_APP_DEBUG);
        if(bControl)
        {
            String s="";
            if(strInfo != null && strInfo.length() > 0)
            {
                s = strInfo;
            }
            new AlertDialog.Builder(content)
                    .setMessage(strDebugKey + s)
                    .show();
        }
    }

    /**
     * Needs at least one character, all ASCII digits 0-9: 123 is true, while null, empty, -1, 1.5
     * and 12a are false. The pattern itself also matches zero digits, so the length check is what
     * rejects the empty string.
     */
    public static boolean isNumeric(String str){
        boolean bRegular = false;
        if(str != null && str.length() > 0) {
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(str);
            if (isNum.matches()) {
                return true;
            } else {
                return false;
            }
        }
        else
        {
            bRegular = false;
        }
        return bRegular ;
    }

    /**
     * Returns the id saved under R.string.user_key in the config file, or an empty string when
     * none was saved; no method in this class writes that key.
     */
    public static String getLocalUserId(Context context){
        String strCfgFile = context.getResources().getString(R.string.config_file);
        SharedPreferences preferences = context.getSharedPreferences(strCfgFile, context.MODE_PRIVATE);
        String strUserKey = context.getResources().getString(R.string.user_key);
        return preferences.getString(strUserKey, "");
    }

    /**
     * Concatenates ZWB, the current time in milliseconds, a random 0-99 without padding and a
     * yyyy-MM-dd_HH:mm:ss local time. Example: time 1000 and random 7 give ZWB10007 followed by
     * the time text; because the random part is unpadded, ids vary in length.
     */
    public static String createUserId(){
        StringBuilder sb = new StringBuilder("ZWB");
        long cursystime = System.currentTimeMillis();
        Random rd=new Random();
        int i = rd.nextInt(100);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String strDate = sDateFormat.format(new Date());
        sb.append(cursystime).append(i).append(strDate);
        return sb.toString();
    }

    //获取客户端使用的图片的完整路径
    public static String getUserImgWholeURL(Resources res,String strServUserImgPath)
    {
        // Plain concatenation with no separator added, so the R.string.img_ip_address prefix and
        // the stored path must between them supply any '/'; an absent path gives an empty string,
        // not the bare prefix.
        String strWholeURL;
        if(strServUserImgPath != null && strServUserImgPath.length() > 0)
        {
            strWholeURL = res.getString(R.string.img_ip_address);
            strWholeURL += strServUserImgPath;
        }
        else
        {
            strWholeURL = "";
        }
        return strWholeURL;
    }

    /**
     * Exceptions are printed and swallowed; a failed copy leaves no target behind. An existing
     * target is overwritten.
     */
    public static void copyFile(File source,File target){
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        int len = 0;
        byte[] buffer = new byte[1024];
        try {
            fileInputStream = new FileInputStream(source);
            fileOutputStream = new FileOutputStream(target);
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while((len=fileInputStream.read(buffer))>0){
                fileOutputStream.write(buffer,0,len);
            }
            fileOutputStream.flush();

        }catch (Exception e){
            // If the source cannot be opened, the output stream is never created, so an existing
            // target stays as it was.
            e.printStackTrace();
            // The target was already emptied by the open; a part copy is not left in its place.
            if (fileOutputStream != null)
                target.delete();
        }finally {
            // The streams are closed in separate try blocks so a failure closing the input still
            // lets the output close.
            if (fileInputStream!=null){
                try {
                    fileInputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            if (fileOutputStream!=null){
                try {
                    fileOutputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0 when nothing was saved, while getLocalVerNameFromCfg falls back to 1.0; both use
     * the same config file as the search link and user id.
     */
    public static int getLocalVersionFromCfg(Context mContext,Resources res){
        String strCfgFile = res.getString(R.string.config_file);
        String  strVerKey = res.getString(R.string.local_version);
        SharedPreferences preferences = mContext.getSharedPreferences(strCfgFile, mContext.MODE_PRIVATE);
        return preferences.getInt(strVerKey, 0);
    }

    public static String getLocalVerNameFromCfg(Context mContext,Resources res){
        String strCfgFile = res.getString(R.string.config_file);
        String  strVerKey = res.getString(R.string.local_vername);
        SharedPreferences preferences = mContext.getSharedPreferences(strCfgFile, mContext.MODE_PRIVATE);
        return preferences.getString(strVerKey, "1.0");
    }

    /**
     * Pairs with getLocalVersionFromCfg under the same key; commit() writes synchronously.
     */
    public static void saveLocalVersionToCfg(Context mContext,Resources res,int Version){
        String strCfgFile = res.getString(R.string.config_file);
        String  strVerKey = res.getString(R.string.local_version);
        SharedPreferences preferences = mContext.getSharedPreferences(strCfgFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strVerKey, Version);
        editor.commit();
    }

    public static void saveLocalVerNameToCfg(Context mContext,Resources res,String VerName){
        String strCfgFile = res.getString(R.string.config_file);
        String  strVerKey = res.getString(R.string.local_vername);
        SharedPreferences preferences = mContext.getSharedPreferences(strCfgFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(strVerKey, VerName);
        editor.commit();
    }

    /**
     * Returns 0 when the package cannot be found, the same value getLocalVersionFromCfg gives when
     * nothing is saved.
     */
    public static int getVersionCode(Context mContext) {
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    //获取版本名字
    public static String getVerName(Context context) {
        // An empty name means the package lookup failed.
        String verName = "";
        try {
            verName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Below API 23 this returns PackageManager.PERMISSION_GRANTED, because permissions there are
     * granted at install.
     */
    public static int verifyPhoneState(Activity activity) {
        // Compare the result with PERMISSION_GRANTED; on API 23 and up the current grant state is
        // read on each call.
        int permission = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检测是否有读取手机状态的权限
            permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE);
        }
        return permission;
    }

    /**
     * On API 23 and up this only shows the system prompt; the answer arrives later in the
     * Activity's onRequestPermissionsResult with REQUEST_PHONE_STATE as the request code. Below 23
     * it does nothing.
     */
    public static void requestPhoneStatePermission(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //申请读取手机状态的权限，会弹出对话框
            ActivityCompat.requestPermissions(activity, PERMISSIONS_PHONE, REQUEST_PHONE_STATE);
        }
    }

    public static String getPhoneDeviceId(Context context) {
        PhoneInfo pi = new PhoneInfo(context);
        return pi.getDeviceInfo();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, although requestStoragePermissions asks for two
     * permissions.
     */
    public static int verifyStoragePermissions(Activity activity) {
        int permission = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检测是否有写的权限
            permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permission;
    }

    /**
     * The answer comes back under REQUEST_EXTERNAL_STORAGE in the Activity's permission callback;
     * below API 23 nothing is requested.
     */
    public static void requestStoragePermissions(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //没有写的权限，去申请写的权限，会弹出对话框
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Held in memory only, 0 by default; this class gives the values no meaning of its own.
     */
    public void setAdverseType(int iAdType){
        mi_AdverseType = iAdType;
    }

    public int getAdverseType(){
        return mi_AdverseType;
    }

}
