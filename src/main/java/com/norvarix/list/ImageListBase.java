/*
 * A list screen whose rows are supplied by a subclass, one position at a time. onCreate gets the
 * layout inflater and installs a private adapter that holds no data of its own. The adapter asks
 * the abstract methods for the count, the item objects and each row's title, image and summary.
 * After its data changes, a subclass calls refresh so the list asks those methods again. The
 * adapter is created only in onCreate, so refresh must not run before onCreate.
 */
package com.norvarix.list;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvarix.pcsx.R;

/**
 * Base list screen whose rows come from subclasses by position. The layout from getItemLayout()
 * must contain views with ids title, image_shot and summary, or getView fails on a null view.
 */
public abstract class ImageListBase extends ListActivity {

    private static final String LOG_TAG = "ImageListBase";
    private static final boolean DBG = false;
    
    private ListAdapter adapter;
    private LayoutInflater inflater;
    
    protected abstract int getItemCount();
    protected abstract String getItemTitle(int position);
    protected abstract String getItemSummary(int position);
    protected abstract Bitmap getItemImage(int position);
    protected abstract Object getItemObject(int position);
    protected abstract int getItemLayout();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The inflater is set before the adapter is attached, because getView uses it as soon as
        // the list starts drawing rows.
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        adapter = new ListAdapter();
        setListAdapter(adapter);
    }
    
    private class ListAdapter extends BaseAdapter {
        
        public ListAdapter() {
            super();
        }

        public int getCount() {
            return getItemCount();
        }

        public Object getItem(int position) {
            return getItemObject(position);
        }

        /**
         * The row id is the position itself, so a row's id changes when rows before it are added
         * or removed.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            
            View view = convertView;
            
            // A recycled row is reused when one is passed in, and a new one is inflated only when
            // none is available.
            if (view == null) {
                view = inflater.inflate(getItemLayout(), null);
            }
            
            // All three views are set on every call, because a recycled row still shows the title,
            // image and summary of the position it last displayed.
            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(getItemTitle(position));
            ImageView gameImage = view.findViewById(R.id.image_shot);
            gameImage.setImageBitmap(getItemImage(position));
            TextView summaryView = view.findViewById(R.id.summary);
            summaryView.setText(getItemSummary(position));

            return view;
        }
        
    }
    
    /**
     * The list then calls getItemCount and getView again, so it shows whatever the abstract
     * methods now return.
     */
    protected void refresh() {
        adapter.notifyDataSetChanged();
    }
}
