/*
 * Lists the stored articles from CacheInfoMgr as title and subtype rows, and opens ContentActivity
 * for the tapped row. Each stored entry is split at its last '+': for example, "a+b+poem" gives
 * name "a+b" and subtype "poem", and an entry without '+' is skipped.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserActivity extends AppCompatActivity {
    ImageButton mbtn_back;
    ListView    mlv_storecontent;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // init must come before showstorelist, which needs the list view.
        init();
        showstorelist();

        mlv_storecontent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is a map built in showstorelist; its values go out under the extras
                // keyed by the write_name and write_subtype resource strings.
                Map<String,String> mpItem=(Map<String,String>)mlv_storecontent.getItemAtPosition(position);
                String strTitle=mpItem.get("name");
                String strSubtype=mpItem.get("subtype");
                Intent intent=new Intent(UserActivity.this,ContentActivity.class);
                intent.putExtra(getResources().getString(R.string.write_name),strTitle);
                intent.putExtra(getResources().getString(R.string.write_subtype),strSubtype);
                startActivity(intent);
            }
        });
    }

    public void onClick_back(View view){
        finish();
    }

    private void showstorelist(){
        // An empty set is passed in; if the call returns null, no adapter is set and the list
        // stays empty.
        Set<String> setArticals=CacheInfoMgr.Instance().getStoreArticalsfromDB(this,new HashSet<String>());
        if(setArticals!=null){
            ArrayList<Map<String,String>> data=new ArrayList<Map<String,String>>();
            Iterator<String> itr=setArticals.iterator();
            while(itr.hasNext()){
                String strArticals=itr.next();
                int index=strArticals.lastIndexOf("+");
                if(index!=-1){
                    String strTitle=strArticals.substring(0,index);
                    String strSubType=strArticals.substring(index+1);
                    Map<String,String>mpData=new HashMap<String, String>();
                    mpData.put("name",strTitle);
                    mpData.put("subtype",strSubType);
                    data.add(mpData);
                }
            }
            // The "name" and "subtype" keys map in order onto the tv_Name and tv_subtype views of
            // each row.
            SimpleAdapter adapter=new SimpleAdapter(this,data,R.layout.datalist_view,new String[]{"name","subtype"},new int[]{R.id.tv_Name,R.id.tv_subtype});
            mlv_storecontent.setAdapter(adapter);
        }
    }

    private void init(){
        mbtn_back=(ImageButton)findViewById(R.id.btn_back);
        mlv_storecontent=(ListView)findViewById(R.id.lv_storelist);
    }
}
