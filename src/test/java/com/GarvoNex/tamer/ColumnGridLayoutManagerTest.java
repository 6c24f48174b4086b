/*
 * Tests ColumnGridLayoutManager under Robolectric, with each test setting the display size through
 * qualifiers. A RecyclerView is put into a set-up Activity and the main looper is run so the list
 * is laid out; attaching a manager then shows the span count it picks. The list is then detached
 * and attached again, and a manager is attached before layout, to show that the count is worked
 * out again from the default.
 */
package com.GarvoNex.tamer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    private static RecyclerView laidOutList()
    {
        // Running the main looper lays the list out, so it has its full width before any manager
        // is attached.
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        RecyclerView list = new RecyclerView( activity );
        activity.setContentView( list );
        Host.runMainLooper();
        return list;
    }

    private static int spanCountOnceAttached( RecyclerView list )
    {
        // 3 is the default column count that the manager starts from.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager( list.getContext(), 3 );
        list.setLayoutManager( layout );
        return layout.getSpanCount();
    }

    @Test
    @Config( qualifiers = "w360dp-h640dp" )
    public void aPortraitDisplayKeepsTheDefaultColumns()
    {
        // On a 360dp-wide display the count stays at the default of 3.
        assertEquals( 3, spanCountOnceAttached( laidOutList() ) );
    }

    @Test
    @Config( qualifiers = "w1000dp-h600dp" )
    public void aWiderDisplayAddsColumnsNearTheReferenceWidth()
    {
        RecyclerView list = laidOutList();
        // The list fills the display, which is 1000 px wide at the density used here.
        assertEquals( 1000, list.getWidth() );
        // The reference column is 600 / 3 = 200 wide: five columns of 1000 / 5 = 200 are nearest
        assertEquals( 5, spanCountOnceAttached( list ) );

        // Attached again, it counts from the default columns once more
        ViewGroup content = (ViewGroup) list.getParent();
        content.removeView( list );
        content.addView( list );
        assertEquals( 5, ( (GridLayoutManager) list.getLayoutManager() ).getSpanCount() );
    }

    @Test
    @Config( qualifiers = "w1000dp-h600dp" )
    public void aListWithNoWidthYetIsRecountedOnceLaidOut()
    {
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        RecyclerView list = new RecyclerView( activity );
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager( activity, 3 );
        list.setLayoutManager( layout );
        activity.setContentView( list );
        // Before layout the list has no width, so the default of 3 stays.
        assertEquals( 3, layout.getSpanCount() );

        Host.runMainLooper();
        // Layout gives the list its width, and the count becomes 5, as in the test above.
        assertEquals( 5, layout.getSpanCount() );
    }
}
