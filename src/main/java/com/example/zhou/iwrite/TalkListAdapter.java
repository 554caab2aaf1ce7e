/*
 * RecyclerView adapter that draws chat messages, each a string map keyed by the KEY_ constants, as
 * a left bubble for received messages or a right bubble for any other type. It keeps the caller's
 * list by reference, so items the activity adds appear after a notify call. Each holder remembers
 * the uid, image path and pop type of the row last bound to it. A tap on the received-side avatar
 * uses those values to open TopUserInfoActivity when the pop type allows it.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class TalkListAdapter extends RecyclerView.Adapter<TalkListAdapter.TalkMsgHolder> {
    // 聊天消息数据的键
    public static final String KEY_MSG_TYPE = "msgtype";
    public static final String KEY_MSG_CNT  = "msgCnt";
    public static final String KEY_IMG_URL  = "imgUrl";
    public static final String KEY_MSG_TIME  ="msgTime";
    public static final String KEY_MSG_UID  = "msgUid";
    public static final String KEY_POP_INFOTYPE = "POPTYPE";  // 点击后的弹窗类型

    /**
     * Pop type that enables opening the sender's profile from the avatar; any other value,
     * including an empty string, disables it.
     */
    public static final String TYPE_POP_UINFO      = "POPUINFO";

    /**
     * Only MSG_TYPE_REVC is tested when binding; every other value is drawn on the sent side.
     */
    public static final String  MSG_TYPE_SEND = "send";
    public static final String  MSG_TYPE_REVC = "recv";

    private ArrayList<HashMap<String, String>> arrDataList;
    private Context   mContext;
    private LayoutInflater   inflater;


    public TalkListAdapter(Context context, ArrayList<HashMap<String, String>> data)
    {
        this.mContext = context;
        // The list reference is stored, not copied, so changes made by the activity are seen on
        // the next bind.
        this.arrDataList = data;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public TalkMsgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View  view = this.inflater.inflate(R.layout.talk_listitem, parent, false);
        return new TalkMsgHolder(view);
    }

    @Override
    public void onBindViewHolder(TalkMsgHolder holder, int position) {
        // 在适配器绑定内部数据时被回调
        if(this.mContext == null || this.arrDataList == null)
            return;

        HashMap<String, String> data = this.arrDataList.get(position);
        // 消息类型：send / recv
        holder.strMsgType = data.get(KEY_MSG_TYPE);
        holder.strUid = data.get(KEY_MSG_UID);
        holder.strPopType = data.get(KEY_POP_INFOTYPE);

        // Exactly one of the two bubbles is made visible, because a reused holder may still show
        // the other side.
        if(holder.strMsgType.equals(MSG_TYPE_REVC))
        {
            holder.left_msg_pop.setVisibility(View.VISIBLE);
            holder.right_msg_pop.setVisibility(View.GONE);


            holder.tv_msg_recv.setText(data.get(KEY_MSG_CNT));
            holder.tv_recv_time.setText(data.get(KEY_MSG_TIME));

            String imgUrlValue = data.get(KEY_IMG_URL);
            // strUserImg is set only here, because only the received-side avatar has a click
            // handler that reads it.
            holder.strUserImg = imgUrlValue;

            //进行图片下载保存操作
            String strImgURL = CacheInfoMgr.getUserImgWholeURL(this.mContext.getResources(), imgUrlValue);
            // Glide shows the default avatar while loading and when the URL fails to load.
            Glide.with(this.mContext).load(strImgURL).asBitmap().fitCenter()
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(holder.img_recv_user);
        }
        else
        {
            holder.left_msg_pop.setVisibility(View.GONE);
            holder.right_msg_pop.setVisibility(View.VISIBLE);

            holder.tv_msg_send.setText(data.get(KEY_MSG_CNT));
            holder.tv_send_time.setText(data.get(KEY_MSG_TIME));

            String imgUrlValue = data.get(KEY_IMG_URL);

            //进行图片下载保存操作
            String strImgURL = CacheInfoMgr.getUserImgWholeURL(this.mContext.getResources(), imgUrlValue);
            // Same loading as the received side, but into the sent-side avatar.
            Glide.with(this.mContext).load(strImgURL).asBitmap().fitCenter()
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(holder.img_send_user);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is reported as 0 items.
        return (this.arrDataList != null) ?  this.arrDataList.size() : 0;
    }

    /**
     * 自定义的ViewHolder，减少findViewById调用次数
     */
    class TalkMsgHolder extends RecyclerView.ViewHolder
    {
        /**
         * Read by the avatar click listener at tap time, so they always reflect the most recent
         * bind.
         */
        String strMsgType;
        String strUid;
        String strUserImg;
        String strPopType;

        // 接收的消息内容
        private LinearLayout left_msg_pop;
        private CircleImageView img_recv_user;
        private TextView tv_msg_recv;
        private TextView tv_recv_time;
        // 我的消息内容
        private LinearLayout right_msg_pop;
        private CircleImageView img_send_user;
        private TextView tv_msg_send;
        private TextView tv_send_time;


        public TalkMsgHolder(View view) {
            super(view);
            this.left_msg_pop = (LinearLayout)view.findViewById(R.id.left_msg_pop);
            this.img_recv_user = (CircleImageView)view.findViewById(R.id.img_recv_user);
            this.tv_msg_recv = (TextView) view.findViewById(R.id.tv_msg_recv);
            this.tv_recv_time = (TextView) view.findViewById(R.id.tv_recv_time);

            this.right_msg_pop = (LinearLayout)view.findViewById(R.id.right_msg_pop);
            this.img_send_user = (CircleImageView)view.findViewById(R.id.img_send_user);
            this.tv_msg_send = (TextView) view.findViewById(R.id.tv_msg_send);
            this.tv_send_time = (TextView) view.findViewById(R.id.tv_send_time);

            // 通过发送者的头像进入其详细信息
            this.img_recv_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile only for rows bound with TYPE_POP_UINFO. The statistics
                    // fields are sent empty; only userid and imgurl carry values.
                    if(strPopType != null && strPopType.equals(TYPE_POP_UINFO))
                    {
                        Bundle bdl = new Bundle();
                        bdl.putString("userid", strUid);
                        // 跳转到TopUserInfoActivity显示其它人的信息
                        bdl.putString("username", ""); //用户名
                        bdl.putString("score", "");    //积分
                        bdl.putString("asknum", "");   //提问数量
                        bdl.putString("grade", "");   //等级
                        bdl.putString("answernum", ""); //回答数量
                        bdl.putString("connum", "");
                        bdl.putString("fansnum", "");   //粉丝数量

                        bdl.putString("imgurl", strUserImg);   //头像图片地址
                        // 展开个人信息界面，放入userid，以便能显示详细信息
                        Intent intent = new Intent(mContext, TopUserInfoActivity.class);
                        // The bundle itself goes under the extra key "userid", so the receiving
                        // activity must read it with getBundleExtra.
                        intent.putExtra("userid", bdl);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }
}
