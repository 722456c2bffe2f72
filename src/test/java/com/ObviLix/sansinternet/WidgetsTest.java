/*
 * Robolectric tests of the app's view helpers and image loader setup. ColumnGridLayoutManager
 * keeps its given span count until the RecyclerView has a width and may then pick another.
 * DetachingRecyclerView gives up its adapter once it is removed from its window. Glide takes its
 * decode format from the manifest. The screen size comes from each test's @Config qualifiers, and
 * at mdpi one dp is one pixel.
 */
package com.ObviLix.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * An adapter with no items, there only so the list has an adapter to drop.
     */
    private static final RecyclerView.Adapter<RecyclerView.ViewHolder> EMPTY = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    };

    /** A grid of default 3 columns shown full screen, after its first layout. */
    private static ColumnGridLayoutManager showGrid(Activity activity, RecyclerView grid) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        activity.setContentView(grid);
        // Before the first layout the grid's width is 0, so the constructor's count still stands.
        assertEquals("no width yet: the default", 3, manager.getSpanCount());
        // Runs the layout passes posted to the main looper.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        return manager;
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-land-mdpi")
    public void picksTheColumnsOfATabletOnceTheGridHasAWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = showGrid(activity, grid);

        // 2000dp at mdpi gives 2000 px.
        assertEquals(2000, grid.getWidth());
        // At that width the manager switches from 3 to 5 columns.
        assertEquals(5, manager.getSpanCount());

        // shown again: still the columns picked from the default
        ((ViewGroup) grid.getParent()).removeView(grid);
        // Attaching again lays the grid out again, and the test checks that this does not change
        // the picked count.
        activity.setContentView(grid);
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    public void keepsTheDefaultColumnsOnAPhone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = showGrid(activity, grid);

        assertEquals(400, grid.getWidth());
        // At 400 px the default of 3 is kept.
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void aDetachedListDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(EMPTY);
        activity.setContentView(list);
        // Attaching to the window does not remove the adapter.
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        // The adapter is gone right after removal, with no looper run needed.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesItsConfigurationFromTheManifest() {
        // Glide.get builds the app-wide instance, reading the configuration the manifest names.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
