/*
 * Drives the user-centre screen: rows that open other activities or a version dialog, and badge
 * labels showing what changed since the user last looked. For answer score, talk messages, fans
 * and scare info, an init method compares a count stored in the preferences file named by
 * R.string.config_file with the live count in CacheInfoMgr, shows the difference and sets a
 * matching mb_ flag. Clicking a row whose flag is set launches the activity, stores the live count
 * through the matching save method and reruns the init method, which clears the badge. The avatar
 * reloads on every resume.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ConFansListActivity;
import com.example.zhou.iwrite.FeedBackActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.TalkCenterActivity;
import com.example.zhou.iwrite.UserActivity;
import com.example.zhou.iwrite.UserScoreActivity;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

/**
 * Serves as the click listener for every button registered in init_UI and dispatches on the view
 * id.
 */
public class FragUserClass extends Fragment implements View.OnClickListener {
    private CircleImageView ibtn_reg_user;
    private Button btn_feedback, btn_my_care, btn_my_fans, btn_my_message;
    private Button btn_my_store, btn_user_score, btn_user_info, btn_dn_newver;
    private TextView tv_user_score, tv_message_count;
    private TextView tv_fans_num, tv_care_count;
    /**
     * Each of these four flags is reset to false and then set by its init method when the stored
     * count is below the live CacheInfoMgr count. onClick reads the flag to decide whether to save
     * the live count and redraw the badge, so a flag is only as fresh as the last init call.
     */
    private boolean mb_HaveNewFans;
    private boolean mb_HaveNewScareInfo;
    private boolean mb_HaveNewAnswerScore;
    private boolean mb_HaveNewTalkMsg;
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";

    /**
     * Row containers behind the buttons; the touch listeners tint these so the whole row gives
     * press feedback, not just the button.
     */
    private LinearLayout userinfo_layout, userscore_layout, store_layout;
    private LinearLayout newver_layout, msg_layout, fans_layout;
    private LinearLayout scare_layout, feedback_layout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflating with a null parent means the root element's layout_ attributes from the XML
        // are not applied as layout params.
        return inflater.inflate(R.layout.activity_usercenter, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The init methods below write into the views init_UI looks up, so it has to run before
        // them.
        init_UI(view);
        initUserScore();
        initTalkMsgCount();
        initFansCount();
        initScareCount();
        // The photo is loaded here and again in onResume, so on first display it loads twice.
        initUserPhoto();
    }

