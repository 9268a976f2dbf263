/*
 * A ScrollView that reports every scroll position change to a single listener, plus ScrollManager,
 * a listener that keeps registered SyncedScrollView clients at the same offset. Adding a client to
 * the manager installs the manager as that client's listener, replacing any earlier one, and
 * removing it clears the listener. When one client scrolls, the manager copies the new position to
 * every other client of a matching kind, using a flag to ignore the events those copies raise.
 * ScrollManager is a non-static inner class, so creating one needs an enclosing SyncedScrollView
 * instance.
 */
package eu.alnerio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class SyncedScrollView extends ScrollView
{
    /**
     * Listener notified on every scroll position change of this view.
     */
    public interface OnScrollListener  {
        public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);
    }

    /**
     * Only one listener is held; setOnScrollListener replaces it, which is how ScrollManager takes
     * over each client.
     */
    private OnScrollListener scrollListener = null;

    public SyncedScrollView(Context context)
    {
        super(context);
    }

    public SyncedScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SyncedScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Forwards the scroll change to the registered listener after the default handling.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // The default handling runs first so the view's own state is updated before the listener
        // reacts.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null)
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
    }

    public void setOnScrollListener(final OnScrollListener scrollListener)
    {
        this.scrollListener = scrollListener;
    }

    /**
     * @return Current OnScrollListener.
     */
    public OnScrollListener getOnScrollListener()
    {
        return this.scrollListener;
    }

    public class ScrollManager implements OnScrollListener
    {
        private static final int SCROLL_HORIZONTAL = 1;
        private static final int SCROLL_VERTICAL = 2;
        // no other scroll type actually supported for this I/F !!!

        private ArrayList<SyncedScrollView> clients = new ArrayList<SyncedScrollView>();
        /**
         * Guards re-entry: scrollTo on another client fires that client's onScrollChanged, which
         * routes back into this manager and would otherwise start another round of syncing.
         */
        private volatile boolean isSyncing = false;
        /**
         * Recomputed on every handled event; when both offsets change, horizontal wins.
         */
        private int scrollType = SCROLL_HORIZONTAL;

        @SuppressWarnings("UnusedDeclaration")
        public void addScrollClient(SyncedScrollView client)
        {
            clients.add(client);
            client.setOnScrollListener(this);
        }

        @SuppressWarnings("UnusedDeclaration")
        public void addScrollClient(int position, SyncedScrollView client)
        {
            clients.add(position, client);
            client.setOnScrollListener(this);
        }

        @SuppressWarnings("UnusedDeclaration")
        public void removeScrollClient(SyncedScrollView client)
        {
            clients.remove(client);
            client.setOnScrollListener(null);
        }

        @SuppressWarnings("UnusedDeclaration")
        public void removeScrollClient(int position)
        {
            // remove(int) returns the removed client, so its listener can be cleared in the same
            // step.
            clients.remove(position).setOnScrollListener(null);
        }

        /**
         * Scrolls all other clients of a matching kind to the sender's position.
         *
         * @param l current horizontal scroll position
         * @param t current vertical scroll position
         * @param oldl previous horizontal scroll position
         * @param oldt previous vertical scroll position
         */
        @Override
        public void onScrollChanged(final View sender,
                                    final int l, final int t,
                                    final int oldl, final int oldt)
        {
            /* Ignore scroll events caused by the sync itself */
            if (isSyncing == false)
            {
                isSyncing = true;
                // Example: l moving from 0 to 40 with t unchanged selects horizontal; an event
                // where neither offset changed resets the flag and returns without syncing.
                if (l != oldl)
                    scrollType = SCROLL_HORIZONTAL;
                else if (t != oldt)
                    scrollType = SCROLL_VERTICAL;
                else
                {
                    isSyncing = false;
                    return;
                }
                // Each matching client other than the sender gets both l and t from the sender.
                for (View view : clients)
                {
                    if (view != sender)   {
                        if  (scrollType == SCROLL_HORIZONTAL && view instanceof HorizontalScrollView)
                            view.scrollTo(l, t);
                        if  (scrollType == SCROLL_VERTICAL && view instanceof ScrollView)
                            view.scrollTo(l, t);
                        if  (scrollType == SCROLL_VERTICAL && view instanceof ListView)
                            view.scrollTo(l, t);
                    }
                }
                // Clearing the flag after the loop lets the next user-driven scroll be synced
                // again.
                isSyncing = false;
            }
        }
    }
}
