/*
 * Shows a five-column grid of main-type items from GridHomeAdapter; tapping a cell reads its text
 * from the cell's view-holder tag and opens WriteListActivity with that text as the search key and
 * SEARCH_MAIN_TYPE as the search type. Apart from column count, adapter mode and search type it
 * behaves as FragWriteClass does.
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

public class FragWriteType extends Fragment {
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
        // Uses five columns and adapter mode TYPE_MAIN. FragWriteClass uses the same layout with
        // three columns and mode TYPE_CLASS.
        write_item_list.setNumColumns(5);
        initTypeItems();
    }

    private void initTypeItems()
    {
        write_item_list.setAdapter(new GridHomeAdapter(getActivity(), CacheInfoMgr.TYPE_MAIN));
        write_item_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view != null) {
                    // The tag must be the adapter's MyGridHolderViewer, so cells have to come from
                    // GridHomeAdapter.
                    GridHomeAdapter.MyGridHolderViewer holder = (GridHomeAdapter.MyGridHolderViewer) view.getTag();
                    String strSearchKey = holder.tv_searchittem.getText().toString();

                    procSearchItemSelected(strSearchKey, R.integer.SEARCH_MAIN_TYPE);
                }
            }
        });
    }

    private void procSearchItemSelected(String strKey, int searchType)
    {
        // Empty text or a CacheInfoMgr with no database yet makes the tap a no-op.
        if (!strKey.isEmpty() && CacheInfoMgr.Instance().getDatabase() != null) {
            Intent intent_exActivity = new Intent(getActivity(), WriteListActivity.class);
            intent_exActivity.putExtra(getResources().getString(R.string.key_search), strKey);
            intent_exActivity.putExtra(getResources().getString(R.string.search_type), searchType);
            getActivity().startActivity(intent_exActivity);
        }
    }
}
