// Stand-in for the outside library com.smarteist.autoimageslider, written for this
// project (not the library's real code). Supplies the pages shown by a SliderView.
package com.smarteist.autoimageslider;

import android.view.View;
import android.view.ViewGroup;

public abstract class SliderViewAdapter<VH extends SliderViewAdapter.ViewHolder> {

    /** Called by the hosting SliderView when the data changes. */
    Runnable mChangeListener;

    public abstract int getCount();

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH viewHolder, int position);

    public void notifyDataSetChanged() {
        if (mChangeListener != null) {
            mChangeListener.run();
        }
    }

    /** Creates the holder for a page and binds it; used by SliderView. */
    ViewHolder createAndBind(ViewGroup parent, int position) {
        VH holder = onCreateViewHolder(parent);
        onBindViewHolder(holder, position);
        return holder;
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
