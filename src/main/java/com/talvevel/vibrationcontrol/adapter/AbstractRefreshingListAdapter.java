package com.talvevel.vibrationcontrol.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items that is swapped as a whole by update(); each row is inflated from
 * one layout and filled by the holder that createHolder builds.
 */
public abstract class AbstractRefreshingListAdapter<Item> extends RecyclerView.Adapter<AbstractRefreshingListAdapter.AbstractViewHolder<Item>> {

    private final int layoutRes;
    private final AbstractViewHolder.OnItemClickListener<Item> listener;

    private volatile List<Item> items = new ArrayList<>();

    public AbstractRefreshingListAdapter(int layoutRes) {
        this(layoutRes, null);
    }

    public AbstractRefreshingListAdapter(int layoutRes, AbstractViewHolder.OnItemClickListener<Item> listener) {
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    protected abstract AbstractViewHolder<Item> createHolder(View view);

    /**
     * May run on a worker thread: only the data is swapped, and the caller redraws the list on the main thread.
     */
    public void update(List<Item> items) {
        this.items = items == null ? new ArrayList<Item>() : new ArrayList<>(items);
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public AbstractViewHolder<Item> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return createHolder(view);
    }

    @Override
    public void onBindViewHolder(AbstractViewHolder<Item> holder, int position) {
        holder.set(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static abstract class AbstractViewHolder<Item> extends RecyclerView.ViewHolder {

        public AbstractViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Shows the item; a click on the row is handed to the listener together with this holder.
         */
        public void set(final Item item, final OnItemClickListener<Item> listener) {
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(item, AbstractViewHolder.this);
                    }
                });
            }
        }

        public interface OnItemClickListener<Item> {
            void onClick(Item item, AbstractViewHolder<Item> viewHolder);
        }
    }
}
