/*
 * One Robolectric test of the launcher on a device in Milano: it opens titled Vetrina with that
 * section visible, and its drawer lists five named sections in a fixed order with the first one
 * checked. The same order gives the drawer indices that the other tests click (2 for Scaricati, 4
 * for Impostazioni). The test ends by polling for up to 20 seconds until the promoted flyers' grid
 * has an adapter with at least one item.
 */
package com.galtarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtarel.android.activities.MainActivity;
import com.ginocapasso.galtarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher opens on Vetrina, with the drawer's five sections. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensOnVetrinaWithFiveDrawerSections() throws Exception {
        TestSupport.server();
        TestSupport.deviceInMilano(RuntimeEnvironment.getApplication());
        // setup() runs the full create-to-resume sequence, so the title, the drawer adapter and
        // the checked position are in place when the asserts run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Vetrina", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vetrina).getVisibility());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        String[] expected = {"Vetrina", "Categorie", "Scaricati", "Carte fedeltà", "Impostazioni"};
        assertEquals(expected.length, drawer.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // A null convertView inflates a fresh row, so section_name shows the adapter's label
            // for position i.
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.section_name)).getText().toString());
        }
        // Position 0 (Vetrina) is the checked drawer row at launch.
        assertEquals(0, drawer.getCheckedItemPosition());
        // waitFor returns false rather than throwing after 20000 ms, so the message names what did
        // not load.
        assertTrue("promoted flyers loaded", TestSupport.waitFor(() -> {
            AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        }, 20000));
    }
}
