/*
 * Supplies the cells of a home-screen grid, each an icon with a caption, from one of two fixed
 * data sets chosen once in the constructor by a CacheInfoMgr type constant. The constructor loads
 * only the string array for that type, and getCount reports that array's length. getView pairs the
 * string at each position with the drawable at the same index of the matching image table. Cells
 * are recycled through a holder kept in each view's tag, so child-view lookups happen only when a
 * new cell is inflated.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;

public class GridHomeAdapter extends BaseAdapter {

    private Context mContext = null;
    private LayoutInflater inflater;
    private String[] marr_MainItems = null;
    private String[] marr_ClassItems = null;
    /**
     * Fixed at construction; getCount and getView both switch on it, so it decides which string
     * array and which image table are read.
     */
    private int mDataType;

    /**
     * Icons for TYPE_MAIN, 25 entries, matched by index to the search_items strings: position 0
     * shows m1 beside the first string.
     */
    private static final int[] IMG_MAIN_RES = new int[]{
            R.drawable.m1, R.drawable.m2, R.drawable.m3, R.drawable.m4, R.drawable.m5,
            R.drawable.m6, R.drawable.m7, R.drawable.m8, R.drawable.m9,
            R.drawable.m10, R.drawable.m11, R.drawable.m12, R.drawable.m13,
            R.drawable.m14, R.drawable.m15, R.drawable.m16, R.drawable.m17,
            R.drawable.m18, R.drawable.m19, R.drawable.m20, R.drawable.m21,
            R.drawable.m22, R.drawable.m23, R.drawable.m24, R.drawable.m25 };

    /**
     * Icons for TYPE_CLASS, 20 entries, matched by index to the class_items strings, so position 2
     * shows c41 beside the third class string.
     */
    private static final int[] IMG_CLASS_RES = new int[]{
            R.drawable.c31, R.drawable.c32, R.drawable.c41, R.drawable.c42,
            R.drawable.c51, R.drawable.c52, R.drawable.c61, R.drawable.c62, R.drawable.c71,
            R.drawable.c72, R.drawable.c81, R.drawable.c82, R.drawable.c91,
            R.drawable.c92, R.drawable.c101, R.drawable.c102, R.drawable.c111,
            R.drawable.c112, R.drawable.c121, R.drawable.c122};


    // iImgType: TYPE_MAIN = main items, TYPE_CLASS = class items
    public GridHomeAdapter(Context context, int iImgType) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.mDataType = iImgType;
        // Only these two types load data. Any other type leaves both arrays null, so getCount
        // returns 0 and the grid is empty.
        if (iImgType == CacheInfoMgr.TYPE_CLASS) {
            this.marr_ClassItems = context.getResources().getStringArray(R.array.class_items);
        } else if (iImgType == CacheInfoMgr.TYPE_MAIN) {
            this.marr_MainItems = context.getResources().getStringArray(R.array.search_items);
        } else {
            marr_MainItems = null;
            marr_ClassItems = null;
        }
    }

    @Override
    public int getCount() {

        int iCount = 0;
        // Reads only the array loaded for mDataType; the other array is never assigned, because
        // only the constructor sets these fields.
        switch (mDataType) {
            case CacheInfoMgr.TYPE_MAIN:
                if (marr_MainItems == null) {
                    iCount = 0;
                } else {
                    iCount = marr_MainItems.length;
                }
                break;
            case CacheInfoMgr.TYPE_CLASS:
                if (marr_ClassItems == null) {
                    iCount = 0;
                } else {
                    iCount = marr_ClassItems.length;
                }
                break;
            default:
                break;
        }
        return iCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the caption, so callers get the
        // index and read the text from the resource array.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions; they stay valid because the arrays are set only in the
        // constructor.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyGridHolderViewer holder = null;
        // First use of a cell: inflate the item layout and cache its child views in a holder
        // stored as the tag. A recycled view already carries its holder, so only its image and
        // text are overwritten below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.frag_search_item, null);
            holder = new MyGridHolderViewer(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyGridHolderViewer) convertView.getTag();
        }

        if (mContext != null) {
            // Both icon and caption are set on every call, because a recycled cell still shows
            // whatever position it held before.
            switch (mDataType) {
                case CacheInfoMgr.TYPE_MAIN:
                    holder.img.setImageResource(IMG_MAIN_RES[position]);
                    holder.tv_searchittem.setText(marr_MainItems[position]);
                    break;
                case CacheInfoMgr.TYPE_CLASS:
                    holder.img.setImageResource(IMG_CLASS_RES[position]);
                    holder.tv_searchittem.setText(marr_ClassItems[position]);
                    break;
                default:
                    break;
            }
        }
        return convertView;
    }

    /**
     * Caches the item layout's child views so findViewById runs once per inflated cell rather than
     * on every bind.
     */
    class MyGridHolderViewer {

        public MyGridHolderViewer(View view) {

            tv_searchittem = (TextView) view.findViewById(R.id.tv_searchittem);
            tv_addtype1 = (TextView) view.findViewById(R.id.tv_addtype1);
            tv_addtype2 = (TextView) view.findViewById(R.id.tv_addtype2);
            img = (ImageView) view.findViewById(R.id.iv_item_type);
        }

        TextView tv_searchittem;
        TextView tv_addtype1;
        TextView tv_addtype2;
        ImageView img;
    }
}
