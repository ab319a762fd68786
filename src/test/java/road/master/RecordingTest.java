/*
 * Checks the RMG.rgm records written by START, STOP and the three Viz buttons, and the
 * distance-based dewatering prompt. header() rebuilds the record START writes from FIX_TIME and
 * POS, and the tail offsets skip it to compare only newer records.
 */
package road.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** START, STOP and the dewatering buttons, as RMG.rgm records them. */
public class RecordingTest extends RoadMasterHost {

    /**
     * Builds the 52-byte START record: 0xF0, the year in two bytes high first, month counted from
     * 1, day, hour, minute, then five one-byte codes each followed by the 8 POS bytes, so 7 + 5 ×
     * 9 = 52.
     */
    static byte[] header() {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(FIX_TIME);
        int year = time.get(Calendar.YEAR);
        return bytes(0xF0, year >> 8, year & 0xFF, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                0xDD, POS, 0x99, POS, 0xA9, POS, 0xB9, POS, 0xC9, POS);
    }

    @Test
    public void startWritesTheHeaderAndAgainClosesTheOpenFlagsFirst() {
        launch();
        start();
        assertArrayEquals(bytes(header(), 0xFA), rmg());
        assertEquals(85, rm.HIBA);
        assertEquals(colourOf(R.drawable.bill_selector_szak), colour(R.id.Start));
        assertEquals(colourOf(R.drawable.bill_selector_viz), colour(R.id.Viz_2));

        tap(R.id.E_szak);
        tap(R.id.E_pont);
        tap(R.id.Viz_3);
        tap(R.id.Start);
        // The offset skips the first header (52), the E_szak delete (1), the E_pont record (9) and
        // Viz_3's two records (18); the second START first closes the open flags, then writes its
        // header.
        assertArrayEquals(bytes(0x9C, POS, 0xAC, POS, 0xBC, POS, 0x44, 0xDE, POS, header(), 0xFA), tail(52 + 1 + 9 + 18));
        assertEquals(2, rm.VIZ);
        assertEquals(0, rm.E_pont);
        assertEquals(colourOf(R.drawable.bill_selector_0), colour(R.id.E_pont));
        assertEquals(colourOf(R.drawable.bill_selector_szak), colour(R.id.E_szak));
    }

    @Test
    public void stopEndsAtOnceOrWaitsForTheLastOpenFlag() {
        launch();
        fix();
        tap(R.id.Stop);
        assertEquals(1, rmg().length);

        tap(R.id.Start);
        tap(R.id.Stop);
        // With flags still open STOP only sets STOP = 1 and waits, and the Display warns on the
        // next fix.
        assertEquals(1, rm.STOP);
        assertEquals(colourOf(R.drawable.bill_selector_pont), colour(R.id.Stop));
        fix();
        assertTrue(text(R.id.Display).startsWith("!!  Nyitott hiba  !!"));
        tap(R.id.F_pont);   // inserts a point into the open F section
        tap(R.id.F_1_zar);
        tap(R.id.F_szak);   // a new section is refused while STOP waits
        tap(R.id.F_pont);   // and so is a new point
        tap(R.id.D_2_zar);
        tap(R.id.H_szak);   // deletes
        assertEquals(1, rm.START);
        // E's section is the last one open, so closing it ends the recording and START and STOP
        // return to 0.
        tap(R.id.E_1_zar);
        assertArrayEquals(bytes(0x96, POS, 0x9A, POS, 0xAC, POS, 0x30, 0xCA, POS, 0xDC, POS, 0xFA), tail(52));
        assertEquals(0, rm.START);
        assertEquals(0, rm.STOP);
        assertEquals(colourOf(R.drawable.bill_selector_0), colour(R.id.Start));

        tap(R.id.Start);
        for (int id : new int[]{R.id.F_szak, R.id.D_szak, R.id.H_szak, R.id.E_szak}) tap(id);
        tap(R.id.Viz_1);
        int before = rmg().length;
        tap(R.id.Stop);
        // tail(before - 1) begins at the trailing 0xFA the new record overwrites; with no flag
        // open STOP writes at once.
        assertArrayEquals(bytes(0xDA, POS, 0xFA), tail(before - 1));
        assertEquals(0, rm.START);
    }

    @Test
    public void vizButtonsWriteTheirPairsAndEvery500MetresCallsForDewatering() {
        launch();
        tap(R.id.Viz_1);
        assertEquals(1, rmg().length);
        start();
        tap(R.id.Viz_1);
        tap(R.id.Viz_3);
        tap(R.id.Viz_2);
        assertArrayEquals(bytes(0xDA, POS, 0xDB, POS, 0xDE, POS, 0xDF, POS, 0xDC, POS, 0xDD, POS, 0xFA), tail(52));
        assertEquals(colourOf(R.drawable.bill_selector_viz), colour(R.id.Viz_2));
        // Only the last pressed Viz button is highlighted.
        assertEquals(colourOf(R.drawable.bill_selector_0), colour(R.id.Viz_3));

        // Each fix adds its speed to the distance, so 400 + 100 reaches 500 metres.
        fix(47.532195, 21.611859, 400, FIX_TIME);
        fix(47.532195, 21.611859, 100, FIX_TIME);   // 500 m, but Viz_2 was just pressed
        assertTrue(text(R.id.Display).contains("FELVÉTEL START"));
        fix(47.532195, 21.611859, 100, FIX_TIME);   // 600 m
        fix(47.532195, 21.611859, 400, FIX_TIME);   // 1000 m
        assertTrue(text(R.id.Display).contains("VÍZTELENÍTÉS"));
    }
}
