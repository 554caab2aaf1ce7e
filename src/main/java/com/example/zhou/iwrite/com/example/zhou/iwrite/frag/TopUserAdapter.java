/*
 * Turns a list of user records, each a map of string fields keyed by the KEY_ constants, into rows
 * of a user list showing id, name, counts, score, grade and a round avatar. getView reads the map
 * at each position, binds its text fields, builds the avatar address through CacheInfoMgr and
 * hands it to Glide, then recolours the ask and answer counts. For rows whose KEY_USER_TYPE is
 * USRE_TYPE_SCARE, a count whose locally stored value differs from the current one is shown in
 * blue. Rows are recycled through a holder kept in each view's tag.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class TopUserAdapter extends BaseAdapter{

    private Context mContext = null;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show once the
     * adapter is told its data changed; getCount treats null as an empty list.
     */
    private ArrayList<HashMap<String, String>> arrDataList = null;

    /**
     * Values stored under KEY_USER_TYPE; of these only USRE_TYPE_SCARE changes how getView draws a
     * row.
     */
    public static final String USER_TYPE_FANS = "TYPE_FANS";
    public static final String USRE_TYPE_SCARE = "TYPE_SCARE";
    public static final String USER_TYPE_LIST = "TYPE_LIST";

    public static final String KEY_USER_TYPE = "USERTYPE";

    /**
     * Map keys read from each row; KEY_LOCAL_USER_ASKNUM and KEY_LOCAL_USER_ANSWERNUM hold
     * previously stored counts that getView compares with KEY_USER_ASKNUM and KEY_USER_ANSWERNUM.
     */
    public static final String KEY_USER_ID = "userid";
    public static final String KEY_USER_NAME = "username";
    public static final String KEY_USER_SCORE = "score";
    public static final String KEY_USER_ASKNUM = "asknum";
    public static final String KEY_USER_CONNUM = "connum";
    public static final String KEY_USER_FANSNUM = "fansnum";
    public static final String KEY_LOCAL_USER_ASKNUM = "localasknum";
    public static final String KEY_LOCAL_USER_ANSWERNUM = "localanswernum";
    public static final String KEY_USER_ANSWERNUM = "answernum";
    public static final String KEY_USER_GRADE = "grade";
    public static final String KEY_USER_IMG = "imgurl";

    public TopUserAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.mContext = context;
        this.arrDataList = data;
        this.inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {

        return arrDataList != null ? arrDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row's map; callers get the index and read the map from the
        // list they passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TopUserHolder holder = null;
        // Inflate and cache child views only for a new cell; a recycled view brings its holder
        // back through its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.toplist_item, null);
            holder = new TopUserHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TopUserHolder)convertView.getTag();
        }

        // Every field is rewritten on each call so a recycled row never keeps text or colour from
        // the user it showed before.
        if (mContext != null && arrDataList != null) {

            // The position comes from the range getCount reported, so it lies within the list's
            // size when the row is requested.
            HashMap<String, String> mapCurrent = arrDataList.get(position);
            String strUserId = mapCurrent.get(KEY_USER_ID);
            holder.tv_item_userid.setText(strUserId);

            String strUserName = mapCurrent.get(KEY_USER_NAME);
            holder.tv_item_username.setText(strUserName);

            String strAskNum = mapCurrent.get(KEY_USER_ASKNUM);
            holder.tv_item_asknum.setText(strAskNum);

            String strAnswerNum = mapCurrent.get(KEY_USER_ANSWERNUM);
            holder.tv_item_answernum.setText(strAnswerNum);

            String strScore = mapCurrent.get(KEY_USER_SCORE);
            holder.tv_item_userscore.setText(strScore);

            String strGrade = mapCurrent.get(KEY_USER_GRADE);
            holder.tv_user_grade.setText(strGrade);

            String strImgURL = mapCurrent.get(KEY_USER_IMG);
            // The stored image value and the app resources go through
            // CacheInfoMgr.getUserImgWholeURL to build the address Glide loads.
            String strWholeImgURL = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), strImgURL);

            // The same default avatar serves as placeholder while loading and as the image on
            // failure. Loading into a recycled holder's view replaces the request that view had
            // before, so an earlier user's avatar does not land on this row.
            Glide.with(mContext).load(strWholeImgURL)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x)
                    .into(holder.img_top_user);

            // These values are copied onto the holder for this bind, overwriting the
            // USER_TYPE_LIST default set when the holder was built.
            holder.mstr_UserListType = mapCurrent.get(KEY_USER_TYPE);
            holder.mstr_LocalAskNum = mapCurrent.get(KEY_LOCAL_USER_ASKNUM);
            holder.mstr_LocalAnswerNum= mapCurrent.get(KEY_LOCAL_USER_ANSWERNUM);
            // Highlight counts that changed since they were stored locally; a recycled cell first
            // gets back the layout's colour.
            holder.tv_item_asknum.setTextColor(0xFF333333);
            holder.tv_item_answernum.setTextColor(0xFF333333);
            // The comparison is on strings: local "3" against current "4" turns the ask count
            // blue, while "3" against "3" leaves it grey. Rows of any other list type keep both
            // counts grey.
            if (holder.mstr_UserListType.equals(USRE_TYPE_SCARE)) {
                if (!holder.mstr_LocalAskNum.equals(mapCurrent.get(KEY_USER_ASKNUM))) {
                    holder.tv_item_asknum.setTextColor(Color.BLUE);
                }

                if (!holder.mstr_LocalAnswerNum.equals(mapCurrent.get(KEY_USER_ANSWERNUM))) {
                    holder.tv_item_answernum.setTextColor(Color.BLUE);
                }
            }
        }

        return convertView;
    }

    /**
     * One per inflated row: cached child views plus the type and local counts last bound to it.
     */
    class TopUserHolder {
        TextView tv_item_username;
        TextView tv_item_userid;
        TextView tv_item_userscore;
        TextView tv_item_asknum;
        TextView tv_item_answernum;
        TextView tv_user_grade;
        CircleImageView img_top_user;
        String mstr_LocalAskNum;
        String mstr_LocalAnswerNum;
        String mstr_UserListType;

        public TopUserHolder(View view) {

            tv_item_userid = (TextView) view.findViewById(R.id.tv_item_userid);
            tv_item_username = (TextView) view.findViewById(R.id.tv_item_username);
            tv_item_userscore = (TextView) view.findViewById(R.id.tv_item_userscore);
            tv_item_asknum = (TextView) view.findViewById(R.id.tv_item_asknum);
            tv_item_answernum = (TextView) view.findViewById(R.id.tv_item_answernum);
            tv_user_grade = (TextView) view.findViewById(R.id.tv_user_grade);
            img_top_user = (CircleImageView) view.findViewById(R.id.img_top_user);
            mstr_UserListType = USER_TYPE_LIST;
        }
    }
}
