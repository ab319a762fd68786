/*
 * Shared base for the tests: it prepares Robolectric before each test, launches RoadMaster, feeds
 * it GPS fixes and taps, and reads back button colours and the files the app writes under
 * Documents/Roadmaster. Most actions idle the main looper afterwards, so whatever the app posted
 * in response has run before an assertion. A test must call launch() before any helper that uses
 * rm.
 */
package road.master;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Launches RoadMaster as Android would, with the user's grants, and plays the GPS receiver. */
@RunWith(RobolectricTestRunner.class)
public abstract class RoadMasterHost {

    /** A fix time after the GPS-week rollover threshold: 2026-03-27 10:20 UTC. */
    static final long FIX_TIME = 1774606800000L;

    /** FIX_TIME as the Display and the USB device show it. */
    static final String TIME = new SimpleDateFormat("MM.dd HH:mm:ss").format(FIX_TIME);

    /** The position bytes of the default fix: longitude and latitude times 78125, then two zeros. */
    static final byte[] POS = {0x19, (byte) 0xC3, 0x6A, 0x38, (byte) 0xA9, (byte) 0xAC, 0, 0};

    /**
     * Set by launch(); each launch replaces both, so tests that launch twice work with the new
     * activity.
     */
    ActivityController<RoadMaster> controller;
    RoadMaster rm;

    @Before
    public void grantAsTheUserWould() {
        // Runs before every test: grants location permissions, adds an external storage dir so the
        // public Documents directory resolves, and makes every media source report a 500 ms
        // duration with no preparation delay.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    void launch() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(RoadMaster.class).setup();
        rm = controller.get();
    }

    void fix(double lat, double lon, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(120);
        location.setSpeed(speed);
        location.setTime(time);
        shadowOf(gps()).simulateLocation(location);
        // Idling runs the listener callbacks and anything they post on the main thread.
        shadowOf(getMainLooper()).idle();
    }

    LocationManager gps() {
        return rm.getSystemService(LocationManager.class);
    }

    void fix() {
        // The default fix: the position POS encodes, speed 10, at FIX_TIME.
        fix(47.532195, 21.611859, 10, FIX_TIME);
    }

    void tap(int id) {
        rm.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** A fix, then START tapped: a recording runs. */
    void start() {
        fix();
        tap(R.id.Start);
    }

    /** Taps Display and the menu item; returns the dialog the item opens. */
    AlertDialog menu(int item) {
        tap(R.id.Display);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    String text(int id) {
        return ((android.widget.TextView) rm.findViewById(id)).getText().toString();
    }

    int colour(int id) {
        // Assumes the view's background is a GradientDrawable and compares its default colour with
        // the drawable colour colourOf reads.
        return ((GradientDrawable) rm.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    int colourOf(int drawable) {
        return ((GradientDrawable) RuntimeEnvironment.getApplication().getDrawable(drawable)).getColor().getDefaultColor();
    }

    /** Strings, byte arrays and single bytes, in order. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An Integer part is written as one byte, its low 8 bits, so values such as 0xFA need no
        // cast.
        for (Object part : parts) {
            if (part instanceof String) out.writeBytes(((String) part).getBytes());
            else if (part instanceof byte[]) out.writeBytes((byte[]) part);
            else out.write((Integer) part);
        }
        return out.toByteArray();
    }

    static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Roadmaster");
    }

    static byte[] read(String name) {
        try {
            return Files.readAllBytes(new File(folder(), name).toPath());
        } catch (IOException e) {
            // Rethrown unchecked so lambdas such as the BooleanSupplier conditions in key() can
            // read files.
            throw new UncheckedIOException(e);
        }
    }

    static byte[] rmg() {
        return read("RMG.rgm");
    }

    static byte[] tail(int from) {
        byte[] file = rmg();
        // Copies from the given index to the end; from may equal the length, giving an empty
        // array.
        return Arrays.copyOfRange(file, from, file.length);
    }

    static String kml() {
        return new String(read("Track.kml"));
    }
}
