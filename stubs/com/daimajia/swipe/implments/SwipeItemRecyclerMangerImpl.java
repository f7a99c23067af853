// Stand-in for daimajia AndroidSwipeLayout 1.2 (not served): SwipeItemRecyclerMangerImpl, which
// remembers which adapter positions are swiped open, restores that state when a row is bound
// (rows are recycled), keeps one row open at a time, and closes all rows on request.
package com.daimajia.swipe.implments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class SwipeItemRecyclerMangerImpl {

    private final RecyclerSwipeAdapter<?> adapter;
    private final Set<Integer> openPositions = new HashSet<Integer>();
    /** Each bound SwipeLayout with the position it shows now. */
    private final WeakHashMap<SwipeLayout, int[]> shown = new WeakHashMap<SwipeLayout, int[]>();
    /** Set while state is restored or closed by this manager, so its own moves are not recorded. */
    private boolean quiet;

    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter adapter) {
        this.adapter = (RecyclerSwipeAdapter<?>) adapter;
    }

    public void bindView(View itemView, int position) {
        View found = itemView.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (!(found instanceof SwipeLayout)) {
            return;
        }
        final SwipeLayout layout = (SwipeLayout) found;
        int[] slot = shown.get(layout);
        if (slot == null) {
            final int[] newSlot = new int[1];
            shown.put(layout, newSlot);
            layout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout l) {
                    if (!quiet) {
                        closeOthers(l);
                    }
                }

                @Override
                public void onOpen(SwipeLayout l) {
                    if (!quiet) {
                        openPositions.add(newSlot[0]);
                    }
                }

                @Override
                public void onClose(SwipeLayout l) {
                    if (!quiet) {
                        openPositions.remove(newSlot[0]);
                    }
                }
            });
            slot = newSlot;
        }
        slot[0] = position;
        quiet = true;
        try {
            if (openPositions.contains(position)) {
                layout.open(false);
            } else {
                layout.close(false);
            }
        } finally {
            quiet = false;
        }
    }

    public void closeAllItems() {
        openPositions.clear();
        quiet = true;
        try {
            for (SwipeLayout layout : shown.keySet().toArray(new SwipeLayout[0])) {
                layout.close(true);
            }
        } finally {
            quiet = false;
        }
    }

    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    private void closeOthers(SwipeLayout keep) {
        for (SwipeLayout layout : shown.keySet().toArray(new SwipeLayout[0])) {
            if (layout != keep) {
                int[] slot = shown.get(layout);
                if (slot != null) {
                    openPositions.remove(slot[0]);
                }
                quiet = true;
                try {
                    layout.close(true);
                } finally {
                    quiet = false;
                }
            }
        }
    }
}
