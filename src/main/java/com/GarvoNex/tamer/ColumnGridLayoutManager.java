/*
 * Grid layout manager that, once attached and laid out, picks a column count so each column is
 * about as wide as a column at the default count would be on a reference width. The count a caller
 * sets is kept apart from the computed one, which goes only to the grid. If the view has no width
 * yet, the computation waits for a one-shot global layout listener.
 */
package com.GarvoNex.tamer;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
    extends GridLayoutManager
{
    protected int spanCount;

    /**
     * Weak so the manager does not keep a detached view alive; cleared on detach, which makes
     * computeSpanCount return the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>( null );


    public ColumnGridLayoutManager( Context context, int defaultColumns )
    {
        super( context, defaultColumns );
    }


    @Override
    public void setSpanCount( int spanCount )
    {
        super.setSpanCount( spanCount );

        // Kept so computeSpanCount can start from the last count that a caller set, both on attach
        // and after a deferred layout. The counts that it computes go to the grid alone, so a
        // second attach starts from the same count.
        this.spanCount = spanCount;
    }


    @Override
    public void onAttachedToWindow( RecyclerView view )
    {
        super.onAttachedToWindow( view );

        recyclerViewRef = new WeakReference<>( view );

        super.setSpanCount( computeSpanCount( spanCount ) );
    }


    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( view, recycler );

        recyclerViewRef = new WeakReference<>( null );
    }


    protected final int computeSpanCount( int defaultColumns )
    {
        int columns = defaultColumns;
        RecyclerView recyclerView = recyclerViewRef.get();

        if ( recyclerView == null ) return columns;

        // Width is zero before the first layout; the listener retries then, and the default count
        // is used meanwhile.
        if ( recyclerView.getWidth() == 0 )
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new GridLayoutListener( recyclerView ) );
            return columns;
        }

        Context context = recyclerView.getContext();
        if ( DisplayUtils.shouldAdaptColumns( context ) )
        {
            int finalSpanCount = defaultColumns;
            int viewWidth = recyclerView.getWidth();                 // total space available for grid
            int columnWidth = DisplayUtils.getReferenceWidth( context ) / defaultColumns;      // column width at default span count
            int error;                                               // value to store difference to default span count
            int minError = Integer.MAX_VALUE;                        // smallest error found so far
            int lastError = Integer.MAX_VALUE;                       // error for span count - 1

            // Tries default to default + 8 columns and stops once the error rises. Example:
            // default 2 and reference width 1000 give columnWidth 500; for viewWidth 1600, 2
            // columns err 300, 3 columns 1600/3 = 533 err 33, 4 columns 400 err 100 > 33, so 3 is
            // returned.
            for ( int i = 0; i < 9; i++ )  // guard statement
            {
                columns = defaultColumns + i;

                error = Math.abs( ( viewWidth / columns ) - columnWidth );

                if ( error < minError )
                {
                    finalSpanCount = columns;
                    minError = error;
                }
                else if ( error > lastError )
                {
                    return finalSpanCount;
                }

                lastError = error;
            }
            return finalSpanCount;
        }
        else
        {
            return columns;
        }
    }


    protected final class GridLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GridLayoutListener( RecyclerView recyclerView )
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            RecyclerView view = this.recyclerView;
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            {
                // The listener removes itself so it runs once; if the width is still zero,
                // computeSpanCount registers a new one.
                view.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }

            // super.setSpanCount keeps the caller's spanCount as the base for later recomputation.
            ColumnGridLayoutManager.super.setSpanCount( computeSpanCount( spanCount ) );
        }
    }
}