    private void init_UI(View view) {
        ibtn_reg_user = (CircleImageView) view.findViewById(R.id.ibtn_reg_user);
        btn_feedback = (Button) view.findViewById(R.id.btn_feedback);
        btn_my_care = (Button) view.findViewById(R.id.btn_my_care);
        btn_my_fans = (Button) view.findViewById(R.id.btn_my_fans);
        btn_my_message = (Button) view.findViewById(R.id.btn_my_message);
        btn_my_store = (Button) view.findViewById(R.id.btn_my_store);
        btn_user_score = (Button) view.findViewById(R.id.btn_user_score);
        btn_user_info = (Button) view.findViewById(R.id.btn_user_info);
        btn_dn_newver = (Button) view.findViewById(R.id.btn_dn_newver);
        tv_user_score = (TextView) view.findViewById(R.id.tv_user_score);
        tv_message_count = (TextView) view.findViewById(R.id.tv_message_count);
        tv_fans_num = (TextView) view.findViewById(R.id.tv_fans_num);
        tv_care_count = (TextView) view.findViewById(R.id.tv_care_count);

        userinfo_layout = (LinearLayout)view.findViewById(R.id.userinfo_layout);
        userscore_layout = (LinearLayout)view.findViewById(R.id.userscore_layout);
        store_layout = (LinearLayout)view.findViewById(R.id.store_layout);
        newver_layout = (LinearLayout)view.findViewById(R.id.newver_layout);
        msg_layout = (LinearLayout)view.findViewById(R.id.msg_layout);
        fans_layout = (LinearLayout)view.findViewById(R.id.fans_layout);
        scare_layout = (LinearLayout)view.findViewById(R.id.scare_layout);
        feedback_layout = (LinearLayout)view.findViewById(R.id.feedback_layout);

        // All clicks go to this fragment's onClick; ibtn_reg_user and btn_user_info end up on the
        // same screen.
        ibtn_reg_user.setOnClickListener(this);
        btn_feedback.setOnClickListener(this);
        btn_my_care.setOnClickListener(this);
        btn_my_fans.setOnClickListener(this);
        btn_my_message.setOnClickListener(this);
        btn_my_store.setOnClickListener(this);
        btn_user_score.setOnClickListener(this);
        btn_user_info.setOnClickListener(this);
        btn_dn_newver.setOnClickListener(this);


        // Each touch listener greys its row on ACTION_DOWN and restores white on ACTION_UP or
        // ACTION_CANCEL. Returning false leaves the event unconsumed, so the button still
        // processes it and onClick still fires; returning true would swallow the click.
        btn_feedback.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        feedback_layout.setBackgroundColor(Color.LTGRAY);
                        break;
                    // CANCEL is handled with UP so a press that is interrupted, for example by the
                    // parent taking the gesture, does not leave the row grey.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        feedback_layout.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Same pattern for the care button, tinting scare_layout.
        btn_my_care.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        scare_layout.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        scare_layout.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Same pattern for the fans row.
        btn_my_fans.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        fans_layout.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        fans_layout.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btn_my_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        msg_layout.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        msg_layout.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btn_my_store.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        store_layout.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        store_layout.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btn_user_score.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        userscore_layout.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        userscore_layout.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btn_user_info.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        userinfo_layout.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        userinfo_layout.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The new-version row gets the same feedback even though its click only shows a dialog.
        btn_dn_newver.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        newver_layout.setBackgroundColor(Color.LTGRAY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        newver_layout.setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only views registered in init_UI reach here; any other id falls through to default and
        // does nothing.
        switch (v.getId()){
            case R.id.btn_feedback:{
                Intent intent_feedback = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(intent_feedback);
            }
                break;
            // The avatar and the user-info row share one case, both opening RegUserActivity.
            case R.id.ibtn_reg_user:
            case R.id.btn_user_info:{
                Intent intent_reg = new Intent(getActivity(), RegUserActivity.class);
                startActivity(intent_reg);
            }
                break;
            case R.id.btn_user_score:{
                Intent intent_userscore = new Intent(getActivity(), UserScoreActivity.class);
                // startActivity only queues the launch, so the save and redraw below run at once
                // in this fragment, before the score screen shows. Example: stored answer score 5
                // and live 8 give a gain of 3 and the flag set; this click stores 8, and
                // initUserScore then finds 8 < 8 false and keeps the total-score text.
                startActivity(intent_userscore);
                if (mb_HaveNewAnswerScore) {
                    //save the new answer score
                    saveNewAnswerScore();
                    //show the new score
                    initUserScore();
                }
            }
                break;
            case R.id.btn_my_store:{
                Intent intent_storeimg = new Intent(getActivity(), UserActivity.class);
                startActivity(intent_storeimg);
            }
                break;
            case R.id.btn_my_care:{
                // The care and fans rows open the same list activity and differ only in the title
                // extra keyed by R.string.key_title.
                Intent intent_scare =new Intent(getActivity(), ConFansListActivity.class);
                intent_scare.putExtra(getResources().getString(R.string.key_title), getResources().getString(R.string.user_scare_title));
                startActivity(intent_scare);
                if (mb_HaveNewScareInfo) {
                    //save the new care info count
                    saveNewSacreCount();
                    //show the new count
                    initScareCount();
                }
            }
                break;
            case R.id.btn_dn_newver:{
                // No activity is started here; GetNewVersion only shows a dialog.
                GetNewVersion();
            }
                break;
            case R.id.btn_my_message:{
                Intent intent_talkmsg = new Intent(getActivity(), TalkCenterActivity.class);
                intent_talkmsg.putExtra(getResources().getString(R.string.talk_cennter_type),
                                getResources().getString(R.string.talk_type_all));
                startActivity(intent_talkmsg);
                // As with the score row, the stored talk count is updated as soon as the centre is
                // launched, so the badge clears whether or not the user reads anything.
                if (mb_HaveNewTalkMsg) {
                    //save the new talk message count
                    saveNewTalkMsgCount();
                    //show the new count
                    initTalkMsgCount();
                }
            }
                break;
            case R.id.btn_my_fans:{
                Intent intent_fans = new Intent(getActivity(), ConFansListActivity.class);
                intent_fans.putExtra(getResources().getString(R.string.key_title), getResources().getString(R.string.user_fans_title));
                startActivity(intent_fans);
                // The save has to come before the reinit; in the other order the init would still
                // compare against the old stored count and redraw the same badge.
                if (mb_HaveNewFans) {
                    //save the new fans number
                    saveNewFansCount();
                    //show the new fans count.
                    initFansCount();
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * Parses the string from CacheInfoMgr.getVerName as a float and compares it with the float
     * stored under R.string.new_serv_version, then shows one of two dialogs. A missing key reads
     * as 1.0, so a current version of 1.0 or higher then reports up to date. Example: current
     * "1.5" with stored 1.6 gives 1.6 > 1.5 and the new-version dialog; stored 1.5 gives the
     * up-to-date dialog.
     */
    private void GetNewVersion()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strNewSerVersionKey = getResources().getString(R.string.new_serv_version);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        String strCurVerName = CacheInfoMgr.getVerName(getActivity());
        float fCurFullVer = Float.parseFloat(strCurVerName);
        float fNewFullVer = preferences.getFloat(strNewSerVersionKey, 1.0f);
        if (fNewFullVer > fCurFullVer) {
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage("有新版本发布啦，请尽快到应用市场下载吧！").setNegativeButton("知道啦", null)
                    .create();
            // The only button has a null listener, so tapping it just dismisses;
            // setCancelable(true) also lets back close the dialog.
            dlg.setCancelable(true);
            dlg.show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("当前已经是最新版本！")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    @Override
    public void onResume()
    {
        // Only the avatar is refreshed on resume; the badge counts are redrawn only in
        // onViewCreated and after a row click.
        super.onResume();
        //init user photo.
        initUserPhoto();
    }

    private void initUserPhoto()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        String strFileNameKey = getResources().getString(R.string.user_photo_file);
        // The stored file name defaults to userphoto.jpg when the key is absent; CacheInfoMgr
        // turns it into a full path.
        String strFileName = preferences.getString(strFileNameKey, "userphoto.jpg");
        String strPhotoFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(getActivity(), strFileName);
        Log.i("abc-usercenter", strPhotoFilePath);
        // A local file takes priority; it loads without a placeholder, so the view keeps its
        // current image until Glide finishes.
        if (CacheInfoMgr.Instance().isFileExist(strPhotoFilePath)) {
            Log.i("abc-usercenter-exist", strPhotoFilePath);
            Glide.with(this).load(strPhotoFilePath)
                    .asBitmap()
                    .fitCenter()
                    .into(ibtn_reg_user);
        }
        else{
            Log.i("abc-usercenter-notexist", strPhotoFilePath);
            // Without a local file the URL is built from the server path CacheInfoMgr holds, and
            // the default drawable shows while loading and stays if the load fails.
            String strUserImgServPath = CacheInfoMgr.Instance().getUserServImgPath();
            String strImgURL = CacheInfoMgr.getUserImgWholeURL(getResources(), strUserImgServPath);
            Glide.with(this).load(strImgURL)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x)
                    .into(ibtn_reg_user);
        }
    }

    private void initUserScore()
    {
        // The total-score label is set first; a pending answer-score gain then overwrites it, so
        // the gain shows instead of the total until it is saved.
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        //show current score
        String strScoreKey = getResources().getString(R.string.user_score_key);
        int score = preferences.getInt(strScoreKey, 0);
        // A score of zero or less leaves the label empty, as the layout set it.
        if (score > 0) {
            // A score of 12 shows as 12 in full-width parentheses.
            tv_user_score.setText("（" + score + "）");
        } else {
            tv_user_score.setText("");
        }
        //if answer score add, show the new score.
        mb_HaveNewAnswerScore = false;
        String strAnswerScoreKey = getResources().getString(R.string.user_answer_score);
        int iLocalAnswerScore = preferences.getInt(strAnswerScoreKey, 0);
        if (iLocalAnswerScore < CacheInfoMgr.Instance().getAnswerScore()) {
            mb_HaveNewAnswerScore = true;
            // Only a rise counts: when the live score is at or below the stored one, no gain shows
            // and the flag stays false.
            int iNewScore = CacheInfoMgr.Instance().getAnswerScore()  - iLocalAnswerScore;
            tv_user_score.setText("获赠积分：" + iNewScore);
        }
    }

    /**
     * Same comparison as the score check, for talk messages. Example: stored 2 and live 7 show 5
     * and set mb_HaveNewTalkMsg; a live count of 2 or less empties the label.
     */
    private void initTalkMsgCount()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        //Compare talk message count, show the increased count from last time.
        String strTalkMsgNumKey = getResources().getString(R.string.talk_msg_count);
        int iLocalTalkMsgNum = preferences.getInt(strTalkMsgNumKey, 0);
        mb_HaveNewTalkMsg = false;
        if (iLocalTalkMsgNum < CacheInfoMgr.Instance().getTalkMsgCount()) {
            int  iNewCount = CacheInfoMgr.Instance().getTalkMsgCount()  - iLocalTalkMsgNum;
            tv_message_count.setText("新消息："+ iNewCount);
            mb_HaveNewTalkMsg = true;
        }
        else {
            tv_message_count.setText("");
        }
    }

    /**
     * Fans version of the check; a live count equal to or below the stored one clears both the
     * label and the flag.
     */
    private void initFansCount()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        //Compare fans number, show the fans number increased from last time.
        String strFansNumKey = getResources().getString(R.string.user_fans_count);
        int iLocalFansNum = preferences.getInt(strFansNumKey, 0);
        mb_HaveNewFans = false;
        if (iLocalFansNum < CacheInfoMgr.Instance().getFansCount()) {
            int  iNewCount = CacheInfoMgr.Instance().getFansCount()  - iLocalFansNum;
            tv_fans_num.setText("新粉丝："+ iNewCount);
            mb_HaveNewFans = true;
        }
        else {
            tv_fans_num.setText("");
        }
    }

    /**
     * Scare-info version of the check; its badge uses the same label prefix as initTalkMsgCount.
     */
    private void initScareCount()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        //Compare scare info number, show the scare info number increased from last time.
        String strScareInfoCountKey = getResources().getString(R.string.user_scareinfo_count);
        int iLocalScareInfoNum = preferences.getInt(strScareInfoCountKey, 0);
        mb_HaveNewScareInfo = false;
        if (iLocalScareInfoNum < CacheInfoMgr.Instance().getScareInfoCount()) {
            int  iNewCount = CacheInfoMgr.Instance().getScareInfoCount()  - iLocalScareInfoNum;
            tv_care_count.setText("新消息："+ iNewCount);
            mb_HaveNewScareInfo = true;
        }
        else {
            tv_care_count.setText("");
        }
    }

    /**
     * Stores the live answer score as the new baseline, so the next initUserScore sees no gain.
     * commit writes to disk before returning, here on the main thread.
     */
    private void saveNewAnswerScore()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strAnswerScoreKey = getResources().getString(R.string.user_answer_score);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strAnswerScoreKey, CacheInfoMgr.Instance().getAnswerScore());
        editor.commit();
    }

    /**
     * Baseline for initTalkMsgCount, written the same way as saveNewAnswerScore.
     */
    private void saveNewTalkMsgCount()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strTalkMsgKey = getResources().getString(R.string.talk_msg_count);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strTalkMsgKey, CacheInfoMgr.Instance().getTalkMsgCount());
        editor.commit();
    }

    /**
     * Baseline for initFansCount, written the same way.
     */
    private void saveNewFansCount()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strFansNumKey = getResources().getString(R.string.user_fans_count);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strFansNumKey, CacheInfoMgr.Instance().getFansCount());
        editor.commit();
    }

    /**
     * Baseline for initScareCount, written the same way.
     */
    private void saveNewSacreCount()
    {
        String strCfgFile = getResources().getString(R.string.config_file);
        String strScareInfoKey = getResources().getString(R.string.user_scareinfo_count);
        SharedPreferences preferences = getActivity().getSharedPreferences(strCfgFile, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strScareInfoKey, CacheInfoMgr.Instance().getScareInfoCount());
        editor.commit();
    }
}
