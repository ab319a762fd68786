/*
 * Drives RoadMaster with simulated fixes and checks the Display, the summed distance Tav_seb, the
 * position bytes, the loss alert sent to a USB keypad, and the placemarks Track.kml gains while
 * recording.
 */
package road.master;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

/** Fixes from the LocationManager, their loss, and the track of a recording. */
public class GpsTest extends RoadMasterHost {

    @Test
    public void fixesAlternateTheFramesSumTheDistanceAndEncodeThePosition() {
        launch();
        tap(R.id.Start);
        assertArrayEquals(new byte[]{(byte) 0xFA}, rmg());

        fix(47.532195, 21.611859, 7, FIX_TIME);
        assertEquals("<ALLAPOT FELVETEL<\n<" + TIME + "<", text(R.id.Display));
        // a fix time before the rollover threshold gets 1024 weeks added
        fix(47.532195, 21.611859, 5, FIX_TIME - 619315200000L);
        // 619315200000 ms is 1024 × 604800000 ms, exactly 1024 weeks, so the shifted fix displays
        // the same TIME; the frame characters switch from '<' to '>' on the second fix.
        assertEquals(">ALLAPOT FELVETEL>\n>" + TIME + ">", text(R.id.Display));
        // Tav_seb sums the speed of each fix: 7 + 5 = 12.
        assertEquals(12, rm.Tav_seb, 0);
        assertArrayEquals(POS, rm.GPS_byte);
    }

    @Test
    public void lossAfterSixSecondsDisablesTheButtonsAndAlertsTheDevice() throws Exception {
        shadowOf(UsbKeypadTest.usb()).addOrUpdateUsbDevice(UsbKeypadTest.keypad(), true);
        launch();
        InputStream device = shadowOf(rm.usbDeviceConnection).getOutgoingDataStream();
        fix();
        // The real sleep lets more than six seconds pass after the fix; the drain that follows
        // discards the output so far, so only the alert is read next.
        Thread.sleep(6100);
        UsbKeypadTest.sent(device);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(text(R.id.Display).startsWith("GPS vételre várok\n"));
        byte[] alert = UsbKeypadTest.sent(device);
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x55}, Arrays.copyOfRange(alert, alert.length - 2, alert.length));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertArrayEquals(new byte[]{(byte) 0xF0, (byte) 0xAA}, UsbKeypadTest.sent(device));

        // Without a fix START writes nothing; after a new fix it writes the 52-byte header and
        // 0xFA.
        tap(R.id.Start);
        assertEquals(1, rmg().length);
        fix();
        tap(R.id.Start);
        assertEquals(53, rmg().length);
    }

    @Test
    public void eachFixOfARecordingAddsAPlacemark() {
        launch();
        fix();
        String skeleton = kml();
        tap(R.id.Start);
        fix(47.5, 21.25, 10, FIX_TIME);
        fix(47.75, 21.5, 10, FIX_TIME);
        String track = kml();
        // 18 characters is the closing </Document></kml> with its newline, so placemarks are
        // expected just before it.
        assertTrue(track.startsWith(skeleton.substring(0, skeleton.length() - 18) + "<Placemark>\n<TimeStamp><when>"));
        assertTrue(track.contains("<Point><coordinates>21.25,47.5,120</coordinates></Point>\n</Placemark>\n<Placemark>"));
        assertTrue(track.endsWith("<Point><coordinates>21.5,47.75,120</coordinates></Point>\n</Placemark>\n</Document></kml>\n"));

        // Closing the four sections START opened lets STOP finish the recording, after which a fix
        // adds no placemark.
        tap(R.id.Stop);
        tap(R.id.F_1_zar);
        tap(R.id.D_1_zar);
        tap(R.id.H_1_zar);
        tap(R.id.E_1_zar);
        fix();
        assertEquals(track, kml());
    }
}
