/*
 * Base activity for a toolbar screen that shows a RecyclerView with swipe-to-refresh, a progress
 * bar and an optional empty view. Subclasses supply the layout, the adapter and the items.
 * getItemUpdateRequired chooses where items are read: false means once on the main thread in
 * onCreate, true means in a background task on every resume and swipe. After each task the refresh
 * spinner and progress bar are hidden, the list and empty views are toggled, and the onItemsLoaded
 * hook runs.
 */
package com.talvevel.vibrationcontrol.view.list;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter;
import com.talvevel.vibrationcontrol.util.Option;

import java.util.List;

abstract public class AbstractRefreshingListActivity<Item, Adapter extends AbstractRefreshingListAdapter<Item>> extends AppCompatActivity
{

    protected Toolbar toolbar;

    protected Adapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressBar;

    /**
     * Holds the view with id empty if the layout has one; when it is absent, the list's visibility
     * is never changed.
     */
    private Option<View> mEmpty;

    protected abstract int getLayout();

    /**
     * True moves item loading into InitializeTask on each resume and refresh; false loads items
     * once in rebuild.
     */
    protected boolean getItemUpdateRequired() {
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.pattern_list_progress_bar);

        mEmpty = Option.of(findViewById(R.id.empty));

        // Fills the adapter at once only when no background load will deliver the items.
        rebuild(!getItemUpdateRequired());
    }

    /**
     * Builds a new adapter on each call, replacing the old one. It turns the refresh spinner on,
     * and only InitializeTask.onPostExecute turns it off again.
     */
    protected void rebuild(boolean populate) {
        mAdapter = createAdapter();

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.pattern_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new InitializeTask().execute();
            }
        });

        if(populate) {
            mAdapter.update(getItems());
        }
    }

    protected abstract Adapter createAdapter();

    protected abstract List<Item> getItems();

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, including the first after onCreate, so the spinner set in rebuild
        // is always cleared.
        new InitializeTask().execute();
    }

    protected void onItemsLoaded() {
    }

    private class InitializeTask extends AsyncTask<Void, Void, List<Item>> {

        @Override
        protected List<Item> doInBackground(Void... params) {
            // Runs on a worker thread. Only the items are read here; the adapter's data changes
            // and the list is redrawn later in onPostExecute on the main thread.
            if (getItemUpdateRequired()) {
                return getItems();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Item> items) {
            if (items != null) {
                mAdapter.update(items);
            }
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.INVISIBLE);

           // With zero items and an empty view, the list is hidden and the empty view shown; any
           // other count reverses this.
           if(mAdapter.getItemCount() == 0 && mEmpty.nonEmpty()) {
               mSwipeRefreshLayout.setVisibility(View.GONE);
               mEmpty.get().setVisibility(View.VISIBLE);
            } else if(mEmpty.nonEmpty()) {
               mEmpty.get().setVisibility(View.GONE);
               mSwipeRefreshLayout.setVisibility(View.VISIBLE);
           }

            // Redraws the whole list after the background task has loaded the items.
            if (getItemUpdateRequired()) {
                mAdapter.notifyDataSetChanged();
            }

            super.onPostExecute(items);

            onItemsLoaded();
        }
    }
}
