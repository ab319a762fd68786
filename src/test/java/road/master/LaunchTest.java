/*
 * Checks what one launch sets up, which state survives a destroy and relaunch, the trial-expiry
 * dialog, and that closing leaves no GPS listener or pending main-thread task. Each test launches
 * through RoadMasterHost and inspects the activity's fields, views and files.
 */
package road.master;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, the state kept across launches, the trial check and close. */
public class LaunchTest extends RoadMasterHost {

    /**
     * Counts Button views by walking the view tree depth first; a Button counts once, and anything
     * that is neither a Button nor a ViewGroup counts zero.
     */
    static int buttons(View view) {
        if (view instanceof Button) return 1;
        int count = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += buttons(((ViewGroup) view).getChildAt(i));
        return count;
    }

    @Test
    public void launchCreatesTheFilesAndShowsTheVersion() {
        launch();
        // 22 is every Button in the decor view, so this changes whenever a button is added to or
        // removed from the layout.
        assertEquals(22, buttons(rm.getWindow().getDecorView()));
        assertEquals("ROADMASTER v_1.2\n2026.03.27", text(R.id.Display));
        assertArrayEquals(new byte[]{(byte) 0xFA}, rmg());
        assertTrue(kml().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml"));
        assertTrue(kml().endsWith(">\n<Document>\n</Document></kml>\n"));
        assertEquals("Új Track fájl létrehozva", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(rm).getNextStartedActivity().getAction());
        assertEquals(1, shadowOf(gps()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void stateSavedByAnActionComesBackHighlighted() {
        launch();
        start();
        tap(R.id.F_szak);
        tap(R.id.F_pont);
        tap(R.id.Viz_3);
        // Test mode is switched on before the fix, so that fix counts 50 metres, the Tav_seb
        // restored below.
        click(menu(3), BUTTON_POSITIVE);
        fix();
        // After a full teardown the next launch must bring back the fields and the button colours.
        controller.pause().stop().destroy();

        launch();
        assertEquals(1, rm.START);
        assertEquals(3, rm.VIZ);
        assertEquals(128 + 16 + 4 + 1, rm.HIBA);
        assertEquals(1, rm.F_pont);
        // F_szak is 0 because the first tap deleted the section START opened, while E_szak,
        // untouched, is still 1.
        assertEquals(0, rm.F_szak);
        assertEquals(1, rm.E_szak);
        assertEquals(50, rm.Tav_seb, 0);
        assertEquals(1, rm.Teszt_meres);
        assertEquals(colourOf(R.drawable.bill_selector_szak), colour(R.id.Start));
        assertEquals(colourOf(R.drawable.bill_selector_viz), colour(R.id.Viz_3));
        assertEquals(colourOf(R.drawable.bill_selector_0), colour(R.id.Viz_2));
        assertEquals(colourOf(R.drawable.bill_selector_pont), colour(R.id.F_pont));
        assertEquals(colourOf(R.drawable.bill_selector_0), colour(R.id.F_szak));
        assertEquals(colourOf(R.drawable.bill_selector_szak), colour(R.id.D_szak));
    }

    @Test
    public void expiredTrialShowsAnUncancellableDialogThatClosesTheActivity() {
        launch();
        // Regisztralas is called directly; the dialog it shows cannot be cancelled, and its
        // positive button finishes the activity.
        rm.Regisztralas();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A Teszt verzió ideje lejárt.", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, BUTTON_POSITIVE);
        assertTrue(rm.isFinishing());
    }

    @Test
    public void closeReleasesTheGpsAndStopsTheLossChecker() {
        launch();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(gps()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Ten seconds of virtual time with nothing scheduled afterwards shows that no periodic
        // task survives destroy.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }
}
