/*
 * Shows a three-column grid of class items from GridHomeAdapter and, on a tap, opens
 * WriteListActivity to search by the tapped item's text. The text is read back from the view
 * holder stored in the tapped cell's tag, and the search goes out with SEARCH_CLASS_TYPE as its
 * type.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.WriteListActivity;

import java.util.ArrayList;
import java.util.Map;

public class FragWriteClass extends Fragment {
    private ArrayList<Map<String, String>> mal_ClassItems;

    private GridView write_item_list;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frag_item_list, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        write_item_list = (GridView) view.findViewById(R.id.write_item_list);
        // Uses three columns and adapter mode TYPE_CLASS. FragWriteType uses the same layout with
        // five columns and mode TYPE_MAIN.
        write_item_list.setNumColumns(3);
        initClassItems();
    }

    private void initClassItems()
    {
        write_item_list.setAdapter(new GridHomeAdapter(getActivity(), CacheInfoMgr.TYPE_CLASS));
        write_item_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view != null) {
                    // The cast relies on GridHomeAdapter having stored its MyGridHolderViewer as
                    // each cell's tag.
                    GridHomeAdapter.MyGridHolderViewer holder = (GridHomeAdapter.MyGridHolderViewer) view.getTag();
                    String strSearchKey = holder.tv_searchittem.getText().toString();

                    procSearchItemSelected(strSearchKey, R.integer.SEARCH_CLASS_TYPE);
                }
            }
        });
    }

    private void procSearchItemSelected(String strKey, int searchType)
    {
        // Nothing happens for an empty item text or while CacheInfoMgr has no database, so taps
        // before the database is open are ignored.
        if (!strKey.isEmpty() && CacheInfoMgr.Instance().getDatabase()!= null) {
            Intent intent_exActivity = new Intent(getActivity(), WriteListActivity.class);
            intent_exActivity.putExtra(getResources().getString(R.string.key_search), strKey);
            intent_exActivity.putExtra(getResources().getString(R.string.search_type), searchType);
            getActivity().startActivity(intent_exActivity);
        }
    }
}
