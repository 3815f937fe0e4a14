/*
 * Builds list rows from a cache file of paths. refresh reads the file line by line and turns each
 * line into a node map. A subclass fills in each node through the abstract hooks, and an optional
 * comparator sorts the nodes. The item getters then serve rows by list position, and getNodeIndex
 * maps a row back to its line in the file.
 */
package com.norvarix.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * List screen whose items come from a cache file, one item path a line. Each line becomes a node
 * holding its path, title, summary and image.
 */
public abstract class ImageListCache extends ImageListBase {

    private static final String KEY_RAW = "raw";
    private static final String KEY_INDEX = "index";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUMMARY = "summary";
    private static final String KEY_IMAGE = "image";

    /**
     * Starts empty, so the item getters return nothing before the first refresh. refresh replaces
     * this list as a whole and never edits it in place.
     */
    private ArrayList<HashMap<String, Object>> mNodes = new ArrayList<HashMap<String, Object>>();

    protected abstract String getCacheFile();
    protected abstract void prepareNewNode(String file, int nodeIndex);
    protected abstract String getTitle(int nodeIndex);
    protected abstract String getSummary(int nodeIndex);
    protected abstract Bitmap getBitmap(int nodeIndex);
    protected abstract String getBitmapFile(int nodeIndex);
    protected abstract Comparator getComparator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refresh();
    }

    /**
     * Rebuilds the nodes from the cache file, sorts them, and rebinds the rows.
     */
    @Override
    protected void refresh() {
        ArrayList<HashMap<String, Object>> nodes = new ArrayList<HashMap<String, Object>>();
        // Index lookups read the nodes in file order while they are built and sorted.
        mNodes = nodes;
        try (BufferedReader br = new BufferedReader(new FileReader(getCacheFile()))) {
            String file;
            while ((file = br.readLine()) != null) {
                // The index is the line's place in the file, counted from 0. It is kept in the
                // node so getNodeIndex still finds it after sorting.
                int index = nodes.size();
                HashMap<String, Object> node = new HashMap<String, Object>();
                node.put(KEY_RAW, file);
                node.put(KEY_INDEX, index);
                nodes.add(node);
                // prepareNewNode runs once the node is already in the list and before the title,
                // summary and image hooks. Those hooks can therefore rely on what it set up for
                // this index, and on getItemRaw(index).
                prepareNewNode(file, index);
                node.put(KEY_TITLE, getTitle(index));
                node.put(KEY_SUMMARY, getSummary(index));
                String image = getBitmapFile(index);
                // A bitmap file from the subclass takes precedence and is decoded here; getBitmap
                // is asked only when that path is null. decodeFile yields null for an unreadable
                // file, so a row may end up with no image.
                node.put(KEY_IMAGE, image != null ? BitmapFactory.decodeFile(image) : getBitmap(index));
            }
        } catch (IOException e) {
            // No cache file yet: the list stays empty.
        }
        // A null comparator leaves the rows in file order.
        Comparator comparator = getComparator();
        if (comparator != null) {
            // Sorting a copy keeps mNodes in file order while the comparator runs. mNodes switches
            // to the sorted list only after the sort has finished.
            ArrayList<HashMap<String, Object>> sorted = new ArrayList<HashMap<String, Object>>(nodes);
            Collections.sort(sorted, comparator);
            mNodes = sorted;
        }
        // The base refresh runs only after mNodes holds the final list.
        super.refresh();
    }

    protected int getNodeIndex(HashMap<String, Object> node) {
        return (Integer) node.get(KEY_INDEX);
    }

    /**
     * While the nodes are sorted the index is a node's place in the file, afterwards its list
     * position.
     */
    protected String getItemRaw(int index) {
        return (String) mNodes.get(index).get(KEY_RAW);
    }

    @Override
    protected int getItemCount() {
        return mNodes.size();
    }

    @Override
    protected String getItemTitle(int position) {
        return (String) mNodes.get(position).get(KEY_TITLE);
    }

    @Override
    protected String getItemSummary(int position) {
        return (String) mNodes.get(position).get(KEY_SUMMARY);
    }

    @Override
    protected Bitmap getItemImage(int position) {
        return (Bitmap) mNodes.get(position).get(KEY_IMAGE);
    }

    @Override
    protected Object getItemObject(int position) {
        return mNodes.get(position);
    }
}
