/*
 * Checks that the app's launcher intent resolves to the Audio564345 screen, and that the built
 * screen, once the Host has delivered its started services and idled the main looper, shows its
 * title, at least three playlist rows and an empty player state.
 */
package com.jalreno.carinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    @Test
    public void launcherIntentOpensTheAudioScreen() {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launch, 0);
        // The assertion reads only the first match, so the screen must be the first activity that
        // answers the launcher intent for this package.
        assertEquals(Audio564345.class.getName(), found.get(0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(Audio564345.class, launch).setup().get();
        // Until this run, intents the screen started are still queued, so the list rows and player
        // labels read below may not have been filled yet.
        host.run();

        assertEquals("Audio", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getAdapter().getItemCount() >= 3);
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText());
    }
}
