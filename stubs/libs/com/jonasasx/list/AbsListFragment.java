// Stand-in for the list library's paged list fragment, which no registry serves: a list or grid
// of the subclass's adapter, a centred state text (loading, empty, error) while the list is empty,
// and a footer below it to load the next page or retry.
package com.jonasasx.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jonasasx.list.views.GridView;
import com.jonasasx.list.views.ListView;

public abstract class AbsListFragment extends Fragment {
    public interface OnListItemClickListener {
        void onListItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private static final byte MODE_GRID = 1;

    private byte mListMode;
    private OnListItemClickListener mOnListItemClickListener;
    private AbsListView mListView;
    private TextView mStateView;
    private TextView mFooterView;
    private boolean mLoading;
    private boolean mError;
    private boolean mNoMoreData;

    public abstract BaseAdapter getAdapter();

    public abstract CharSequence getEmptyText();

    public abstract CharSequence getLoadMoreText();

    public abstract CharSequence getLoadingText();

    public abstract CharSequence getTryAgainText();

    @Nullable
    public abstract Drawable getErrorDrawable();

    // For the screen that hosts the fragment.
    public abstract CharSequence getTitle();

    public abstract CharSequence getSubtitle();

    /**
     * Drops the loaded items before the list starts again from the first page.
     */
    protected abstract void onClear();

    /**
     * Starts loading the next page; the subclass answers with finishLoading.
     */
    protected abstract void onLoadingStarted();

    /**
     * 0 shows a list, 1 a grid. Takes effect when the view is created.
     */
    public void setListMode(byte mode) {
        mListMode = mode;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        mOnListItemClickListener = listener;
    }

    public AbsListView getListView() {
        return mListView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        mListView = mListMode == MODE_GRID ? new GridView(context) : new ListView(context);
        mListView.setAdapter(getAdapter());
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (mOnListItemClickListener != null) {
                mOnListItemClickListener.onListItemClick(parent, view, position, id);
            }
        });

        mStateView = new TextView(context);
        mStateView.setGravity(Gravity.CENTER);
        mStateView.setPadding(padding, padding, padding, padding);
        mStateView.setCompoundDrawablePadding(padding);
        // An error on the first page starts the list over.
        mStateView.setOnClickListener(v -> {
            if (mError) {
                onClear();
                mNoMoreData = false;
                startLoading();
            }
        });

        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setPadding(padding, padding, padding, padding);
        mFooterView.setOnClickListener(v -> {
            if (!mLoading) {
                startLoading();
            }
        });

        FrameLayout frame = new FrameLayout(context);
        frame.addView(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frame.addView(mStateView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(mFooterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateViews();
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is loaded once; a view created again keeps the items already loaded.
        if (!mLoading && !mNoMoreData && getAdapter().isEmpty()) {
            startLoading();
        }
    }

    /**
     * Ends the load started by onLoadingStarted, with the error it failed with or null.
     */
    public void finishLoading(@Nullable Throwable error) {
        mLoading = false;
        mError = error != null;
        getAdapter().notifyDataSetChanged();
        updateViews();
    }

    /**
     * The last page has been loaded.
     */
    public void setNoMoreData() {
        mNoMoreData = true;
        updateViews();
    }

    private void startLoading() {
        mLoading = true;
        mError = false;
        updateViews();
        onLoadingStarted();
    }

    private void updateViews() {
        if (mListView == null) {
            return;
        }
        CharSequence text = mLoading ? getLoadingText() : mError ? getTryAgainText() : getLoadMoreText();
        boolean empty = getAdapter().isEmpty();
        mStateView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mStateView.setText(mLoading || mError ? text : getEmptyText());
        mStateView.setCompoundDrawablesWithIntrinsicBounds(null, mError ? getErrorDrawable() : null, null, null);
        mFooterView.setVisibility(!empty && (mLoading || mError || !mNoMoreData) ? View.VISIBLE : View.GONE);
        mFooterView.setText(text);
    }
}
