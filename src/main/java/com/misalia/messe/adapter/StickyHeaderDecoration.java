/*
 * Draws section headers over a RecyclerView's items, taking each position's header id from a
 * StickyHeaderAdapter. A header starts at position 0 and wherever the id changes. Its holder is
 * created and bound once per id, cached in mHeaderCache, and measured against the parent on every
 * fetch. getItemOffsets reserves the header's height above each section's first item. onDrawOver
 * paints the headers and pins the first visible child's header to the top, where the next
 * section's header pushes it upward. Cached holders are never rebound, so clearHeaderCache is what
 * forces new header content.
 */
package com.misalia.messe.adapter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration
{

    private StickyHeaderAdapter   mAdapter;
    private LongSparseArray<RecyclerView.ViewHolder> mHeaderCache;
    /**
     * When true, no space is reserved, so the header is drawn over the item itself.
     */
    private boolean mRenderInline;

    public StickyHeaderDecoration( StickyHeaderAdapter adapter )
    {
        this(adapter, false);
    }

    public StickyHeaderDecoration( StickyHeaderAdapter adapter, boolean renderInline )
    {
        this.mAdapter        = adapter;
        this.mHeaderCache    = new LongSparseArray<>();
        this.mRenderInline      = renderInline;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int headerHeight = 0;
        int position = parent.getChildAdapterPosition( view );
        RecyclerView.ViewHolder header;

        // No offset is added when the child has no adapter position, starts no section, or its
        // header id is -1.
        if ( position != RecyclerView.NO_POSITION && hasHeader( position ) && (header = getHeader( parent, position )) != null)
            headerHeight = getHeaderHeightForLayout(header.itemView);

        // Only the top edge is offset, by the header's height or zero.
        outRect.set( 0, headerHeight, 0, 0 );
    }

    /**
     * Clears the header view cache. Headers will be recreated and
     * rebound on list scroll after this method is called.
     */
    public void clearHeaderCache()
    {
        mHeaderCache.clear();
    }


    /**
     * Find a header view from cache that is located under the given position.
     * This method is useful for ItemDecorations that want to do click handling.
     *
     * @param x Touch x coordinate
     * @param y Touch y coordinate
     * @return The header view if found, null otherwise.
     */
    public View findHeaderViewUnder(float x, float y)
    {
        // Hit-tests the cached headers using the translation that onDrawOver stores on each header
        // view, so the bounds reflect where it was last drawn.
        for(int i = 0; i < mHeaderCache.size(); i++)
        {
            View child = mHeaderCache.valueAt( i ).itemView;

            float translationX = child.getTranslationX();
            float translationY = child.getTranslationY();

            if( x >= child.getLeft() + translationX &&
                    x <= child.getRight() + translationX &&
                    y >= child.getTop() + translationY &&
                    y <= child.getBottom() + translationY )
            {
                return child;
            }
        }

        return null;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Non-public methods
    // //////////////////////////////////////////////////////////////////////////////
    private boolean hasHeader(int position)
    {
        if ( !mAdapter.hasHeaders() )
            return false;

        // Position 0 always starts a section; later positions start one when their id differs from
        // the previous one. Ids 5, 5, 7 give headers at positions 0 and 2.
        if( position == 0 )
            return true;
        else
            return mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position-1);
    }

    private RecyclerView.ViewHolder getHeader( RecyclerView parent, int position )
    {
        final long key = mAdapter.getHeaderId( position );

        // An id of -1 means this position has no header.
        if( key == -1 )
            return null;

        RecyclerView.ViewHolder holder;
        // A holder is bound only on creation, with the position that first asked for its id.
        if( mHeaderCache.get( key ) != null )
            holder = mHeaderCache.get( key );
        else
        {
            holder = mAdapter.onCreateHeaderViewHolder( parent );
            mAdapter.onBindHeaderViewHolder( holder, position );
            mHeaderCache.put(key, holder);
        }

        if ( holder != null && holder.itemView != null)
        {
            final View headerView = holder.itemView;
            // Width is forced to the parent's width and height is left unspecified.
            // getChildMeasureSpec then subtracts the padding and applies the header's own layout
            // params, which must be set.
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            final int childWidth = ViewGroup.getChildMeasureSpec( widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    headerView.getLayoutParams().width );

            final int childHeight = ViewGroup.getChildMeasureSpec( heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    headerView.getLayoutParams().height );

            headerView.measure(childWidth, childHeight);
            // Laid out at the origin; onDrawOver positions it by translating the canvas.
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
        }

        return holder;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        if(!mAdapter.hasHeaders()) return;
        final int childCount = parent.getChildCount();
        for(int layoutPos = 0; layoutPos < childCount; layoutPos++)
        {
            final View child = parent.getChildAt(layoutPos);
            final int adapterPos = parent.getChildAdapterPosition(child);
            // The first visible child always draws its section's header, even mid-section, which
            // keeps that header stuck at the top.
            if(adapterPos != RecyclerView.NO_POSITION && (layoutPos == 0 || hasHeader( adapterPos)))
            {
                final RecyclerView.ViewHolder headerHolder = getHeader( parent, adapterPos );
                if(headerHolder != null)
                {
                    final View header = headerHolder.itemView;
                    canvas.save();

                    final int left = child.getLeft();
                    final int top = getHeaderTop( parent, child, header, adapterPos, layoutPos );
                    canvas.translate( left, top );
                    // The drawn offset is stored as the view's translation so findHeaderViewUnder
                    // can match touches against it.
                    header.setTranslationX(left);
                    header.setTranslationY(top);
                    header.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    private int getHeaderTop( RecyclerView parent, View child, View header, int adapterPos, int layoutPos)
    {
        final int headerHeight = getHeaderHeightForLayout(header);
        // By default the header sits right above its child.
        int top = ((int) child.getY()) - headerHeight;
        // Only the first visible child's header can be pinned or pushed.
        if(layoutPos == 0)
        {
            final int count = parent.getChildCount();
            final long currentId = mAdapter.getHeaderId( adapterPos );
            // find next view with header and compute the offscreen push if needed
            for(int i = 1; i < count; i++)
            {
                int adapterPosHere = parent.getChildAdapterPosition( parent.getChildAt(i) );
                if(adapterPosHere != RecyclerView.NO_POSITION)
                {
                    long nextId = mAdapter.getHeaderId(adapterPosHere);
                    if(nextId != currentId)
                    {
                        final RecyclerView.ViewHolder next = getHeader( parent, adapterPosHere );
                        final View nextChild = parent.getChildAt(i);
                        // Example: with both headers 40 high and the next section's child at y 60,
                        // the offset is 60 - 80 = -20, so the pinned header is drawn 20 pixels
                        // above the top.
                        final int offset = next != null ? ((int) nextChild.getY()) - (headerHeight + next.itemView.getHeight()) : -1;
                        if(offset < 0)
                        {
                            return offset;
                        }
                        else
                        {
                            // Once the next section leaves room for both headers, the search stops
                            // and the header is pinned.
                            break;
                        }
                    }
                }
            }

            // Without a push, the pinned header is kept at or below the top edge.
            top = Math.max(0, top);
        }
        return top;
    }

    private int getHeaderHeightForLayout(View header)
    {
        // Inline rendering reserves no height, so offsets and default positions ignore the
        // header's size.
        return mRenderInline ? 0 : header.getHeight();
    }
}
