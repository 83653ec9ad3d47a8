// Stand-in for the sticky-headers RecyclerView library's StickyHeadersLinearLayoutManager: a
// vertical LinearLayoutManager that keeps a second view of the current section's header pinned to
// the top, pushed up by the next header as that one arrives. The pinned view is an extra child,
// added last (so drawn on top and touchable) and taken out while the list itself is laid out.
package com.jay.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StickyHeadersLinearLayoutManager<T extends RecyclerView.Adapter & StickyHeaders> extends LinearLayoutManager
{
    private T adapter;
    private View stickyView;
    private int stickyPosition = RecyclerView.NO_POSITION;

    public StickyHeadersLinearLayoutManager(Context context)
    {
        super(context);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        adapter = asSticky(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter)
    {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // RecyclerView has already removed every child, the pinned one too.
        stickyView = null;
        stickyPosition = RecyclerView.NO_POSITION;
        adapter = asSticky(newAdapter);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // Taken out (and rebound if its row changed) so the list is laid out from its own rows.
        dropSticky(recycler);
        super.onLayoutChildren(recycler, state);
        if (!state.isPreLayout())
            updateSticky(recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        boolean had = isStickyAttached();
        if (had)
            detachView(stickyView);
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        if (had)
            attachView(stickyView);
        else
            stickyView = null;
        updateSticky(recycler);
        return scrolled;
    }

    /** Pins the header of the section holding the first visible row, unless it shows in full. */
    private void updateSticky(RecyclerView.Recycler recycler)
    {
        int wanted = RecyclerView.NO_POSITION;
        View first = firstVisibleListChild();
        if (adapter != null && first != null)
        {
            int firstPosition = getPosition(first);
            int header = firstPosition;
            while (header >= 0 && !adapter.isStickyHeader(header))
                header--;
            if (header >= 0 && !(header == firstPosition && getDecoratedTop(first) >= getPaddingTop()))
                wanted = header;
        }

        if (stickyView != null && stickyPosition != wanted)
            dropSticky(recycler);
        if (wanted == RecyclerView.NO_POSITION)
            return;
        if (stickyView == null)
        {
            stickyView = recycler.getViewForPosition(wanted);
            stickyPosition = wanted;
            addView(stickyView);
        }
        placeSticky();
    }

    private void placeSticky()
    {
        measureChildWithMargins(stickyView, 0, 0);
        int height = getDecoratedMeasuredHeight(stickyView);
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child == stickyView)
                continue;
            int position = getPosition(child);
            if (position > stickyPosition && adapter.isStickyHeader(position))
            {
                top = Math.min(top, getDecoratedTop(child) - height);
                break;
            }
        }
        int left = getPaddingLeft();
        layoutDecoratedWithMargins(stickyView, left, top, left + getDecoratedMeasuredWidth(stickyView), top + height);
    }

    private void dropSticky(RecyclerView.Recycler recycler)
    {
        if (isStickyAttached())
            removeAndRecycleView(stickyView, recycler);
        stickyView = null;
        stickyPosition = RecyclerView.NO_POSITION;
    }

    /** False also when RecyclerView removed the view itself, e.g. on swapping layout managers. */
    private boolean isStickyAttached()
    {
        if (stickyView == null)
            return false;
        for (int i = getChildCount() - 1; i >= 0; i--)
            if (getChildAt(i) == stickyView)
                return true;
        return false;
    }

    private View firstVisibleListChild()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child != stickyView && getDecoratedBottom(child) > getPaddingTop())
                return child;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private T asSticky(RecyclerView.Adapter candidate)
    {
        return candidate instanceof StickyHeaders ? (T) candidate : null;
    }
}
