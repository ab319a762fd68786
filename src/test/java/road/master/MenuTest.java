/*
 * Opens each Display menu item through RoadMasterHost.menu and checks what the item's dialog does:
 * saving the files, showing the version, silencing vibration and switching test mode.
 */
package road.master;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The items of the Display menu. */
public class MenuTest extends RoadMasterHost {

    @Test
    public void saveRenamesBothFilesAndStartsFreshOnesButNotDuringARecording() throws Exception {
        launch();
        String skeleton = kml();
        start();
        // During a recording the save item only shows a toast; STOP and deleting the four sections
        // end the recording so the save can go ahead.
        menu(0);
        assertEquals("Felvétel folyamatban!", ShadowToast.getTextOfLatestToast());
        fix();
        tap(R.id.Stop);
        for (int id : new int[]{R.id.F_szak, R.id.D_szak, R.id.H_szak, R.id.E_szak}) tap(id);
        byte[] recorded = rmg();
        String track = kml();

        click(menu(0), BUTTON_POSITIVE);
        assertArrayEquals(new byte[]{(byte) 0xFA}, rmg());
        assertEquals(skeleton, kml());
        // Saved names are four digits, two, two, an underscore and four digits, then _RMG.rgm or
        // _Track.kml; exactly one of each must exist with the recorded content.
        File[] saved = folder().listFiles((dir, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d_\\d{4}_(RMG\\.rgm|Track\\.kml)"));
        assertEquals(2, saved.length);
        for (File file : saved)
            assertArrayEquals(file.getName().endsWith("rgm") ? recorded : track.getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void infoShowsTheVersion() {
        launch();
        assertEquals("Roadmaster Android v_1.2", shadowOf(menu(1)).getTitle());
    }

    @Test
    public void vibrationCanBeSilencedAndIsSavedWithTheState() {
        launch();
        Vibrator vibrator = rm.getSystemService(Vibrator.class);
        // The negative button stores Vibra = 0 in the RMaster preferences; the default of 1 passed
        // to getInt makes a missing key fail the check.
        click(menu(2), BUTTON_NEGATIVE);
        start();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, rm.getSharedPreferences("RMaster", 0).getInt("Vibra", 1));

        AlertDialog dialog = menu(2);
        assertEquals("Rezgés csend", shadowOf(dialog).getTitle());
        click(dialog, BUTTON_POSITIVE);
        tap(R.id.Viz_1);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void testModeCountsFiftyMetresAFixWithFixedPositionBytes() {
        launch();
        click(menu(3), BUTTON_POSITIVE);
        fix();
        fix();
        assertTrue(text(R.id.Display).contains(" TESZT UZEMMOD  "));
        // In test mode each fix counts 50 metres whatever its speed, so two fixes give 100, and
        // GPS_byte holds fixed bytes instead of the position.
        assertEquals(100, rm.Tav_seb, 0);
        byte[] test = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
        assertArrayEquals(test, rm.GPS_byte);

        AlertDialog dialog = menu(3);
        assertEquals("Teszt üzemmód", shadowOf(dialog).getTitle());
        click(dialog, BUTTON_NEGATIVE);
        fix();
        assertTrue(text(R.id.Display).contains("ALLAPOT FELVETEL"));
        // With test mode off the next fix adds its speed again: 100 + 10 = 110.
        assertEquals(110, rm.Tav_seb, 0);
        assertArrayEquals(POS, rm.GPS_byte);
    }
}
