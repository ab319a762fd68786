/*
 * Runs the same tap script against each of the four flag groups on a freshly launched activity,
 * checking button colours after the key taps and the bytes the script appends to RMG.rgm. Each
 * group row holds its code and its four button ids, and every expected byte is written relative to
 * that code, so one expected sequence covers all groups. Each pass destroys the controller before
 * the next launch.
 */
package road.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pont, szak, 1_zar and 2_zar buttons of groups F, D, H and E. */
public class FlagsTest extends RoadMasterHost {

    @Test
    public void everyGroupWritesItsCodesAndColours() {
        int[][] groups = {
                {0x10, R.id.F_pont, R.id.F_szak, R.id.F_1_zar, R.id.F_2_zar},
                {0x20, R.id.D_pont, R.id.D_szak, R.id.D_1_zar, R.id.D_2_zar},
                {0x30, R.id.H_pont, R.id.H_szak, R.id.H_1_zar, R.id.H_2_zar},
                {0x40, R.id.E_pont, R.id.E_szak, R.id.E_1_zar, R.id.E_2_zar}};
        int off = colourOf(R.drawable.bill_selector_0);
        for (int[] group : groups) {
            int code = group[0], pont = group[1], szak = group[2], zar1 = group[3], zar2 = group[4];
            launch();
            start();
            // The file ends in 0xFA and the first new record is expected to start there, so the
            // comparison begins one byte before the end.
            int from = rmg().length - 1;
            tap(szak);      // delete the section START opened
            tap(zar1);      // nothing is open: no record
            tap(pont);      // open a point
            assertEquals(colourOf(R.drawable.bill_selector_pont), colour(pont));
            tap(pont);      // delete it
            assertEquals(off, colour(pont));
            tap(pont);
            tap(szak);      // the point becomes a section, no record
            assertEquals(off, colour(pont));
            assertEquals(colourOf(R.drawable.bill_selector_szak), colour(szak));
            tap(pont);      // insert a point into the section
            tap(zar1);
            assertEquals(off, colour(szak));
            tap(szak);      // open a section
            tap(zar2);
            tap(pont);
            tap(zar1);
            tap(pont);
            tap(zar2);
            // The hex code names the failing group in the assertion message.
            assertArrayEquals(Integer.toHexString(code), bytes(code,
                    0x81 + code, POS, code,
                    0x81 + code, POS,
                    0x86 + code, POS, 0x8A + code, POS,
                    0x89 + code, POS, 0x8C + code, POS,
                    0x81 + code, POS, code + 2,
                    0x81 + code, POS, code + 4, 0xFA), tail(from));
            assertEquals(off, colour(pont));
            assertEquals(off, colour(szak));
            controller.destroy();
        }
    }
}
