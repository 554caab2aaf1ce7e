/*
 * Chat screen that downloads one page of conversation messages from a server, parses the
 * '<br>'-separated response into maps for TalkListAdapter, and lets the local user post new
 * messages. Network calls run on plain background threads and report back through msgHandler,
 * which runs on the main thread and is the only place server data reaches the list. The talk type
 * read from the intent decides three things: whether a receiver uid is sent, whether the input row
 * is hidden, and whether tapping an avatar opens a profile. A successful send sets a flag that
 * onDestroy turns into one stored score point, but only when a network name is saved.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the click listener of both buttons; onClick tells them apart by view id.
 */
public class TalkCenterActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes passed from the worker threads to msgHandler; their values only need to be
     * distinct from each other.
     */
    private static final int MSG_LOAD_OK  = 2020;
    private static final int MSG_LOAD_NOK = 2021;
    private static final int MSG_SEND_OK  = 1010;
    private static final int MSG_SEND_NOK = 1011;
    private static final int MSG_RELOAD_OK = 3030;

    /**
     * Separator that ends each message record in the server response; text after the last
     * separator is never parsed as a message.
     */
    static final String MSG_FLIT_KEY = "<br>";  //消息分隔关键字
    /**
     * Shared by reference with talkListAdapter, so every change must happen on the main thread and
     * be followed by a notify call.
     */
    private ArrayList<HashMap<String,String>> msgListData; //消息列表数据
    private TalkListAdapter talkListAdapter; //消息适配器
    private EditText et_talk_input;  //输入View
    private Button btn_talk_send;      // 【发送】按钮
    private Button btn_talk_return;   // 【返回】按钮
    private RecyclerView lv_talk_content;   //消息列表View
    private Handler  msgHandler;  // Handler 消息处理类
    /**
     * Sent as the page parameter by load_Content; init_UI sets it to 1, so init_UI must run first.
     */
    private int mi_loadpage;   //  加载页数
    /**
     * View that takes the focus in onResume, so the input field does not start focused.
     */
    private View focus;         // 保使窗口失去焦点

    /**
     * Set only by msgHandler on MSG_SEND_OK and read once in onDestroy.
     */
    private boolean mb_canGiveScore; // 发消息成功，可以在关闭对话框时奖励积分
    /**
     * Cached once in onCreate; showMsgList compares each record's senduid against it to choose the
     * bubble side.
     */
    private String mstr_LocalUid;  // 本地用户ID
    private String mstr_talkType; //对话是和全体用户对话，还是和指定用户对话

    // 对话对方的用户信息
    private Bundle mbdl_UserData; // 收到的用户信息

    // 广告
    private BannerView bv;
    private ViewGroup bannerContainer;
    private InterstitialAD iad;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_talkcenter);

        // 保使窗口失去焦点
        focus = this.findViewById(R.id.talkfocus);

        //获取消息，指出是旨在和某人沟通，还是不针对特定的人
        Intent intent = getIntent();
        // The extra is a Bundle stored under the key "userid"; it is null when the caller did not
        // pass one, and later code checks for that.
        this.mbdl_UserData = intent.getBundleExtra("userid");
        this.mstr_talkType =
                intent.getStringExtra(this.getResources().getString(R.string.talk_cennter_type));
        // 如果获取不到，默认为一对一方式
        if(this.mstr_talkType == null || this.mstr_talkType.length() <= 0)
        {
            // An absent or empty type falls back to one-to-one talk, so mstr_talkType is never
            // null after this point.
            this.mstr_talkType = this.getResources().getString(R.string.talk_type_single);
        }
        // 获取本地用户Id(不必每次都去取）
        this.mstr_LocalUid = this.getLocalUserId();


        // Created on the main thread in onCreate, so this Handler is bound to the main looper and
        // handleMessage runs there. Worker threads therefore post their results here instead of
        // touching views or the list themselves.
        this.msgHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    // Only records success. onClick has already shown the message, and the
                    // response body in msg.obj is not used.
                    case MSG_SEND_OK:
                        {
                            // 发送消息成功，可以在关闭时加分
                            mb_canGiveScore = true;
                        }

                        break;
                    // A failed send leaves the locally inserted message in the list; only a toast
                    // is shown.
                    case MSG_SEND_NOK:
                        Toast.makeText(TalkCenterActivity.this, "send MSG failed!", Toast.LENGTH_SHORT).show();

                        break;
                    // msg.obj holds the trimmed response body. Its records are added to the
                    // existing list rather than replacing it.
                    case MSG_LOAD_OK:
                        {
                            String strMsgListData = (String) msg.obj;
                            showMsgList(strMsgListData);
                        }

                        break;
                    case MSG_LOAD_NOK:
                        Toast.makeText(TalkCenterActivity.this, "load MSG failed!", Toast.LENGTH_SHORT).show();
                        break;
                    // Compares the server's talkmsgcount with the count saved in preferences. Only
                    // when the server reports more is the list cleared and rebuilt from this same
                    // response, and the new count written. For example, saved 5 and received 7
                    // rebuilds the list and stores 7; received 5 changes nothing.
                    case MSG_RELOAD_OK:
                        {
                            // 重新取数据成功的话，需要对照一下消息个数，看是不是有新消息没有取到
                            String strMsgRecvInfo = (String) msg.obj;

                            String strMsgRecvCount =  CacheInfoMgr.getValueByKey(strMsgRecvInfo, "talkmsgcount");
                            //获取消息数
                            int     iMsgRecvCount = Integer.parseInt(strMsgRecvCount);

                            if(iMsgRecvCount > getLocalTalkMsgCount()) {
                                // 清空后重新加载全部消息
                                msgListData.clear();
                                //重新加载
                                showMsgList(strMsgRecvInfo);
                                // 存一下新数据的个数
                                CacheInfoMgr.Instance().setTalkMsgCount(iMsgRecvCount);
                                // saveNewTalkMsgCount reads the count back from CacheInfoMgr, so
                                // setTalkMsgCount must run before it.
                                saveNewTalkMsgCount();
                            }
                        }
                        break;
                }
            }
        };

        // 初始化UI
        init_UI();

        // Must follow init_UI, because the loaded result is written into msgListData and
        // talkListAdapter, which init_UI creates.
        load_Content();

        // 刷新计数
        CacheInfoMgr.Instance().addReadTimes();

        // 显示广告
        bannerContainer = (ViewGroup)this.findViewById(R.id.talk_banner_container);
        // bannerContainer must be assigned first, because initBanner adds the banner view to it.
        showAdvertisement();
    }

    /**
     * The banner is created only when the ad type from CacheInfoMgr is 2 or more; otherwise bv
     * stays null.
     */
    private void showAdvertisement() {
        // 显示广告
        int iBannerAds = CacheInfoMgr.Instance().getAdverseType();
        if(iBannerAds >= 2) {
            initBanner();
            bv.loadAD();
            Log.i("AD_DEMO", "调用loadAD");
        }
    }

    // 初始化Banner广告
    private void initBanner() {
        String strAppId = getResources().getString(R.string.app_ad_id);
        String strBannerAdId = getResources().getString(R.string.banner_ad_id);
        // The banner needs the app id and the banner slot id, both read from string resources.
        bv = new BannerView(this, ADSize.BANNER, strAppId, strBannerAdId);

        // 轮询间隔设置
        bv.setRefresh(30);

        // The listener only logs results, so a failed ad load leaves the container empty without
        // affecting the chat.
        bv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onNoAD(AdError error) {
                Log.i(
                        "AD_DEMO",
                        String.format("Banner onNoAD，eCode = %d, eMsg = %s", error.getErrorCode(),
                                error.getErrorMsg()));
            }
            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });
        // The banner becomes visible by being added to the container view taken from the layout.
        bannerContainer.addView(bv);
    }

    // 显示消息列表
    private void showMsgList(String data) {
        // 为空、没收到新数据
        if(data == null || data.length() <= 0)
            return;

        // 缓存服务器中当前用户的图片位置
        String strServUserImgPath = CacheInfoMgr.getValueByKey(data,"imgurl");
        // 当前用户本地缓存图片地址
        CacheInfoMgr.Instance().setUserServImgPath(strServUserImgPath);

        // 找第一个分隔参数对
        int iOneMsg = data.indexOf(MSG_FLIT_KEY);
        // 找到了MSG_FLIT_KEY
        while(iOneMsg >= 0  && data.length() > 0)
        {
            // 取一条消息
            String oneMsgInfo = data.substring(0, iOneMsg);

            // 取余下部分
            data = data.substring(iOneMsg + MSG_FLIT_KEY.length());

            // Each pass cuts the text before the next '<br>' off as one record and keeps the rest.
            // For example, 'A<br>B<br>' yields A, then B, and leaves an empty string. Any text
            // after the final '<br>' is never parsed. The imgurl read before the loop comes from
            // the whole response and is cached as the local user's server image path.
            HashMap<String, String> mapData = new HashMap<String, String>();

            //获取消息发送者的uid
            String strSendUid = CacheInfoMgr.getValueByKey(oneMsgInfo,"senduid").trim();
            //获取消息接收者的uid
            String strRecvUid = CacheInfoMgr.getValueByKey(oneMsgInfo,"recvuid").trim();
            //获取消息发送者的图片地址
            String strSendUserImg = CacheInfoMgr.getValueByKey(oneMsgInfo,"senduserimg").trim();
            //获取消息接收者的图片地址
            String strRecvUserImg = CacheInfoMgr.getValueByKey(oneMsgInfo,"recvuserimg").trim();

            // A record counts as sent only when its senduid equals the local uid. Uid and image
            // always come from the sender, so a received bubble shows the sender's avatar.
            String   strMsgType = TalkListAdapter.MSG_TYPE_SEND;
            String   strUid = strSendUid;
            String   strUserImg = strSendUserImg;
            if(!this.mstr_LocalUid.equals(strSendUid))
            {
                strMsgType = TalkListAdapter.MSG_TYPE_REVC;
            }
            mapData.put(TalkListAdapter.KEY_MSG_TYPE, strMsgType); //KEY_MSG_TYPE 消息类型
            mapData.put(TalkListAdapter.KEY_IMG_URL, strUserImg);  //KEY_IMG_URL 发送者头像的图片地址
            mapData.put(TalkListAdapter.KEY_MSG_UID, strUid);      //KEY_MSG_UID 添加用户的uid


            String strMsg = CacheInfoMgr.getValueByKey(oneMsgInfo,"msg").trim();
            mapData.put(TalkListAdapter.KEY_MSG_CNT, strMsg);

            String strDateTime = CacheInfoMgr.getValueByKey(oneMsgInfo, "talkdate").trim();
            mapData.put(TalkListAdapter.KEY_MSG_TIME, strDateTime);



            // In group talk the row gets TYPE_POP_UINFO, so tapping the avatar opens the sender's
            // profile; an empty value disables that.
            if(this.mstr_talkType.equals(this.getResources().getString(R.string.talk_type_all))) {
                mapData.put(TalkListAdapter.KEY_POP_INFOTYPE, TalkListAdapter.TYPE_POP_UINFO);
            }
            else {
                mapData.put(TalkListAdapter.KEY_POP_INFOTYPE, "");
            }
            // Inserting at index 0 reverses the response order. Records A then B become the list
            // B, A, so the first record of the response ends up last, where the scroll below goes.
            msgListData.add(0, mapData);

            // 获取下一条
            iOneMsg = data.indexOf(MSG_FLIT_KEY);
        }

        // 数据刷新
        talkListAdapter.notifyDataSetChanged();
        // 定位到最新消息位置
        if(msgListData.size() > 0)
        {
            // The size check avoids scrolling to position -1 when nothing was parsed.
            lv_talk_content.smoothScrollToPosition(msgListData.size() - 1);
        }
    }

    /**
     * Returns the count last stored by saveNewTalkMsgCount, or 0 if nothing has been stored yet.
     */
    private int getLocalTalkMsgCount() {
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = this.getSharedPreferences(strCfgFile,
                MODE_PRIVATE);
        String strTalkMsgNumKey = getResources().getString(R.string.talk_msg_count);
        int iLocalTalkMsgNum = preferences.getInt(strTalkMsgNumKey, 0);
        return iLocalTalkMsgNum;
    }

    private void saveNewTalkMsgCount() {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strTalkMsgKey = getResources().getString(R.string.talk_msg_count);
        SharedPreferences preferences = this.getSharedPreferences(strCfgFile,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strTalkMsgKey, CacheInfoMgr.Instance().getTalkMsgCount());
        // commit writes synchronously on the calling thread, here the main thread; its boolean
        // result is ignored.
        editor.commit();
    }

    private void init_UI()
    {
        // Both fields are reset here, so init_UI must run exactly once, before load_Content and
        // before any send result arrives.
        this.mi_loadpage = 1;       //初始加载页数
        this.mb_canGiveScore = false; // 默认不能给分

        // 发送文本
        this.et_talk_input = (EditText)this.findViewById(R.id.et_talk_input);
        // 【发送】按钮
        this.btn_talk_send = (Button)this.findViewById(R.id.btn_talk_send);
        // 【返回】按钮
        this.btn_talk_return = (Button)this.findViewById(R.id.btn_talk_return);


        // 按钮点击监听
        this.btn_talk_send.setOnClickListener(this);
        this.btn_talk_return.setOnClickListener(this);

        // 按下时切换按钮颜色
        this.btn_talk_send.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        btn_talk_send.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_talk_send.setTextColor(Color.BLACK);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the button still fires onClick
                // while its text colour changes.
                return false;
            }
        });
        this.btn_talk_return.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        btn_talk_return.setBackgroundColor(Color.GREEN);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn_talk_return.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                // Same pattern as the send button, but it changes the background colour instead of
                // the text colour.
                return false;
            }
        });

        //消息列表
        this.lv_talk_content = (RecyclerView)this.findViewById(R.id.lv_talk_content);

        //线性排列消息
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.lv_talk_content.setLayoutManager(layoutManager);

        // The same list instance is handed to the adapter, so later adds in showMsgList and
        // onClick appear after notifyDataSetChanged.
        this.msgListData =  new ArrayList<>();
        this.talkListAdapter = new TalkListAdapter(this, msgListData);
        this.lv_talk_content.setAdapter(this.talkListAdapter);

        //如果是全体聊，则不需要发送功能
        if(this.mstr_talkType.equals(this.getResources().getString(R.string.talk_type_all)))
        {
            // With both views hidden in group talk, the send branch of onClick can be reached only
            // for other talk types.
            this.et_talk_input.setVisibility(View.GONE);
            this.btn_talk_send.setVisibility(View.GONE);
        }
    }

    /**
     * 加载数据
     */
    private void load_Content()
    {
        // For local uid u1, receiver u2 and page 1, the request becomes the link plus
        // '?userid1=u1&userid2=u2&page=1'. The receiver stays empty unless the type is single and
        // user data exists. The literal "null" is used when the bundle lacks "userid".
        String strLoadLink = this.getResources().getString(R.string.get_talkmsg_asp);

        String strSendUid = getLocalUserId();// 本地UID
        // Without a stored local uid, no request is made and the list stays empty.
        if(strSendUid != null && strSendUid.length() > 0)
        {
            String strRecvUid = "";
            if(this.mstr_talkType.equals(this.getResources().getString(R.string.talk_type_single))
                    && this.mbdl_UserData != null){
                strRecvUid = this.mbdl_UserData.getString("userid", "null");//接收用户的uid
            }
            //收发人的uid
            StringBuilder sb = new StringBuilder(strLoadLink);
            sb.append("?userid1=").append(strSendUid).append("&userid2=").append(strRecvUid)
                    .append("&page=").append(this.mi_loadpage);
            // 在后台线程中下载
            DownLoad_Link_String(sb.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 获取焦点去掉
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        // Requesting focus on the helper view each time the screen resumes keeps the input field
        // from grabbing focus and opening the keyboard.
        focus.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Grants at most one point per activity instance, however many sends succeeded, and only
        // when a network name is saved. For example, a stored score of 4 becomes 5.
        if(this.mb_canGiveScore)
        {
            // 检查是否有登录账户名，有才能参与送分
            String strCfgFile = this.getResources().getString(R.string.config_file);
            SharedPreferences preferences = this.getSharedPreferences(strCfgFile,
                    MODE_PRIVATE);
            String strNetNameKey= this.getResources().getString(R.string.net_name);
            String strNetName = preferences.getString(strNetNameKey, null);
            if(strNetName != null && strNetName.length() > 0)
            {
                // 每次奖励1分
                String strScoreKey = this.getResources().getString(R.string.user_score_key);
                int score = preferences.getInt(strScoreKey, 0);
                score ++;  // 奖励1分
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(strScoreKey, score);
                editor.commit();

                String strTip = "  聊天赠送 1 个积分  ";
                // 退出时，显示一条Toast加以说明
                ToastUtil toastUtil = new ToastUtil();
                toastUtil.Short(this, strTip).setToastBackground(Color.WHITE, R.drawable.toast_radius)
                        .show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // The message is appended to the end of the list and shown before the server answers.
            // Its time comes from the device clock, and its avatar from the path cached by
            // showMsgList.
            case R.id.btn_talk_send:
                {
                    // 信息发送出去，取得文本，立即插入列表内容
                    String strMsg = this.et_talk_input.getText().toString().trim();
                    if(strMsg.length() > 0)
                    {

                        HashMap<String, String> mapData = new HashMap<String, String>();
                        String strUserImg = CacheInfoMgr.Instance().getUserServImgPath();
                        mapData.put(TalkListAdapter.KEY_IMG_URL, strUserImg);  // 显示本人的头像
                        mapData.put(TalkListAdapter.KEY_MSG_CNT, strMsg);
                        mapData.put(TalkListAdapter.KEY_MSG_TYPE,
                                TalkListAdapter.MSG_TYPE_SEND);
                        String strMsgTime = this.getLocalDateTime();  //显示本机时间
                        mapData.put(TalkListAdapter.KEY_MSG_TIME, strMsgTime);

                        String strSendUid = getLocalUserId();  //获取发送信息用户的uid
                        mapData.put(TalkListAdapter.KEY_MSG_UID, strSendUid);
                        this.msgListData.add(mapData);
                        this.talkListAdapter.notifyDataSetChanged();

                        // 定位到最新消息位置
                        this.lv_talk_content.smoothScrollToPosition(this.msgListData.size() - 1);

                        // 清空文本
                        this.et_talk_input.setText("");

                        // 保存到服务器
                        saveMsgtoServer(strMsg);
                    }
                }

                break;
            case R.id.btn_talk_return:

                // finish leads to onDestroy, where any earned score point is granted.
                this.finish();
                break;
        }
    }

    /**
     * 保存自己的消息到服务器
     * @param strMsg 消息内容
     */
    private void saveMsgtoServer(String strMsg) {
        // Empty input is already filtered by onClick; this repeats the check for any other caller.
        if(strMsg == null || strMsg.length() <= 0)
            return;

        final String strSendUid = this.getLocalUserId();

        final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath();

        // Opened without a user, as load_Content allows, the message has no receiver.
        final String strRecvUid = (this.mbdl_UserData == null) ? "" : this.mbdl_UserData.getString("userid", "");
        final String strRecvUserImg = (this.mbdl_UserData == null) ? "" : this.mbdl_UserData.getString("imgurl", "");

        // Final copies are needed because the anonymous Thread below captures these values.
        final String strSendMsg = strMsg;

        // 获取当下时间
        final String strMsgTime = this.getLocalDateTime();
        // 不必验证，直接发送
        new Thread()
        {
            @Override
            public void run() {
                // Each send uses a new thread and its own OkHttpClient with 15-second connect and
                // read timeouts. Any successful HTTP status counts as sent, whatever the body
                // contains.
                String strLink = getResources()
                        .getString(R.string.save_talkmsg_asp);

                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                // 15s timeout

                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();

                //参数添加
                FormBody formBody = new FormBody.Builder()
                        .add("senduid", strSendUid)
                        .add("senduserimg", strSendUserImg)
                        .add("recvuid", strRecvUid)
                        .add("recvuserimg", strRecvUserImg)
                        .add("msg", strSendMsg)
                        .add("talkdate", strMsgTime)
                        .build();

                Request request = new Request.Builder()
                        .post(formBody)
                        .url(strLink)
                        .build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful())
                    {
                        // string() reads the whole body and closes it, so no separate close is
                        // needed on this path.
                        String result = response.body().string();
                        result = result.trim();
                        Log.i("dev-result", result);
                        Message msg = msgHandler.obtainMessage();
                        msg.what = MSG_SEND_OK;
                        msg.obj = result;
                        msgHandler.sendMessage(msg);
                    }
                    else
                    {
                        // The unsuccessful response is closed explicitly so its connection is
                        // released.
                        response.close();
                        msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                }
            }
        }.start();
    }

    /**
     * 获取当前时间
     * @return
     */
    private String getLocalDateTime()
    {
        // 获取当前时间
        SimpleDateFormat sDateFormat    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Uses the device clock and default time zone, in the same pattern as the server's
        // talkdate values are displayed.
        String           strMsgTime     = sDateFormat.format(new java.util.Date());

        return  strMsgTime;
    }

    /**
     * 获取本地用户id
     * @return
     */
    private String getLocalUserId()
    {
        // Reads the uid saved in the config preferences, defaulting to an empty string. When it is
        // empty, the empty value is handed to CacheInfoMgr.PopDebugInfo before being returned.
        String strCfgFile = this.getResources().getString(R.string.config_file);
        SharedPreferences preferences = getSharedPreferences(strCfgFile,
                MODE_PRIVATE);
        // 取得用户ID的键
        String strUserKey= this.getResources().getString(R.string.user_key);
        String strUid = preferences.getString(strUserKey, "");

        if(strUid == null || strUid.length() <= 0)
        {
            CacheInfoMgr.PopDebugInfo(this, "TalkCenter-getLocalUserId-dev-UserID=", strUid);
        }

        return strUid;
    }

    /**
     * Builds the full avatar URL from the cached server path using
     * CacheInfoMgr.getUserImgWholeURL.
     */
    private String getLocalUserImgURL()
    {
        String strImgIPAdr = this.getResources().getString(R.string.img_ip_address);

        //服务器的用户图片路径
        String strUserImgServPath = CacheInfoMgr.Instance().getUserServImgPath();
        // 将服务器图片路径和网络地址拼接成图片的URL地址
        String strImgURL = CacheInfoMgr.getUserImgWholeURL(this.getResources(), strUserImgServPath);

        return strImgURL;
    }

    /**
     * Fetches strUrl on a new thread. It posts the trimmed body as MSG_LOAD_OK, or MSG_LOAD_NOK on
     * a non-success status or an IOException. All parsing is left to the main thread.
     */
    private void DownLoad_Link_String(final String strUrl)
    {
        new Thread()
        {
            @Override
            public void run() {

                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                // 15s timeout

                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful())
                    {
                        Message msg = msgHandler.obtainMessage();
                        msg.what = MSG_LOAD_OK;
                        String result = response.body().string();
                        result = result.trim();
                        msg.obj = result;
                        msgHandler.sendMessage(msg);
                    }
                    else
                    {
                        response.close();
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }
}
