/*
 * Plays a USB keypad through Robolectric's USB shadows and checks how RoadMaster finds it, asks
 * for permission, sends it text and state, turns its key packets into button actions, and releases
 * it. keypad() builds the device, sent() drains what the app wrote to it, and key() injects one
 * key and waits until its action has run on the main thread. Each test registers the device with
 * or without permission, before or after launch.
 */
package road.master;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The keypad (vendor 1027, product 24577) is played by Robolectric's USB shadows. */
public class UsbKeypadTest extends RoadMasterHost {

    /**
     * One vendor-specific interface with an interrupt IN endpoint 0x83 and bulk endpoints 0x81 IN
     * and 0x02 OUT; the launch test expects the two bulk ones to be picked.
     */
    static UsbDevice keypad() {
        UsbInterface keys = new UsbInterface(0, 0, "keys", 255, 0, 0);
        keys.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "keypad", 0, 50);
        configuration.setInterfaces(new Parcelable[]{keys});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 24577, 0, 0, 0, "maker", "keypad", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    static UsbManager usb() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    /**
     * Reads only what is already buffered, so it never blocks and each call returns just the bytes
     * sent since the previous one.
     */
    static byte[] sent(InputStream device) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (device.available() > 0) bytes.write(device.read());
        return bytes.toByteArray();
    }

    /**
     * Sends a 5-byte packet with the key character at index 2, then checks that its effect appears
     * only after the main looper runs.
     */
    void key(char key, BooleanSupplier done) throws InterruptedException {
        // Until the reader thread has initialized its UsbRequest the shadow refuses the packet.
        for (int i = 0; ; i++) {
            try {
                shadowOf(rm.usbDeviceConnection).writeIncomingData(new byte[]{0, 0, (byte) key, 0, 0});
                break;
            } catch (IllegalStateException notYetRead) {
                if (i == 500) throw notYetRead;
                Thread.sleep(10);
            }
        }
        // The reader thread hands each key to the main thread, where the buttons' handlers run.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(10);
        assertFalse("key " + key + " ran on the reader thread", done.getAsBoolean());
        shadowOf(getMainLooper()).idle();
        assertTrue("key " + key, done.getAsBoolean());
    }

    @Test
    public void keypadPresentAtLaunchGetsStateAndDrivesTheActions() throws Exception {
        shadowOf(usb()).addOrUpdateUsbDevice(keypad(), true);
        launch();
        assertEquals(0x81, rm.endpointIn.getAddress());
        assertEquals(0x02, rm.endpointOut.getAddress());
        assertEquals(RoadService.class.getName(), shadowOf(rm).getNextStartedService().getComponent().getClassName());
        InputStream device = shadowOf(rm.usbDeviceConnection).getOutgoingDataStream();
        // Draining the launch output here leaves the next check only what the fix caused.
        assertArrayEquals(bytes(0xF0, 0xFF, 0xF1, "ALLAPOT FELVETEL"), sent(device));

        fix();
        assertArrayEquals(bytes(0xF1, "ALLAPOT FELVETEL", 0xF2, "<" + TIME + "<", 0xF0, 0xFF), sent(device));

        // S starts the recording (52-byte header + 0xFA = 53), '1' adds a 9-byte record (62) and
        // 'A' clears F_szak; the bytes from offset 52 are compared below.
        key('S', () -> rmg().length == 53);
        key('1', () -> rmg().length == 62);
        key('A', () -> rm.F_szak == 0);
        byte[] file = rmg();
        assertArrayEquals(bytes(0x96, POS, 0x9A, POS, 0xFA), Arrays.copyOfRange(file, 52, file.length));
        assertEquals(colourOf(R.drawable.bill_selector_0), colour(R.id.F_szak));
        shadowOf(rm.usbDeviceConnection).writeIncomingData(new byte[5]);
        // O acts as STOP: the sections START opened for D, H and E are still open, so it only
        // waits and the file keeps its length.
        key('O', () -> rm.STOP == 1);
        assertEquals(file.length, rmg().length);
        assertEquals(colourOf(R.drawable.bill_selector_pont), colour(R.id.Stop));

        // Clearing earlier wake locks makes the latest one the lock 'U' acquires, held once with
        // the screen-bright and wake-up flags.
        ShadowPowerManager.clearWakeLocks();
        key('U', () -> ShadowPowerManager.getLatestWakeLock() != null
                && shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld() > 0);
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, (int) ReflectionHelpers.getField(wake, "mFlags"));
        assertEquals(1, shadowOf(wake).getTimesHeld());
    }

    @Test
    public void keypadWithoutPermissionConnectsWhenTheUserGrantsIt() throws Exception {
        // Exceptions on the reader thread would not fail the test by themselves, so the default
        // handler records them and is restored in finally.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            UsbDevice device = keypad();
            shadowOf(usb()).addOrUpdateUsbDevice(device, false);
            launch();
            assertNull(rm.usbDeviceConnection);

            // The user allows the device in the system dialog, which answers through the PendingIntent.
            shadowOf(usb()).addOrUpdateUsbDevice(device, true);
            // The PendingIntent's receiver gets the device and EXTRA_PERMISSION_GRANTED = true,
            // and must then open the connection that the S key uses.
            rm.usb_Broadcast_Intent.send(rm, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            shadowOf(getMainLooper()).idle();
            fix();
            key('S', () -> rmg().length == 53);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(android);
        }
    }

    @Test(timeout = 10000)
    public void attachConnectsAndDetachEndsTheActivityAndReleasesUsb() throws Exception {
        launch();
        assertNull(rm.usbDeviceConnection);
        UsbDevice device = keypad();
        shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        // The attach broadcast connects the device and starts RoadService, as at launch.
        rm.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
        assertEquals(RoadService.class.getName(), shadowOf(rm).getNextStartedService().getComponent().getClassName());
        InputStream toDevice = shadowOf(rm.usbDeviceConnection).getOutgoingDataStream();

        rm.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
        // Detaching only finishes the activity; the release is checked after the controller runs
        // destroy.
        assertTrue(rm.isFinishing());
        controller.pause().stop().destroy();
        assertNull(rm.deviceFound);
        assertEquals(RoadService.class.getName(), shadowOf(rm).getNextStoppedService().getComponent().getClassName());
        assertEquals("Pipe closed", assertThrows(IOException.class, toDevice::read).getMessage());
    }
}
