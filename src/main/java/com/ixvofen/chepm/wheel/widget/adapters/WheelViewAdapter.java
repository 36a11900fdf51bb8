package com.ixvofen.chepm.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface.
 * Provides data for items and build them to views which will be added to wheel
 */
public interface WheelViewAdapter {
    /**
     * Returns view for empty item.
     * 
     * @param convertView the old view to reuse if possible. Will be null if
     *            there is no old view available
     * @param parent the parent that this view will eventually be attached to.
     *            When the returned view was inflated from an XML layout file,
     *            this is used to calculate view width, if width is present
     * @return the empty view
     */  
    public View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Gets items count
     * 
     * @return the count of wheel items
     */
    public int getItemsCount();

    
    /**
     * Returns view for specified item
     * 
     * @param index the item index
     * @param convertView the old view to reuse if possible. Will be null if
     *            there is no old view available
     * @param parent the parent that this view will eventually be attached to.
     *            When the returned view was inflated from an XML layout file,
     *            this is used to calculate view width, if width is present
     * @return the wheel item view or null
     */
    public View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the data used
     * by this adapter.
     * 
     * @param observer the object that gets notified when the data set changes.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered
     * @param observer the object to unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
