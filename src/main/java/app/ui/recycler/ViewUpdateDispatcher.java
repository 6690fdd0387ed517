/*
 * Applies adapter update operations to a RecyclerView's attached children and cached holders, and
 * starts item animations. dispatchUpdate routes an op by its a code to one of four methods on
 * rv.l. The markRangeInvalid and offset methods walk the children, then the recycler cache,
 * adjusting holders by position and setting flags on the RecyclerView. The animate methods feed a
 * DefaultItemAnimator and call rv.S() when it reports work.
 */
package app.ui.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import animation.ItemHolderInfo;

public final class ViewUpdateDispatcher {

    public final RecyclerView recyclerView;

    public ViewUpdateDispatcher(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * op.a is matched only against 1, 2, 4 and 8, each passing op.b and op.c unchanged; any other
     * value does nothing.
     */
    public void dispatchUpdate(UpdateOp op) {
        RecyclerView rv = this.recyclerView;
        switch (op.a) {
            case 1:
                rv.l.W(op.b, op.c);
                return;
            case 2:
                rv.l.Z(op.b, op.c);
                return;
            case 4:
                rv.l.a0(op.b, op.c);
                return;
            case 8:
                rv.l.Y(op.b, op.c);
                return;
        }
    }

    /**
     * Holders where i() is true are skipped. The first match whose view is absent from the rv.e.b
     * list is returned at once. A match whose view is in that list is only stored, and the final
     * check turns it into null.
     */
    public ViewHolder findViewHolderAtPosition(int position) {
        RecyclerView rv = recyclerView;
        int knownChildCount = rv.e.x();
        ViewHolder bestViewHolder = null;
        for (int i = 0; i < knownChildCount; i++) {
            ViewHolder viewHolder = RecyclerView.I(rv.e.w(i));
            if (viewHolder != null && !viewHolder.i() && viewHolder.c == position) {
                if (!((ArrayList) rv.e.b).contains(viewHolder.a)) {
                    return viewHolder;
                }
                bestViewHolder = viewHolder;
            }
        }
        return (bestViewHolder == null || ((ArrayList) rv.e.b).contains(bestViewHolder.a)) ? null : bestViewHolder;
    }

    /**
     * The range is half-open: positionStart 3 with itemCount 2 affects holders at 3 and 4 but not
     * 5. Children with p() true are skipped, and each hit also gets its LayoutParams c set.
     */
    public void markRangeInvalid(int positionStart, int itemCount) {
        RecyclerView rv = recyclerView;
        int childCount = rv.e.x();
        int positionEnd = positionStart + itemCount;
        for (int i = 0; i < childCount; i++) {
            View child = rv.e.w(i);
            ViewHolder holder = RecyclerView.I(child);
            if (holder != null && !holder.p()) {
                int pos = holder.c;
                if (pos >= positionStart && pos < positionEnd) {
                    holder.a(2);
                    holder.a(1024);
                    ((LayoutParams) child.getLayoutParams()).c = true;
                }
            }
        }
        Recycler recycler = rv.b;
        ArrayList cachedViews = recycler.c;
        // The cache is walked from its last index down, so entries before i keep their indices if
        // recycler.e(i) shortens the list.
        for (int i = cachedViews.size() - 1; i >= 0; i--) {
            ViewHolder holder = (ViewHolder) cachedViews.get(i);
            if (holder != null) {
                int pos = holder.c;
                if (pos >= positionStart && pos < positionEnd) {
                    holder.a(2);
                    recycler.e(i);
                }
            }
        }
        rv.g0_2 = true;
    }

    /**
     * Children and cached holders at or past positionStart get m(itemCount, ...), with false for
     * children and true for the cache. E.g. inserting 2 at 5 touches holders at 5 and 9 but not 4.
     * The cache loop does not check p().
     */
    public void offsetPositionsForInsert(int positionStart, int itemCount) {
        RecyclerView rv = recyclerView;
        int childCount = rv.e.x();
        for (int i = 0; i < childCount; i++) {
            ViewHolder holder = RecyclerView.I(rv.e.w(i));
            if (holder != null && !holder.p() && holder.c >= positionStart) {
                holder.m(itemCount, false);
                rv.c0_3.f = true;
            }
        }
        ArrayList cachedViews = rv.b.c;
        int cacheSize = cachedViews.size();
        for (int i = 0; i < cacheSize; i++) {
            ViewHolder holder = (ViewHolder) cachedViews.get(i);
            if (holder != null && holder.c >= positionStart) {
                holder.m(itemCount, true);
            }
        }
        rv.requestLayout();
        rv.f0 = true;
    }

    public void offsetPositionsForMove(int from, int to) {
        RecyclerView rv = recyclerView;
        int childCount = rv.e.x();
        int start;
        int end;
        int inBetweenOffset;
        // Both bounds are inclusive. Moving 2 to 5 gives m(3) to the holder at 2 and m(-1) to
        // those at 3 to 5. Moving 5 to 2 gives m(-3) to 5 and m(1) to 2 through 4.
        if (from < to) {
            start = from;
            end = to;
            inBetweenOffset = -1;
        } else {
            start = to;
            end = from;
            inBetweenOffset = 1;
        }
        for (int i = 0; i < childCount; i++) {
            ViewHolder holder = RecyclerView.I(rv.e.w(i));
            if (holder != null) {
                int pos = holder.c;
                if (pos >= start && pos <= end) {
                    if (pos == from) {
                        holder.m(to - from, false);
                    } else {
                        holder.m(inBetweenOffset, false);
                    }
                    rv.c0_3.f = true;
                }
            }
        }
        // The cache pass repeats the same range and offsets but, unlike the child pass, leaves
        // rv.c0_3.f alone.
        Recycler recycler = rv.b;
        if (from < to) {
            start = from;
            end = to;
            inBetweenOffset = -1;
        } else {
            start = to;
            end = from;
            inBetweenOffset = 1;
        }
        ArrayList cachedViews = recycler.c;
        int cacheSize = cachedViews.size();
        for (int i = 0; i < cacheSize; i++) {
            ViewHolder holder = (ViewHolder) cachedViews.get(i);
            if (holder != null) {
                int pos = holder.c;
                if (pos >= start && pos <= end) {
                    if (pos == from) {
                        holder.m(to - from, false);
                    } else {
                        holder.m(inBetweenOffset, false);
                    }
                }
            }
        }
        rv.requestLayout();
        rv.f0 = true;
    }

    /**
     * With pre-layout info at a different position, g gets the old and new coordinates, and rv.S()
     * runs only if g returns true. Otherwise the holder is queued in list i with alpha 0 and
     * rv.S() runs.
     */
    public void animateAppearance(ViewHolder viewHolder, ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
        RecyclerView rv = recyclerView;
        viewHolder.o(false);
        DefaultItemAnimator itemAnimator = (DefaultItemAnimator) rv.H;
        boolean hasAnimations = false;
        View view = viewHolder.a;
        if (preLayoutInfo != null) {
            if (preLayoutInfo.a != postLayoutInfo.a || preLayoutInfo.b != postLayoutInfo.b) {
                hasAnimations = itemAnimator.g(viewHolder, preLayoutInfo.a, preLayoutInfo.b, postLayoutInfo.a, postLayoutInfo.b);
                if (hasAnimations) {
                    rv.S();
                    return;
                }
                return;
            }
        }
        itemAnimator.l(viewHolder);
        view.setAlpha(0.0f);
        itemAnimator.i.add(viewHolder);
        hasAnimations = true;
        if (hasAnimations) {
            rv.S();
        }
    }

    /**
     * preLayoutInfo must be non-null; a null postLayoutInfo falls back to the view's current left
     * and top.
     */
    public void animatePersistence(ViewHolder viewHolder, ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
        RecyclerView rv = recyclerView;
        Recycler recycler = rv.b;
        recycler.j(viewHolder);
        rv.f(viewHolder);
        viewHolder.o(false);
        DefaultItemAnimator itemAnimator = (DefaultItemAnimator) rv.H;
        int fromLeft = preLayoutInfo.a;
        int fromTop = preLayoutInfo.b;
        View view = viewHolder.a;
        int toLeft = postLayoutInfo == null ? view.getLeft() : postLayoutInfo.a;
        int toTop = postLayoutInfo == null ? view.getTop() : postLayoutInfo.b;
        boolean hasAnimations = false;
        // Holders with i() true, or that did not move, are queued in list h. Otherwise the view is
        // first laid out at the target, e.g. (0,100) to (0,40) with width 300 and height 60 gives
        // layout(0, 40, 300, 100).
        if (viewHolder.i() || (fromLeft == toLeft && fromTop == toTop)) {
            itemAnimator.l(viewHolder);
            itemAnimator.h.add(viewHolder);
            hasAnimations = true;
        } else {
            view.layout(toLeft, toTop, view.getWidth() + toLeft, view.getHeight() + toTop);
            hasAnimations = itemAnimator.g(viewHolder, fromLeft, fromTop, toLeft, toTop);
        }
        if (hasAnimations) {
            rv.S();
        }
    }

    public void removeAnimatedChild(int removeIndex) {
        ViewGroup vg = recyclerView;
        View child = vg.getChildAt(removeIndex);
        // The animation is cleared only when a child exists at that index; removeViewAt runs
        // either way.
        if (child != null) {
            RecyclerView.I(child);
            child.clearAnimation();
        }
        vg.removeViewAt(removeIndex);
    }
}
