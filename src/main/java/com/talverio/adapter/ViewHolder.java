/*
 * Generic row holder that inflates a layout, stores itself as the root view's tag and caches child
 * views by id. obtain builds a holder for a fresh row or recovers the one tagged on a recycled
 * view, and findView looks up each id only once.
 */
package com.talverio.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * @desc ListView ViewHolder
 */
@SuppressWarnings("unchecked")
public class ViewHolder {

    /**
     * A recycled convertView is reused as it is, without checking layoutId or viewType, so callers
     * must only pass views inflated for the same layout.
     */
    public static ViewHolder obtain(Context context, View convertView, ViewGroup parent, int layoutId, int viewType) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, layoutId, viewType);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        return holder;
    }

    private View rootView;
    private int viewType;
    private final SparseArray<View> views;

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int viewType) {
        this.viewType = viewType;
        this.views = new SparseArray<View>();
        // Inflating against parent without attaching gives the root the parent's layout params;
        // the tag is what lets obtain recover this holder later.
        this.rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        this.rootView.setTag(this);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Looks up a child view by id, caching the result.
     */
    public <T extends View> T findView(int id) {
        // An id that is not found is stored as null, and a null hit makes the next call look it up
        // again.
        View view = views.get(id);
        if (view == null) {
            view = rootView.findViewById(id);
            views.put(id, view);
        }

        // The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
        // where the caller assigns the result.
        return (T) view;
    }

}
