/*
 * Snaps a RecyclerView so the child nearest the container's center is moved onto it.
 * snapToCenterView picks the axis, finds that child with findCenterView, and turns its offset into
 * dx and dy with calculateDistanceToFinalSnap. Axis helpers are cached and rebuilt when the layout
 * manager changes.
 */
package app.ui.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import layout.OrientationHelper;

public final class CenterSnapHelper extends SnapHelper {

    public RecyclerView recyclerView;

    public LayoutAxisHelper verticalHelper;

    public LayoutAxisHelper horizontalHelper;

    public final ScrollListener scrollListener = new ScrollListener(this);

    /**
     * Returns view center minus container center, each computed as start plus half the size with
     * integer division; e.g. start 100, size 50 and container start 0, size 400 give 125 - 200 =
     * -75.
     */
    public static int distanceToCenter(View view, OrientationHelper helper) {
        int start = helper.e(view);
        int size = helper.c(view);
        int viewCenter = start + (size / 2);
        int containerStart = helper.k();
        int containerSize = helper.l();
        int containerCenter = containerStart + (containerSize / 2);
        return viewCenter - containerCenter;
    }

    /**
     * Returns null with no children; otherwise keeps the child with the smallest absolute center
     * distance, the strict less-than keeping the earlier child on ties.
     */
    public static View findCenterView(LayoutManager manager, OrientationHelper helper) {
        int childCount = manager.v();
        if (childCount == 0) {
            return null;
        }
        View nearest = null;
        int containerStart = helper.k();
        int containerSize = helper.l();
        int containerCenter = containerStart + (containerSize / 2);
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = manager.u(i);
            int start = helper.e(child);
            int size = helper.c(child);
            int childCenter = start + (size / 2);
            int distance = Math.abs(childCenter - containerCenter);
            if (distance < minDistance) {
                minDistance = distance;
                nearest = child;
            }
        }
        return nearest;
    }

    /**
     * An axis gets a distance only when the manager's d() (x) or e() (y) is true; the other entry
     * stays 0.
     */
    public final int[] calculateDistanceToFinalSnap(LayoutManager manager, View targetView) {
        int[] out = new int[2];
        if (manager.d()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(manager));
        } else {
            out[0] = 0;
        }
        if (manager.e()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(manager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    public final OrientationHelper getHorizontalHelper(LayoutManager manager) {
        OrientationHelper helper = horizontalHelper;
        // The cached helper is reused only while its b field still refers to this manager;
        // otherwise a new one replaces it.
        if (helper == null || helper.b != manager) {
            // orientation 0: horizontal axis
            horizontalHelper = new LayoutAxisHelper(manager, 0);
        }
        return horizontalHelper;
    }

    public final OrientationHelper getVerticalHelper(LayoutManager manager) {
        OrientationHelper helper = verticalHelper;
        if (helper == null || helper.b != manager) {
            // orientation 1: vertical axis
            verticalHelper = new LayoutAxisHelper(manager, 1);
        }
        return verticalHelper;
    }

    public final void snapToCenterView() {
        if (recyclerView == null) {
            return;
        }
        LayoutManager manager = recyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }
        View centerView;
        // When e() and d() are both true the vertical helper picks the child, though both
        // distances are then computed; Z is called only if dx or dy is non-zero.
        if (manager.e()) {
            centerView = findCenterView(manager, getVerticalHelper(manager));
        } else if (manager.d()) {
            centerView = findCenterView(manager, getHorizontalHelper(manager));
        } else {
            centerView = null;
        }
        if (centerView == null) {
            return;
        }
        int[] distances = calculateDistanceToFinalSnap(manager, centerView);
        int dx = distances[0];
        int dy = distances[1];
        if (dx != 0 || dy != 0) {
            recyclerView.Z(dx, dy, false);
        }
    }
}
