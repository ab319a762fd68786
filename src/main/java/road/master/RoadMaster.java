/*
 * Records a GPS-tracked session. Each fix, each key press from the screen or a USB device, and
 * each session start and stop becomes a binary record appended to RMG.rgm, and each fix while
 * recording also becomes a placemark appended to Track.kml, both in a Documents subfolder.
 * Location callbacks, button clicks, the two-second GPS watchdog and the USB key codes, which the
 * reader thread posts through runOnUiThread, all run on the main thread. They share the int fields
 * START, STOP, VIZ and the eight _pont/_szak flags without locking. START writes a header record;
 * each _pont, _szak, close or VIZ key then appends a record, and STOP, or the last close after a
 * pending STOP, ends the session. After every change the state goes to SharedPreferences, and an
 * LED byte and two text lines go to the USB device when a connection is open.
 */
package road.master;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class RoadMaster extends Activity implements Runnable {

    /**
     * Version text shown on the display at startup and in the title of the info dialog.
     */
    String RM_verzio = "v_1.2";

    /**
     * Start_T is a day count since the epoch, the same unit Regisztralas computes for the current
     * day; Trial_nap is the number of days it allows after Start_T.
     */
    long Start_T = 20392; // tesztelés kezdete
    long Trial_nap = 120; // teszt idő napban

    /**
     * 0 selects normal measurement and 1 test mode. Test mode adds a fixed 50 to the distance per
     * fix and sends the fixed pattern 0x11 to 0x88 as GPS bytes. It is set from the menu and
     * persisted by Allapot_mentes.
     */
    int Teszt_meres = 0;

    /**
     * Players created once in onCreate and released in onDestroy. Handlers rewind a playing one
     * with seekTo(0) before start, so a repeated press restarts the sound. Stop_hang_leallitas
     * recreates S_STOP.
     */
    MediaPlayer S_START, S_STOP, S_STOP_vege, S_VIZ, S_PONT_nyit, S_PONT_beszur, S_SZAK_nyit, S_ZAR, S_Torol, S_GPS;

    LocationManager locManager;

    /**
     * Wall-clock time of the last location fix, written by onLocationChanged and read by the
     * watchdog, which counts more than 6000 ms without a fix as lost reception.
     */
    long gps_lastUpdateTime = 0;
    /**
     * Main-looper handler that carries the self-reposting watchdog runnable; onDestroy clears its
     * queue.
     */
    private Handler gps_timeoutHandler;

    Button B_START, B_STOP, B_Viz_1, B_Viz_2, B_Viz_3, B_DISPLAY, B_F_pont, B_F_szak, B_F_1_zar, B_F_2_zar, B_D_pont, B_D_szak, B_D_1_zar, B_D_2_zar, B_H_pont, B_H_szak, B_H_1_zar, B_H_2_zar, B_E_pont, B_E_szak, B_E_1_zar, B_E_2_zar;
    /**
     * Last fix longitude, latitude, altitude and speed in m/s, plus the distance sum Tav_seb,
     * which START resets to 0. The coordinate defaults are what GPS_byte encodes until the first
     * fix replaces them.
     */
    double GPS_Lon_X21 = 21.611859, GPS_Lat_Y47 = 47.532195, GPS_Mag, Seb_mps = 0, Tav_seb;
    /**
     * Fix time in ms since the epoch after the rollover correction in onLocationChanged; it feeds
     * the idle display and the date bytes of the RMG header.
     */
    long Date;
    /**
     * START is 1 while a session runs; STOP is 1 when STOP was pressed with a _pont or _szak flag
     * still open; VIZ is 0 or 1 to 3; HIBA packs the eight flags into one byte. gps_jel alternates
     * the display markers, viz_sip mutes the distance cue, and Vibra gates Vibrator. GPS_aktiv is
     * 1 after a fix and 0 after the watchdog timeout; START, STOP, the Viz_ handlers and all group
     * handlers do nothing while it is 0.
     */
    int GPS_aktiv = 0, gps_jel = 0, START = 0, STOP = 0, VIZ = 0, HIBA = 0, viz_sip = 0, F_pont = 0, F_szak = 0, D_pont = 0, D_szak = 0, H_pont = 0, H_szak = 0, E_pont = 0, E_szak = 0, Hang = 1, Vibra = 1;
    /**
     * GPS_byte holds the 8 bytes appended after every 8-byte record: three bytes each of scaled
     * longitude and latitude and two zero bytes, rebuilt on each fix. Hiba_parancs is the record
     * code that callers set right before Hiba_ment_1byte or Hiba_ment_8byte.
     */
    byte[] GPS_byte, Hiba_parancs;
    /**
     * TXT_ki is the text that TXT_1_USB and TXT_2_USB send; each caller assigns it right before
     * the call.
     */
    String pdf_file_nev = "leiras83", TXT_ki;
    /**
     * Working folder and the two append-only data files; the menu save renames both files away and
     * recreates them.
     */
    File dir_RMG, file_RMG, file_KML;

    // USB
    UsbManager usbManager;
    /**
     * Device handled by this activity, taken from the attach broadcast or from the ID scan in
     * searchEndPoint, and cleared by releaseUsb. While it is non-null, a further attach broadcast
     * is ignored.
     */
    UsbDevice deviceFound = null;
    /**
     * Interface and bulk endpoints chosen together by searchEndPoint; endpointOut carries every
     * write, and endpointIn feeds the reader thread.
     */
    UsbInterface usbInterfaceFound = null;
    UsbEndpoint endpointIn = null;
    UsbEndpoint endpointOut = null;
    /**
     * Non-null only after setupUsbComm opened the device with permission; every USB write and the
     * watchdog's sends check it first.
     */
    UsbDeviceConnection usbDeviceConnection;
    /**
     * Broadcast PendingIntent passed to requestPermission; the result comes back to broadcast_usb
     * under the USB_PERMISSION action.
     */
    PendingIntent usb_Broadcast_Intent;
    static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * The interface actually claimed on usbDeviceConnection, kept apart from usbInterfaceFound so
     * that releaseUsb releases only what was claimed.
     */
    UsbInterface usbInterface;

    /**
     * Handles attach, detach and permission-result broadcasts on the main thread. onCreate and
     * connectUsb register it under three filters, and the single unregisterReceiver in onDestroy
     * removes it from all of them.
     */
    private final BroadcastReceiver broadcast_usb = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Új USB eszköz csatlakozott; a már csatlakoztatott eszköz marad
                if (deviceFound == null) {
                    // Holding the device here makes searchEndPoint skip its ID scan and only look
                    // for a bulk IN/OUT interface on this device.
                    deviceFound = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    connectUsb();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // USB eszköz leválasztva
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Any detached device, not only deviceFound, ends the activity; onDestroy then
                // releases the connection and stops the service.
                if (device != null) finish();
            } else if (USB_PERMISSION.equals(action)) {
                // A kért USB engedély megadva
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connectUsb();
            }
        }
    };
    /**
     * Sets up in a fixed order: services and the watchdog, the permission receivers, the
     * permission check (which may end the process), the USB connection, location updates, sounds,
     * views, the data files, and then state restore and click wiring. Work posted to the main
     * thread, such as USB key codes, receiver calls and the first watchdog run at 2 s, cannot run
     * before this method returns, so it always finds the buttons assigned.
     */
    @Override
    public void onCreate(Bundle icicle) // OnCreate
    {
        super.onCreate(icicle);
        // Window features can only be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // * menüsor eltüntetése
        setContentView(R.layout.roadmaster);
        Log.d("RM","Create");
        // Kijelző zárolt képernyőn is látható és ébren marad
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        locManager  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        usbManager = (UsbManager) getSystemService(USB_SERVICE);


        gps_timeoutHandler = new Handler(Looper.getMainLooper());
        // Seeding with the current time gives a fresh start the full 6000 ms grace before the
        // watchdog reports lost reception.
        gps_lastUpdateTime = System.currentTimeMillis();
        startTimeoutChecker();


        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        // The system fills in the result extras, so the intent is mutable, and explicit, as Android
        // 14 requires of a mutable one. broadcast_usb receives it.
        usb_Broadcast_Intent = PendingIntent.getBroadcast(this,  0, new Intent(USB_PERMISSION).setPackage(getPackageName()),  PendingIntent.FLAG_MUTABLE);
        // Detach and the permission result are registered here once; connectUsb registers the same
        // receiver for attach on each call.
        registerReceiver(broadcast_usb, new IntentFilter(USB_PERMISSION), RECEIVER_NOT_EXPORTED);
        registerReceiver(broadcast_usb, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Engedelyek runs before connectUsb and the location request, because when a location
        // permission is missing it ends the process instead of returning.
        Engedelyek();
        // Reaches a device already attached at launch; when permission is missing it is requested,
        // and the grant arrives at broadcast_usb, which calls connectUsb again.
        connectUsb();

        // A minTime and minDistance of 0 ask for every fix; the listener runs on this thread's
        // looper, the same main thread as the click handlers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);

        // MediaPlayer.create returns a prepared player, so the handlers can call start() on it
        // directly.
        S_START=MediaPlayer.create(this,R.raw.start);
        S_STOP=MediaPlayer.create(this,R.raw.stop_felhivas);
        S_STOP_vege=MediaPlayer.create(this,R.raw.lecsenges);
        S_VIZ=MediaPlayer.create(this,R.raw.ebreszto);
        S_PONT_nyit=MediaPlayer.create(this,R.raw.pont_nyit);
        S_PONT_beszur=MediaPlayer.create(this,R.raw.pont_beszur);
        S_SZAK_nyit=MediaPlayer.create(this,R.raw.szak_nyit);
        S_ZAR=MediaPlayer.create(this,R.raw.zar);
        S_Torol=MediaPlayer.create(this,R.raw.torol);

        S_GPS=MediaPlayer.create(this,R.raw.gps_hiany);  // GPS hiány gyors kihangosoítás HW - USB

        B_Viz_1 = findViewById(R.id.Viz_1);
        B_Viz_2 = findViewById(R.id.Viz_2);
        B_Viz_3 = findViewById(R.id.Viz_3);

        B_DISPLAY = findViewById(R.id.Display);
        B_STOP = findViewById(R.id.Stop);
        B_START = findViewById(R.id.Start);

        B_F_pont = findViewById(R.id.F_pont);
        B_F_szak = findViewById(R.id.F_szak);
        B_D_pont = findViewById(R.id.D_pont);
        B_D_szak = findViewById(R.id.D_szak);
        B_H_pont = findViewById(R.id.H_pont);
        B_H_szak = findViewById(R.id.H_szak);
        B_E_pont = findViewById(R.id.E_pont);
        B_E_szak = findViewById(R.id.E_szak);

        B_F_1_zar = findViewById(R.id.F_1_zar);
        B_F_2_zar = findViewById(R.id.F_2_zar);
        B_D_1_zar = findViewById(R.id.D_1_zar);
        B_D_2_zar = findViewById(R.id.D_2_zar);
        B_H_1_zar = findViewById(R.id.H_1_zar);
        B_H_2_zar = findViewById(R.id.H_2_zar);
        B_E_1_zar = findViewById(R.id.E_1_zar);
        B_E_2_zar = findViewById(R.id.E_2_zar);


        dir_RMG = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"/Roadmaster/");// mappa

            if (!dir_RMG.exists()) dir_RMG.mkdirs();   // ha nincs mappa
        file_RMG = new File(dir_RMG, "/RMG.rgm");
            file_KML = new File(dir_RMG, "/Track.kml");


        // File.length() is 0 for a missing file as well, so this creates RMG.rgm holding only the
        // 0xFA terminator that every record writer seeks back onto.
        if (file_RMG.length()==0)   // ha nincs file_RMG
        {
            Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Új RMG fájl létrehozva"), Toast.LENGTH_SHORT).show();
            try {
                RandomAccessFile salida = new RandomAccessFile(file_RMG, "rw");
                salida.write(0xFA);               // végére $FA azaz 250
                salida.close();
            } catch (IOException ignored) {
            }
        }

        // The skeleton's last line, "</Document></kml>" and a newline, is exactly 18 bytes (11 + 6
        // + 1); gps_kezelese seeks 18 bytes back from the end to overwrite it with a placemark and
        // then writes it again.
        if (file_KML.length()==0)
        {
            Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Új Track fájl létrehozva"), Toast.LENGTH_SHORT).show();
            try {
                RandomAccessFile salida = new RandomAccessFile(file_KML, "rw");
                salida.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
                salida.write("<kml xmlns=\"Acme Devices - Roadmaster\">\n".getBytes());
                salida.write("<Document>\n".getBytes());
                salida.write("</Document></kml>\n".getBytes());
                salida.close();
            } catch (IOException ignored) {
            }
        }

    B_DISPLAY.setText("ROADMASTER "+RM_verzio+"\n2026.03.27");
    // Restore runs after the views are found because it sets button backgrounds; LED_USB and the
    // first text line then mirror the restored flags to the USB device when one is connected.
    Allapot_vissza();
    LED_USB();
    TXT_ki="ALLAPOT FELVETEL";
    TXT_1_USB();

    // Each B_..._Click only installs a listener that calls the same handler run() calls for the
    // matching USB key code.
    B_DISPLAY_Click();
    B_STOP_Click();
    B_START_Click();
    B_Viz_1_Click();
    B_Viz_2_Click();
    B_Viz_3_Click();
    B_F_pont_Click();   B_F_szak_Click();   B_F_1_zar_Click();   B_F_2_zar_Click();
    B_D_pont_Click();   B_D_szak_Click();   B_D_1_zar_Click();   B_D_2_zar_Click();
    B_H_pont_Click();   B_H_szak_Click();   B_H_1_zar_Click();   B_H_2_zar_Click();
    B_E_pont_Click();   B_E_szak_Click();   B_E_1_zar_Click();   B_E_2_zar_Click();
    }
    /**
     * Answers the USB 'U' key. ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and the
     * lock is released at once so nothing stays held.
     */
    public void UZ_DISP ()
    {
        Log.d("RM","Kijelző váltás");
        // Felébreszti a kijelzőt
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock screenOn = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "RM:WakeLockTag");
        screenOn.acquire();
        screenOn.release();
    }

    /**
     * The interface is released before the connection is closed. All handles are then set to null,
     * so usbDeviceConnection == null tells every USB sender to skip.
     */
    private void releaseUsb() {
        if (usbDeviceConnection != null) {
            if (usbInterface != null) {
                usbDeviceConnection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
        deviceFound = null;
        usbInterfaceFound = null;
        endpointIn = null;
        endpointOut = null;
        // connectUsb starts RoadService once an interface is found; this stops it when the handles
        // are dropped.
        stopService(new Intent(this, RoadService.class));
    }

    /**
     * Tears down in roughly the reverse of onCreate: location updates, the USB connection, the
     * receiver under all its filters, the service, pending watchdog runs, and then the sound
     * players.
     */
    @Override
    protected void onDestroy() {
        locManager.removeUpdates(locListener);
        if (deviceFound != null) {
            releaseUsb();
        }
        unregisterReceiver(broadcast_usb);
        stopService(new Intent(this, RoadService.class));
        // Only messages of gps_timeoutHandler are removed. The watchdog's one-second follow-up
        // uses its own Handler and acts only while usbDeviceConnection is non-null.
        gps_timeoutHandler.removeCallbacksAndMessages(null);
        for (MediaPlayer hang : new MediaPlayer[]{S_START, S_STOP, S_STOP_vege, S_VIZ, S_PONT_nyit, S_PONT_beszur, S_SZAK_nyit, S_ZAR, S_Torol, S_GPS})
            hang.release();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Started once from onCreate, the runnable reposts itself every 2000 ms for the life of the
     * activity. Each run compares now with gps_lastUpdateTime. Past 6000 ms it sets GPS_aktiv to
     * 0, which disables the recording handlers until the next fix, and it reports the wait on
     * screen and over USB. Because onCreate seeds gps_lastUpdateTime, the first run that can see
     * more than 6000 ms is the one at about 8 s.
     */
    private void startTimeoutChecker() {
        gps_timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();

                if (now - gps_lastUpdateTime > 6000) {  // GPS vétel elvesztés megállapítás 6mp
                    GPS_aktiv = 0;

                    // The screen shows the current time, while the second USB line shows the time
                    // of the last fix between '>' markers.
                    SimpleDateFormat time1 = new SimpleDateFormat("MM.dd HH:mm:ss", Locale.getDefault());
                    B_DISPLAY.setText("GPS vételre várok\n"+ time1.format(now));
                    time1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    TXT_ki = "?? GPS  VETEL ??";
                    TXT_1_USB();
                    TXT_ki =">   "+ time1.format(gps_lastUpdateTime)+"   >";
                    TXT_2_USB();
                    // Both LED bytes follow LED_USB's encoding: 0x55 is 255 minus the four _pont
                    // weights (128+32+8+2 = 170), and 0xAA is 255 minus the four _szak weights
                    // (64+16+4+1 = 85). The two sends therefore alternate those two patterns, and
                    // they repeat every 2 s while reception stays lost.
                    if (usbDeviceConnection != null) {
                        // Sends two 0xF0 commands, 0x55 now and 0xAA one second later, each with
                        // the GPS sound. 0xF0 is the same command byte LED_USB sends. All USB
                        // writes in this class are skipped while usbDeviceConnection is null.
                        usbDeviceConnection.bulkTransfer(endpointOut, new byte[]{(byte) 0xf0, (byte) 0x55},2,0);
                        if (S_GPS.isPlaying()) S_GPS.seekTo(0);
                        S_GPS.start();
                    }
                    // A new Handler is made on each timed-out run; its delayed post is independent
                    // of gps_timeoutHandler.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        // Checked again when the post runs, since the connection can be released
                        // during the one-second wait.
                        if (usbDeviceConnection != null) {
                            usbDeviceConnection.bulkTransfer(endpointOut, new byte[]{(byte) 0xf0, (byte) 0xaa}, 2, 0);
                            if (S_GPS.isPlaying()) S_GPS.seekTo(0);
                            S_GPS.start();
                        }
                    }, 1000); // 1000 ms késleltetés
                }

                // újraütemezés 2000 ms elteltéve
                gps_timeoutHandler.postDelayed(this, 2000);
            }
        }, 2000); // első futtatás 2mp múlva
    }

    /**
     * Runs once per location fix, after onLocationChanged has stored the fix. It marks reception
     * active, adds to the distance unless a stop is pending, and flips the '>'/'<' markers so that
     * each new fix shows on screen and over USB. While recording it also shows the distance,
     * sounds the VIZ cue near each 500 boundary and appends a KML placemark. Finally it rebuilds
     * GPS_byte and calls Allapot_mentes, so the preferences and the LED byte are refreshed on
     * every fix.
     */
    public void gps_kezelese() {
        SimpleDateFormat formazott = new SimpleDateFormat("MM.dd HH:mm:ss", Locale.getDefault());

        GPS_aktiv = 1; // jól fut a GPS

                // Adds the m/s speed once per fix, so the sum tracks metres only as far as fixes
                // come once a second; test mode adds 50 per fix. It runs while START is 0 too, but
                // START resets the sum to 0.
                if (STOP == 0) {   // távolság számítás
                    if (Teszt_meres == 0)  Tav_seb += Seb_mps;  // normál mérés
                    if (Teszt_meres == 1)  Tav_seb += 50;  // teszt mérés
                }


            String Uzenet ="";
            // Both mode texts are 16 characters, the same length as the other first-line USB texts
            // in this class.
            if (Teszt_meres == 0) Uzenet = "ALLAPOT FELVETEL";
            if (Teszt_meres == 1)      Uzenet = " TESZT UZEMMOD  ";

//------------------------- Menü szöveg ki ----------------------------------------------------------------------------

             if (START == 0) {  // MENÜ GPS infó váltakoztatva
                 // gps_jel flips on every fix, so the marker characters swap each time a fix
                 // arrives and stand still when fixes stop.
                 if (gps_jel == 1) {
                     gps_jel = 0;
                     B_DISPLAY.setText(">" + Uzenet + ">\n>" + formazott.format(Date) + ">");
                     TXT_ki=Uzenet;   TXT_1_USB();
                     TXT_ki=">" + formazott.format(Date) + ">";   TXT_2_USB();

                 } else {
                     gps_jel = 1;
                     B_DISPLAY.setText("<" + Uzenet + "<\n<" + formazott.format(Date) + "<");
                     TXT_ki=Uzenet;   TXT_1_USB();
                     TXT_ki="<" + formazott.format(Date) + "<";   TXT_2_USB();
                     }
                 }

                 // While recording, the second USB line carries the current VIZ and the distance
                 // truncated to a whole number.
                 if (START == 1)  // MENÜ Felvétel START
                 {
                     if (gps_jel == 1) {
                         gps_jel = 0;
                         B_DISPLAY.setText(">FELVÉTEL START>\n>Távolság: " + (int) Tav_seb + " m");
                         TXT_ki=">FELVETEL START>";     TXT_1_USB();
                         TXT_ki=">VIZT." + VIZ + "  " + (int) Tav_seb + " m....";
                         TXT_2_USB();
                     } else {               // MENÜ távolság kijelzés
                         gps_jel = 1;
                         B_DISPLAY.setText("<FELVÉTEL START<\n<Távolság: " + (int) Tav_seb + " m");
                         TXT_ki="<FELVETEL START<";     TXT_1_USB();
                         TXT_ki="<VIZT." + VIZ + "  " + (int) Tav_seb + " m....";
                         TXT_2_USB();
                     }

                     // ------------------------- 500m -os vízteknyitás sípolás ----------------------------------------------------------------------------
                     if (Tav_seb > 499) {
                         // Example: 1523 gives "1523", its last three digits "523", first digit
                         // "5", so the cue plays; 1623 gives "6" and clears viz_sip. Nothing here
                         // sets viz_sip; only the Viz_ handlers do, so the cue repeats on every
                         // fix inside the window until one of them runs.
                         String erek_string = String.valueOf((int) Tav_seb);
                         int erek_int = erek_string.length();
                         String erek_string_ert = erek_string.substring(erek_int - 3);
                         String erek_string_ert1 = erek_string_ert.substring(0, 1);
                         if (erek_string_ert1.equals("0") | erek_string_ert1.equals("5")) {
                             if (viz_sip == 0) {
                                 S_VIZ.start();
                                 if (gps_jel == 1) {
                                     B_DISPLAY.setText("> VÍZTELENÍTÉS >\n>Távolság: " + (int) Tav_seb + " m");
                                     TXT_ki = "> VIZTELENITES >";  TXT_1_USB();
                                     TXT_ki = ">VIZT." + VIZ + "  " + (int) Tav_seb + " m....";
                                     TXT_2_USB();

                                 } else {
                                     B_DISPLAY.setText("< VÍZTELENÍTÉS <\n<Távolság: " + (int) Tav_seb + " m");
                                     TXT_ki = "< VIZTELENITES <";  TXT_1_USB();
                                     TXT_ki = "<VIZT." + VIZ + "  " + (int) Tav_seb + " m....";
                                     TXT_2_USB();

                                 }
                             }
                         } else {
                             viz_sip = 0;
                         }
                     }

                     // With a stop pending, this replaces the texts set above on every fix, so the
                     // reminder stays up until the last open flag is closed.
                     if (STOP == 1) {   //// ------------------------- Nyitott hiba felhívás ----------------------------------------------------------------------------
                         B_DISPLAY.setText("!!  Nyitott hiba  !!\n!Távolság: " + (int) Tav_seb + " m");
                         TXT_ki="!!NYITOTT HIBA!!";     TXT_1_USB();
                         TXT_ki="!VIZT." + VIZ + "  " + (int) Tav_seb + " m....";
                         TXT_2_USB();
                     }
                    //------------------------------------ Eseményfájl ----------------------------------------------------------------------
                         try {
                             // Fixing '.' as the separator keeps coordinates in KML form under
                             // locales that use a decimal comma; "##.######" keeps at most six
                             // decimals.
                             DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());   // tizedesvessző -> pont
                             dfs.setDecimalSeparator('.');
                             DecimalFormat formazott_lon = new DecimalFormat("##.######",dfs);
                             String Lon_ki =formazott_lon.format(GPS_Lon_X21);
                             String Lat_ki =formazott_lon.format(GPS_Lat_Y47);
                             SimpleDateFormat formazott_ido = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                             // Placemarks are written only while START is 1, one per fix. Their
                             // timestamp comes from the device clock in the default zone, not from
                             // the fix time in Date.
                             String Ido_ki = formazott_ido.format(Calendar.getInstance().getTime());

                             RandomAccessFile salida = new RandomAccessFile(file_KML, "rw");
                             // The seek lands on the 18-byte closing line written with the
                             // skeleton and overwrites it; the last write restores it, so the
                             // document stays closed after every append.
                             salida.seek(file_KML.length() -18);  // 18 kezdőjellel együtt
                             salida.write("<Placemark>\n".getBytes());
                             salida.write(("<TimeStamp><when>"+Ido_ki+"</when></TimeStamp>").getBytes());
                             salida.write(("\n<Point><coordinates>"+Lon_ki+","+Lat_ki+","+(int)GPS_Mag+"</coordinates></Point>").getBytes());
                             salida.write("\n</Placemark>\n".getBytes());
                             salida.write("</Document></kml>\n".getBytes());
                             salida.close();
                         } catch (IOException ignored) {
                         }

         }
                 // ------------------------- GPS adat mentés ----------------------------------------------------------------------------

                     String hex_string_X21 = Integer.toHexString((int) (GPS_Lon_X21 * 78125));  //*1.2e7/153.6

                     // Each coordinate is scaled by 78125 (12,000,000 / 153.6) and split as six
                     // hex digits into three bytes, so the scaled value must lie between 0x100000
                     // and 0xFFFFFF. Example: the default longitude 21.611859 gives 1688426 =
                     // 0x19C36A, which becomes the bytes 0x19, 0xC3 and 0x6A.
                     int hex_int_X21_0 = Integer.parseInt(hex_string_X21.substring(0, 2), 16);
                     int hex_int_X21_1 = Integer.parseInt(hex_string_X21.substring(2, 4), 16);
                     int hex_int_X21_2 = Integer.parseInt(hex_string_X21.substring(4, 6), 16);

                     String hex_string_Y47 = Integer.toHexString((int) (GPS_Lat_Y47 * 78125));  //*1.2e7/153.6

                     // Example: the default latitude 47.532195 gives 3713452 = 0x38A9AC, which
                     // becomes the bytes 0x38, 0xA9 and 0xAC.
                     int hex_int_Y47_0 = Integer.parseInt(hex_string_Y47.substring(0, 2), 16);
                     int hex_int_Y47_1 = Integer.parseInt(hex_string_Y47.substring(2, 4), 16);
                     int hex_int_Y47_2 = Integer.parseInt(hex_string_Y47.substring(4, 6), 16);
                     // ------------ USB GPS ----------------- Android

                     if (Teszt_meres == 0)  // normál mérés
                     GPS_byte = new byte[]{(byte) hex_int_X21_0, (byte) hex_int_X21_1, (byte) hex_int_X21_2, (byte) hex_int_Y47_0, (byte) hex_int_Y47_1, (byte) hex_int_Y47_2, 0, 0};

                     if (Teszt_meres == 1)  // teszt mérés 0x112233445566 + 0x7788
                         GPS_byte = new byte[]{(byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55, (byte) 0x66, (byte) 0x77, (byte) 0x88};

                    Allapot_mentes();
    }
    /**
     * Finishes a pending stop and runs after every group handler. While STOP is 1 it repacks HIBA.
     * Once no _pont or _szak flag is left, it writes the VIZ record, clears START, STOP and VIZ,
     * resets the buttons, cuts the S_STOP reminder and plays the end sound. With STOP at 0, or
     * with flags still open, it does nothing.
     */
    public void Nyitott_szakasz()
    {
        if (STOP == 1 )
        {
            HIBA_bit_to_byte();
       if (HIBA == 0)
       {

            // The code is chosen from VIZ before VIZ is cleared below; STOP and START use the same
            // 0xDA/0xDC/0xDE mapping.
            if (VIZ == 1) Hiba_parancs = new byte[]{(byte) 0xDA};  // "V1"
            if (VIZ == 2) Hiba_parancs = new byte[]{(byte) 0xDC};  // "V2"
            if (VIZ == 3) Hiba_parancs = new byte[]{(byte) 0xDE};  // "V3"
            Hiba_ment_8byte();

           // With START back at 0, the next fix shows the idle texts again.
           START = 0;  STOP = 0;   VIZ = 0;
           B_STOP.setBackgroundResource(R.drawable.bill_selector_0);
           B_START.setBackgroundResource(R.drawable.bill_selector_0);
           B_Viz_1.setBackgroundResource(R.drawable.bill_selector_0);
           B_Viz_2.setBackgroundResource(R.drawable.bill_selector_0);
           B_Viz_3.setBackgroundResource(R.drawable.bill_selector_0);
           Stop_hang_leallitas();
           if (S_STOP_vege.isPlaying())   S_STOP_vege.seekTo(0);
           S_STOP_vege.start();
       }
      }
    }
    /**
     * A stopped MediaPlayer cannot start again until it is prepared, so the reminder is released
     * and recreated from the same resource; if it is not playing, nothing changes.
     */
    public void Stop_hang_leallitas() //----------------------------- Hang leállítás ---------------------------------
    {
        if (S_STOP.isPlaying()) {
            S_STOP.stop();
            S_STOP.release();
            S_STOP = MediaPlayer.create(this,R.raw.stop_felhivas);
        }
    }

    /**
     * Packs the flags with F_pont as bit 7 down to E_szak as bit 0. Example: F_szak and E_pont
     * give 64 + 2 = 66. STOP reads HIBA > 0 to learn whether anything is open, and Allapot_mentes
     * stores it.
     */
    public void HIBA_bit_to_byte()
    {HIBA=0;
        if (F_pont == 1) HIBA = 128;
        if (F_szak == 1) HIBA += 64;
        if (D_pont == 1) HIBA += 32;
        if (D_szak == 1) HIBA += 16;
        if (H_pont == 1) HIBA += 8;
        if (H_szak == 1) HIBA += 4;
        if (E_pont == 1) HIBA += 2;
        if (E_szak == 1) HIBA += 1;
    }
    /**
     * Reverses HIBA_bit_to_byte by testing from the top weight down and subtracting. Example: 66
     * is not above 127, so F_pont is 0; it is above 63, so F_szak is 1 and 2 remains. The next
     * four tests fail, 2 is above 1 so E_pont is 1 and 0 remains, and E_szak ends 0.
     */
    public void HIBA_byte_to_bit()
    {
         int Hiba_1byte = HIBA;
         if (Hiba_1byte > 127)  {F_pont = 1;   Hiba_1byte -=128;} else F_pont = 0;   // bitregiszter
         if (Hiba_1byte > 63)   {F_szak = 1;   Hiba_1byte -=64;}  else F_szak = 0;
         if (Hiba_1byte > 31)   {D_pont = 1;   Hiba_1byte -=32;}  else D_pont = 0;
         if (Hiba_1byte > 15)   {D_szak = 1;   Hiba_1byte -=16;}  else D_szak = 0;
         if (Hiba_1byte > 7)    {H_pont = 1;   Hiba_1byte -=8;}   else H_pont = 0;
         if (Hiba_1byte > 3)    {H_szak = 1;   Hiba_1byte -=4;}   else H_szak = 0;
         if (Hiba_1byte > 1)    {E_pont = 1;   Hiba_1byte -=2;}   else E_pont = 0;
         if (Hiba_1byte > 0)    {E_szak = 1;}                     else E_szak = 0;
    }
    /**
     * Repacks HIBA and stores the session under the "RMaster" preferences, which Allapot_vissza
     * reads on the next onCreate. The distance is stored as an int, so its fraction is lost across
     * a restart. Menu changes to Vibra and Teszt_meres reach storage only through this call.
     * apply() writes in the background, and the LED byte is then resent.
     */
    public void Allapot_mentes()  //  ------------------------- Állapot mentés ----------------------------------------------------------------------------
    {
        HIBA_bit_to_byte();
        SharedPreferences preferences = getSharedPreferences("RMaster",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("START", START); editor.putInt("STOP", STOP); editor.putInt("VIZ", VIZ);

        editor.putInt("HIBA", HIBA); editor.putInt("TAV", (int)Tav_seb);  editor.putInt("Teszt_meres", Teszt_meres);
        editor.putInt("Vibra", Vibra);
        editor.apply(); // Alkalmazza a változtatásokat
        LED_USB();
    }
    // ------------------------- LED bekapcsolás  ----------------------------------------------------------------------------
    public void LED_USB()
    {int LED_byte;
        if (F_pont==1) LED_byte=255 -128;  else LED_byte=255; // betöltőbit   1111 1111
        if (F_szak==1) LED_byte-=64;   if (D_pont==1) LED_byte-=32;
        if (D_szak==1) LED_byte-=16;   if (H_pont==1) LED_byte-=8;
        if (H_szak==1) LED_byte-=4;    if (E_pont==1) LED_byte-=2;
        if (E_szak==1) LED_byte-=1;
        if (usbDeviceConnection != null) usbDeviceConnection.bulkTransfer(endpointOut, new byte[]{(byte) 0xf0, (byte) LED_byte},2,0);
    }
    /**
     * Sends TXT_ki as the first text line: the 0xF1 command byte in one bulk transfer, then the
     * text in a second. getBytes uses the default charset, and the callers' USB texts keep to
     * unaccented letters, one byte per character. A timeout of 0 waits without limit.
     */
    private void TXT_1_USB() {
        if (usbDeviceConnection != null) {
            byte[] byteArray = TXT_ki.getBytes();      // String -> byte
            usbDeviceConnection.bulkTransfer(endpointOut, new byte[]{(byte) 0xf1},1,0);
            usbDeviceConnection.bulkTransfer(endpointOut, byteArray,byteArray.length,0);
        }
    }
    /**
     * Same framing as TXT_1_USB, with command byte 0xF2 for the second line.
     */
    private void TXT_2_USB() {
        if (usbDeviceConnection != null) {
            byte[] byteArray = TXT_ki.getBytes();      // String -> byte
            usbDeviceConnection.bulkTransfer(endpointOut, new byte[]{(byte) 0xf2},1,0);
            usbDeviceConnection.bulkTransfer(endpointOut, byteArray,byteArray.length,0);
        }
    }
    /**
     * Appends the session header in front of the 0xFA terminator: 0xF0, six date/time bytes, then
     * 0xDD, 0x99, 0xA9, 0xB9 and 0xC9, each followed by the 8 GPS bytes, and a new 0xFA. That is
     * 53 bytes written over the old terminator, so the file grows by 52. The four x9 codes are the
     * ones the _szak handlers write when opening, matching the four flags START sets, and 0xDD is
     * the second record Viz_2 writes, matching VIZ = 2.
     */
    private void RGM_Start()
    {
            try {
                SimpleDateFormat formazott_ev = new SimpleDateFormat("yyyy", Locale.getDefault());
                // Year, month, day, hour and minute all come from the fix time Date, formatted in
                // the default time zone.
                int ev = Integer.parseInt(formazott_ev.format(Date)); // év

                // The year's hex text is split into one digit for byte 0 and two digits for byte
                // 1, so the split expects a three-digit hex year (256 to 4095).
                String ev_hex = Integer.toHexString(ev);         // 0xFE1F == 65055  ->> fe1f    String
                byte[] ido_b = new byte[6];
                ido_b[0] =   (byte) Integer.parseInt(ev_hex.substring(0, 1), 16);       //   Év 16 -os alapban
                ido_b[1] = (byte) Integer.parseInt(ev_hex.substring(1, 3), 16);
                formazott_ev = new SimpleDateFormat("MM", Locale.getDefault());
                // Month, day, hour and minute each fit a byte as plain decimal values.
                ido_b[2] =(byte) Long.parseLong(formazott_ev.format(Date));         //    Hónap
                formazott_ev = new SimpleDateFormat("dd", Locale.getDefault());
                ido_b[3] =(byte) Long.parseLong(formazott_ev.format(Date));    //   Nap
                formazott_ev = new SimpleDateFormat("HH", Locale.getDefault());
                ido_b[4] =(byte) Long.parseLong(formazott_ev.format(Date));   //   Óra
                formazott_ev = new SimpleDateFormat("mm", Locale.getDefault());
                ido_b[5] =(byte) Long.parseLong(formazott_ev.format(Date));   //    Perc
                //--------------- RMG kezelés //-------------------------------------------------------
                RandomAccessFile salida = new RandomAccessFile(file_RMG, "rw");
                // Seeking to length - 1 lands on the 0xFA terminator, so the header overwrites it
                // and the closing write restores it.
                salida.seek(file_RMG.length() - 1);               // utolsó előtti elemre (ide jön be az!!) az FA elé
                salida.write(0xF0);
                salida.write(ido_b);                           // start idő - 6x byte (Év, Hónap, Nap, óra, perc)
                salida.write(0xDD);
                salida.write(GPS_byte);
                salida.write(0x99);                    // F szakasz nyitás
                salida.write(GPS_byte);
                salida.write(0xA9);                    // D szakasz nyitás
                salida.write(GPS_byte);
                salida.write(0xB9);                    // H szakasz nyitás
                salida.write(GPS_byte);
                salida.write(0xC9);                    // E szakasz nyitás
                salida.write(GPS_byte);
                salida.write(0xFA);                    // záró $FA
                salida.close();
            } catch (IOException e) {
                // Record writers rethrow IOException unchecked, while the skeleton writes in
                // onCreate and in the menu ignore it.
                throw new RuntimeException(e);
            }

    }
    /**
     * Appends one record made of the Hiba_parancs byte, the current 8 GPS_byte bytes and a new
     * terminator, written over the old 0xFA, so the file grows by 9 bytes. Whatever Hiba_parancs
     * holds at the moment of the call is written.
     */
    private void Hiba_ment_8byte() {
            try {
                RandomAccessFile salida = new RandomAccessFile(file_RMG, "rw");
                salida.seek(file_RMG.length() - 1);               // ide jön be az!!
                salida.write(Hiba_parancs); // 1.byte VIZ, HIBA bitek
                salida.write(GPS_byte);
                salida.write(0xFA);
                salida.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
    }
    //-----------------------------------------------------------------------------------------


    private void Hiba_ment_1byte() {
            // Like Hiba_ment_8byte without the GPS bytes: code plus terminator over the old one, a
            // growth of 1 byte. The codes sent here have a high nibble of 1 to 4, while the 8-byte
            // records use 9 to D.
            try {
                RandomAccessFile salida = new RandomAccessFile(file_RMG, "rw");
                salida.seek(file_RMG.length() - 1);               // ide jön be az!!
                salida.write(Hiba_parancs); // 1.byte VIZ, HIBA bitek
                salida.write(0xFA);
                salida.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
    }
    //-----------------------------------------------------------------------------------------

    public void Allapot_vissza()  //  ------------------------- Állapot vissza ----------------------------------------------------------------------------
    {SharedPreferences preferences = getSharedPreferences("RMaster",Context.MODE_PRIVATE);

        // Each getInt defaults to the field's current value, so a missing key leaves the field as
        // initialised; the distance comes back as the stored int.
        START = preferences.getInt("START",START);  STOP = preferences.getInt("STOP",STOP);  VIZ = preferences.getInt("VIZ",VIZ);
        HIBA = preferences.getInt("HIBA",HIBA);  Tav_seb = preferences.getInt("TAV",(int)Tav_seb); Teszt_meres = preferences.getInt("Teszt_meres",Teszt_meres);
        Vibra = preferences.getInt("Vibra",Vibra);

        HIBA_byte_to_bit();  // ÁLLAPOTOK beállítása

        // Only set flags change a background; unset ones keep the one from the layout.
        if (START == 1) B_START.setBackgroundResource(R.drawable.bill_selector_szak);
        if (STOP == 1) B_STOP.setBackgroundResource(R.drawable.bill_selector_pont);

        if (VIZ == 1) B_Viz_1.setBackgroundResource(R.drawable.bill_selector_viz);
        if (VIZ == 2) B_Viz_2.setBackgroundResource(R.drawable.bill_selector_viz);
        if (VIZ == 3) B_Viz_3.setBackgroundResource(R.drawable.bill_selector_viz);

        if (F_pont == 1) B_F_pont.setBackgroundResource(R.drawable.bill_selector_pont);
        if (F_szak == 1) B_F_szak.setBackgroundResource(R.drawable.bill_selector_szak);
        if (D_pont == 1) B_D_pont.setBackgroundResource(R.drawable.bill_selector_pont);
        if (D_szak == 1) B_D_szak.setBackgroundResource(R.drawable.bill_selector_szak);
        if (H_pont == 1) B_H_pont.setBackgroundResource(R.drawable.bill_selector_pont);
        if (H_szak == 1) B_H_szak.setBackgroundResource(R.drawable.bill_selector_szak);
        if (E_pont == 1) B_E_pont.setBackgroundResource(R.drawable.bill_selector_pont);
        if (E_szak == 1) B_E_szak.setBackgroundResource(R.drawable.bill_selector_szak);
     }
     //-----------------------------------------------------------------------------------------
     public void Vibrator(){
     // Vibra set to 0 from the menu silences every caller; otherwise a 200 ms vibration is
     // requested.
     if (Vibra == 0) return;

         Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
         v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
         v.vibrate(200);
    }

    //-----------------------------------------------------------------------------------------

    public void B_DISPLAY_Click()  //  --------------------- DISPLAY -----------------------------------------
    {
        B_DISPLAY.setOnClickListener(view -> DISPLAY());
    }
     /**
      * Shows the four-item menu when the display button is tapped. Item 0 archives the data files
      * unless a session runs, item 1 shows the info dialog, and items 2 and 3 set Vibra and
      * Teszt_meres. Those two take effect at once and are stored by the next Allapot_mentes, which
      * every fix calls.
      */
     public void DISPLAY()   //  ------------------------- DISPLAY ----------------------------------------------------------------------------
     {
         AlertDialog.Builder builder = new AlertDialog.Builder(RoadMaster.this);

         builder.setTitle("Menü");
         builder.setIcon(R.drawable.info);

         String[] menuItems = {"RMG mentés", "Infó", "Rezgés", "Tesztelés"};

         builder.setItems(menuItems, (dialog, item) -> {

             switch (item) {
                 case 0:   // ROADMASTER mentes
                     // Archiving is refused while START is 1, so a running session's records stay
                     // in one file instead of being split between the archive and the new file.
                     if (START == 1) {
                         Toast.makeText(RoadMaster.this, Html.fromHtml("<big><big><b>Felvétel folyamatban!"), Toast.LENGTH_SHORT).show();
                     } else {
                         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                         alertDialogBuilder.setTitle("RMG mentés");
                         alertDialogBuilder.setMessage(Html.fromHtml("<b>Acme Devices</b>"));
                         alertDialogBuilder.setIcon(R.drawable.ic_launcher);
                         alertDialogBuilder.setPositiveButton(Html.fromHtml("<big><b>Mentés"),
                                 (dialog2, id) -> {
                                     // One timestamp, in the yyyy-MM-dd_HHmm pattern, prefixes
                                     // both archive names.
                                     SimpleDateFormat formazott_track = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault());
                                     String track_ido = formazott_track.format(Calendar.getInstance().getTime());  // dátum idő
                                     //   ---------------------------------- RMG mentés ----------------------------------------------------------------------------
                                     File file_temp_RMG = new File(dir_RMG, "/RMG.rgm");
                                     File file_temp_RMG_uj = new File(dir_RMG, "/" + track_ido + "_RMG.rgm");
                                     // After the rename, file_RMG points at a missing path whose
                                     // length() is 0, so the check below recreates it with a lone
                                     // 0xFA.
                                     file_temp_RMG.renameTo(file_temp_RMG_uj);

                                     Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>RMG mentve"), Toast.LENGTH_SHORT).show();
                                     if (file_RMG.length() == 0)   // ha nincs file_RMG
                                     {
                                         Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Új RMG fájl létrehozva"), Toast.LENGTH_SHORT).show();
                                         try {
                                             RandomAccessFile salida = new RandomAccessFile(file_RMG, "rw");
                                             salida.write(0xFA);     // első pozícióra $FA
                                             salida.close();
                                         } catch (IOException ignored) {
                                         }
                                     }

                                     //   ---------------------------------- Track mentés ----------------------------------------------------------------------------
                                     File file_temp_TT = new File(dir_RMG, "/Track.kml");
                                     File file_temp_TT_uj = new File(dir_RMG, "/" + track_ido + "_Track.kml");
                                     // The renamed track keeps its data, and the check below
                                     // writes a fresh skeleton with the 18-byte closing line.
                                     file_temp_TT.renameTo(file_temp_TT_uj);

                                     Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Track mentve"), Toast.LENGTH_SHORT).show();
                                     if (file_KML.length() == 0)
                                     {
                                         Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Új Track fájl létrehozva"), Toast.LENGTH_SHORT).show();
                                         try {
                                             RandomAccessFile salida = new RandomAccessFile(file_KML, "rw");
                                             salida.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
                                             salida.write("<kml xmlns=\"Acme Devices - Roadmaster\">\n".getBytes());
                                             salida.write("<Document>\n".getBytes());
                                             salida.write("</Document></kml>\n".getBytes());
                                             salida.close();
                                         } catch (IOException ignored) {
                                         }
                                     }
                                 });
                         // Cancelling leaves both files untouched.
                         alertDialogBuilder.setNegativeButton(Html.fromHtml("<big><b>Most nem"), (dialog2, id) -> {
                         });//megse
                         AlertDialog alertDialog = alertDialogBuilder.create();
                         alertDialog.show();
                     }
                     break;

                 case 1:
                     AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
                     infoDialog.setTitle("Roadmaster Android "+RM_verzio);
                     infoDialog.setMessage(Html.fromHtml("<b>Acme Devices</b><br>www.acme-devices.example"));
                     infoDialog.setIcon(R.drawable.ic_launcher);

                     infoDialog.setPositiveButton(Html.fromHtml("<big><b>Rendben"),
                             (dialog3, id) -> {
                             });
                     AlertDialog alertDialog = infoDialog.create();
                     alertDialog.show();

                     break;

                 case 2:   //Rezgés
                     AlertDialog.Builder vibraDialog = new AlertDialog.Builder(this);
                     String mod;
                     // The title reports the current setting; either button sets Vibra regardless
                     // of it.
                     if (Vibra == 0) mod = "Rezgés csend"; else mod = "Rezgés aktiv";
                     vibraDialog.setTitle(mod);
                     vibraDialog.setMessage(Html.fromHtml("<b>Acme Devices</b>"));
                     vibraDialog.setIcon(R.drawable.ic_launcher);
                     vibraDialog.setPositiveButton(Html.fromHtml("<big><b>Rezgés"), (dialog3, id) -> { Vibra=1;  Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Rezgés"),   Toast.LENGTH_SHORT).show(); });
                     vibraDialog.setNegativeButton(Html.fromHtml("<big><b>Csend"),   (dialog3, id) -> { Vibra=0;  Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Csend"),    Toast.LENGTH_SHORT).show(); });
                     vibraDialog.show();
                     break;

                 case 3: // Teszt mod
                     AlertDialog.Builder testDialog = new AlertDialog.Builder(this);
                     // Changing the mode affects only later fixes, through the distance step and
                     // GPS_byte; records already written stay as they are.
                     if (Teszt_meres == 0)
                         testDialog.setTitle("Felmérő üzemmód");
                     else
                         testDialog.setTitle("Teszt üzemmód");

                     testDialog.setMessage(Html.fromHtml("<b>Acme Devices</b>"));
                     testDialog.setIcon(R.drawable.ic_launcher);
                     testDialog.setPositiveButton(Html.fromHtml( "<big><b>Tesztelés"), (dialog4, id) -> {
                         Teszt_meres = 1;
                         Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Tesztelés"),Toast.LENGTH_SHORT).show();
                     });
                     testDialog.setNegativeButton(Html.fromHtml("<big><b>Felmérés"),  (dialog4, id) -> {
                         Teszt_meres = 0;
                         Toast.makeText(RoadMaster.this, Html.fromHtml("<big><b>Felmérés"), Toast.LENGTH_SHORT).show();
                     });
                     testDialog.show();
                     break;
             }
         });
         AlertDialog menuDialog = builder.create();
         menuDialog.show();
     }
     public void B_START_Click()  //  ------------------------- START ----------------------------------------------------------------------------
     {
         B_START.setOnClickListener(view -> START());
     }
     /**
      * Starts a session, or restarts one that is running. On a restart it first closes each open
      * flag with the codes the _2_zar handlers use and writes the VIZ record, as STOP would. It
      * then sets START, selects VIZ 2, opens all four _szak flags, zeroes the distance, writes the
      * header through RGM_Start and saves. Without reception it does nothing.
      */
     public void START()   //  ------------------------- START ----------------------------------------------------------------------------
     { //->RMG kezelés VIZ, HIBAbit
         if (GPS_aktiv == 0) return; // nincs GPS vétel
         Log.d("RM","START nyomva");
           // ------------------------------------- ÚJRA START  ---------------------------------------------------------------------------------------
           if (START == 1)   // van nyitott hiba -> le kell zárni
           {
               // Each open _pont is closed with a one-byte type 2 code and each open _szak with an
               // 8-byte one, in the order F, D, H, E.
               if (F_pont ==1)  {Hiba_parancs = new byte[]{(byte) 0x14};  Hiba_ment_1byte();}
               if (F_szak ==1)  {Hiba_parancs = new byte[]{(byte) 0x9c}; Hiba_ment_8byte(); }
               if (D_pont ==1)  {Hiba_parancs = new byte[]{(byte) 0x24};  Hiba_ment_1byte();}
               if (D_szak ==1)  {Hiba_parancs = new byte[]{(byte) 0xac}; Hiba_ment_8byte(); }
               if (H_pont ==1)  {Hiba_parancs = new byte[]{(byte) 0x34};  Hiba_ment_1byte();}
               if (H_szak ==1)  {Hiba_parancs = new byte[]{(byte) 0xbc}; Hiba_ment_8byte(); }
               if (E_pont ==1)  {Hiba_parancs = new byte[]{(byte) 0x44};  Hiba_ment_1byte();}
               if (E_szak ==1)  {Hiba_parancs = new byte[]{(byte) 0xcc}; Hiba_ment_8byte(); }

               // The VIZ record closes the old session the same way STOP does when nothing is
               // open.
               if (VIZ == 1) Hiba_parancs = new byte[]{(byte) 0xDA};  // "V1"
               if (VIZ == 2) Hiba_parancs = new byte[]{(byte) 0xDC};  // "V2"
               if (VIZ == 3) Hiba_parancs = new byte[]{(byte) 0xDE};  // "V3"
               Hiba_ment_8byte();


               // The _szak flags are left as they are because the new session sets all four just
               // below; the _pont flags are cleared, so the new session starts with none.
               STOP = 0;  F_pont = 0; D_pont = 0; H_pont = 0; E_pont = 0;

               VIZ = 2;   // "V2"
               B_START.setBackgroundResource(R.drawable.bill_selector_szak);
               B_STOP.setBackgroundResource(R.drawable.bill_selector_0);
               B_Viz_1.setBackgroundResource(R.drawable.bill_selector_0);
               B_Viz_2.setBackgroundResource(R.drawable.bill_selector_0);
               B_Viz_3.setBackgroundResource(R.drawable.bill_selector_0);

               B_F_pont.setBackgroundResource(R.drawable.bill_selector_0);
               B_D_pont.setBackgroundResource(R.drawable.bill_selector_0);
               B_H_pont.setBackgroundResource(R.drawable.bill_selector_0);
               B_E_pont.setBackgroundResource(R.drawable.bill_selector_0);
               // A pending stop is dropped on a restart, so its reminder is cut and the end sound
               // plays.
               Stop_hang_leallitas();
               if (S_STOP_vege.isPlaying())   S_STOP_vege.seekTo(0);
               S_STOP_vege.start();
           }
           // ------------------------------------- ÚJRA START vége ---------------------------------------------------------------------------------------
           START = 1;

           VIZ = 2;  //--------------- visszaállítja V2

           F_szak = 1; D_szak = 1; H_szak = 1; E_szak = 1;    //-------------- szakaszok bekapcsolva
           B_START.setBackgroundResource(R.drawable.bill_selector_szak);
           B_Viz_2.setBackgroundResource(R.drawable.bill_selector_viz);

           B_F_szak.setBackgroundResource(R.drawable.bill_selector_szak);
           B_D_szak.setBackgroundResource(R.drawable.bill_selector_szak);
           B_H_szak.setBackgroundResource(R.drawable.bill_selector_szak);
           B_E_szak.setBackgroundResource(R.drawable.bill_selector_szak);

           // Sound, vibration, header and save come after the state change, so RGM_Start and
           // Allapot_mentes see START = 1 and the four _szak flags.
           if (S_START.isPlaying()) S_START.seekTo(0);  S_START.start();
           // Distance restarts at 0, and gps_kezelese adds to it from the next fix.
           Tav_seb = 0;
           Vibrator();
           // The header uses GPS_byte from the last fix; GPS_aktiv is 1 only after gps_kezelese
           // has run, and that call also rebuilt GPS_byte.
           RGM_Start();
           Allapot_mentes();
     }

     public void B_STOP_Click()  //  ------------------------- STOP ----------------------------------------------------------------------------
     {
         B_STOP.setOnClickListener(view -> STOP());
     }
     /**
      * Ends a session while START is 1. With any _pont or _szak flag open, it only sets STOP and
      * plays the reminder; Nyitott_szakasz ends the session later, when the last flag is closed.
      * With nothing open, it writes the VIZ record and clears START and VIZ at once. A second
      * press with flags open restarts the reminder.
      */
     public void STOP()   //  ------------------------- STOP ----------------------------------------------------------------------------
     {
         if (GPS_aktiv == 0) return; // nincs GPS vétel
         Log.d("RM","STOP nyomva");
             if (START == 1) {
                 HIBA_bit_to_byte();
                 // HIBA was just repacked, so it is 0 exactly when no flag is set.
                 if (HIBA > 0) {  //--------------- hiba van - lecsenget
                     B_STOP.setBackgroundResource(R.drawable.bill_selector_pont);
                         STOP = 1;
                         if (S_STOP.isPlaying()) S_STOP.seekTo(0);
                         S_STOP.start();
                     } else {  //--------------- nincs hiba - lekapcsol
                         B_STOP.setBackgroundResource(R.drawable.bill_selector_0);
                         B_START.setBackgroundResource(R.drawable.bill_selector_0);
                         B_Viz_1.setBackgroundResource(R.drawable.bill_selector_0);
                         B_Viz_2.setBackgroundResource(R.drawable.bill_selector_0);
                         B_Viz_3.setBackgroundResource(R.drawable.bill_selector_0);
                         if (S_STOP_vege.isPlaying()) S_STOP_vege.seekTo(0); //--------------- hang a lekapcsolás
                         S_STOP_vege.start();

                         // The code is taken from VIZ before the next line clears it; the record
                         // is written after START is cleared, with the same GPS bytes either way.
                         if (VIZ == 1) Hiba_parancs = new byte[]{(byte) 0xDA};  // "V1"
                         if (VIZ == 2) Hiba_parancs = new byte[]{(byte) 0xDC};  // "V2"
                         if (VIZ == 3) Hiba_parancs = new byte[]{(byte) 0xDE};  // "V3"
                         START = 0; VIZ = 0;
                         Hiba_ment_8byte();
                     }
                 // Both branches save, so STOP = 1 survives a restart of the activity.
                 Vibrator();
                 Allapot_mentes();
             }
     }

     public void B_Viz_1_Click()  //  ------------------------- Viz_1 ----------------------------------------------------------------------------
     {
         B_Viz_1.setOnClickListener(view -> Viz_1());
     }
     /**
      * Selects VIZ 1 during a session. It writes two 8-byte records, 0xDA and then 0xDB, both with
      * the current GPS bytes, and sets viz_sip so the distance cue stays quiet until the hundreds
      * digit leaves 0 and 5. It also puts the new VIZ on the second USB line. 0xDA is the code
      * STOP and Nyitott_szakasz write for VIZ 1.
      */
     public void Viz_1()   //  ------------------------- Viz_1 ----------------------------------------------------------------------------
     {
         if (GPS_aktiv == 0) return; // nincs GPS vétel
         Log.d("RM","VIZ-1 nyomva");
             if (START == 1) {
                 viz_sip = 1;   //    ------------------------- Aktuális VIZ SET
                 VIZ = 1;
                 B_Viz_1.setBackgroundResource(R.drawable.bill_selector_viz);
                 B_Viz_2.setBackgroundResource(R.drawable.bill_selector_0);
                 B_Viz_3.setBackgroundResource(R.drawable.bill_selector_0);
                 Hiba_parancs = new byte[]{(byte) 0xDA};  // "V1"
                 Hiba_ment_8byte();
                 Hiba_parancs = new byte[]{(byte) 0xDB};
                 Hiba_ment_8byte();
                 if (S_VIZ.isPlaying()) S_VIZ.seekTo(0);  S_VIZ.start();
                 Vibrator();
                 Allapot_mentes();
                 // This text ends with three dots where gps_kezelese writes four; the next fix
                 // rewrites the line.
                 TXT_ki=">VIZT." + VIZ + "  " + (int) Tav_seb + " m...";
                 TXT_2_USB();
             }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_Viz_2_Click()  //  ------------------------- Viz_2 ----------------------------------------------------------------------------
     {
         B_Viz_2.setOnClickListener(view -> Viz_2());
     }
     /**
      * Same as Viz_1 for VIZ 2 with codes 0xDC and 0xDD; START also selects VIZ 2, with 0xDD in
      * its header.
      */
     public void Viz_2()   //  ------------------------- Viz_2 ----------------------------------------------------------------------------
     {
         if (GPS_aktiv == 0) return; // nincs GPS vétel
         Log.d("RM","VIZ-2 nyomva");
             if (START == 1) {
                 viz_sip = 1;   //    ------------------------- Aktuális VIZ SET
                 VIZ = 2;
                 B_Viz_1.setBackgroundResource(R.drawable.bill_selector_0);
                 B_Viz_2.setBackgroundResource(R.drawable.bill_selector_viz);
                 B_Viz_3.setBackgroundResource(R.drawable.bill_selector_0);
                 Hiba_parancs = new byte[]{(byte) 0xDC};  // "V2"
                 Hiba_ment_8byte();
                 Hiba_parancs = new byte[]{(byte) 0xDD};
                 Hiba_ment_8byte();
                 if (S_VIZ.isPlaying()) S_VIZ.seekTo(0);  S_VIZ.start();
                 Vibrator();
                 Allapot_mentes();
                 TXT_ki=">VIZT." + VIZ + "  " + (int) Tav_seb + " m...";
                 TXT_2_USB();
             }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_Viz_3_Click()  //  ------------------------- Viz_3 ----------------------------------------------------------------------------
     {
         B_Viz_3.setOnClickListener(view -> Viz_3());
     }
     /**
      * Same as Viz_1 for VIZ 3 with codes 0xDE and 0xDF.
      */
     public void Viz_3()   //  ------------------------- Viz_3 ----------------------------------------------------------------------------
     {
         if (GPS_aktiv == 0) return; // nincs GPS vétel
         Log.d("RM","VIZ-3 nyomva");
             if (START == 1) {
                 viz_sip = 1;   //    ------------------------- Aktuális VIZ SET
                 VIZ = 3;
                 B_Viz_1.setBackgroundResource(R.drawable.bill_selector_0);
                 B_Viz_2.setBackgroundResource(R.drawable.bill_selector_0);
                 B_Viz_3.setBackgroundResource(R.drawable.bill_selector_viz);
                 Hiba_parancs = new byte[]{(byte) 0xDE};  // "V3"
                 Hiba_ment_8byte();
                 Hiba_parancs = new byte[]{(byte) 0xDF};
                 Hiba_ment_8byte();
                 if (S_VIZ.isPlaying()) S_VIZ.seekTo(0);  S_VIZ.start();
                 Vibrator();
                 Allapot_mentes();
                 TXT_ki=">VIZT." + VIZ + "  " + (int) Tav_seb + " m...";
                 TXT_2_USB();
             }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_F_pont_Click()  //  ------------------------- F_pont ----------------------------------------------------------------------------
     {
         B_F_pont.setOnClickListener(view -> F_pont());
     }
     /**
      * During a session: with neither F flag set and no stop pending, opens F_pont with 0x91 and
      * GPS. With F_pont set, it clears the flag and writes the one-byte 0x10. With F_szak set, a
      * separate check writes 0x96 with GPS and leaves F_szak open. A pending stop blocks only the
      * opening; the other two paths still write. D_pont, H_pont and E_pont repeat this with the
      * nibbles A/2, B/3 and C/4.
      */
     public void F_pont()   //  ------------------------- F_pont ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "F_pont nyomva");
         if (START == 1) {

             if (F_pont == 0 & F_szak == 0) {
                 if (STOP == 0) {  // itt a STOP az teljes - ide most nem enged
                     B_F_pont.setBackgroundResource(R.drawable.bill_selector_pont);
                     F_pont = 1;
                     if (S_PONT_nyit.isPlaying()) S_PONT_nyit.seekTo(0);
                     S_PONT_nyit.start();

                     Hiba_parancs = new byte[]{(byte) 0x91};
                     Hiba_ment_8byte();
                 }
             } else if (F_pont == 1) {
                 B_F_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 F_pont = 0;
                 if (S_Torol.isPlaying()) S_Torol.seekTo(0);
                 S_Torol.start();
                 Hiba_parancs = new byte[]{(byte) 0x10};
                 Hiba_ment_1byte();
             }
             if (F_szak == 1) {
                 // The button background is cleared only when no stop is pending, but the 0x96
                 // record is written either way.
                 if (STOP == 0) { // csak akkor töröl ha nem kell hiba felvitel
                     B_F_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 }
                 if (S_PONT_beszur.isPlaying()) S_PONT_beszur.seekTo(0);
                 S_PONT_beszur.start();
                 Hiba_parancs = new byte[]{(byte) 0x96};
                 Hiba_ment_8byte();
             }

             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_F_szak_Click()  //  ------------------------- F_szak ----------------------------------------------------------------------------
     {
         B_F_szak.setOnClickListener(view -> F_szak());
     }
     /**
      * Three cases during a session. An open F_pont turns into F_szak with a sound but no record.
      * An open F_szak is cleared with 0x10, the same one-byte code as an F_pont delete. With
      * neither open and no stop pending, F_szak opens with 0x99 and GPS, the code RGM_Start writes
      * for it. D_szak, H_szak and E_szak use 0xA9/0x20, 0xB9/0x30 and 0xC9/0x40.
      */
     public void F_szak()   //  ------------------------- F_szak ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "F_szak nyomva");
         if (START == 1) {
             if (F_pont == 1 & F_szak == 0) {
                 B_F_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 B_F_szak.setBackgroundResource(R.drawable.bill_selector_szak);
                 F_pont = 0;
                 F_szak = 1;
                 if (S_SZAK_nyit.isPlaying()) S_SZAK_nyit.seekTo(0);
                 S_SZAK_nyit.start();
             } else if (F_szak == 1) {
                 B_F_szak.setBackgroundResource(R.drawable.bill_selector_0);
                 F_szak = 0;
                 if (S_Torol.isPlaying()) S_Torol.seekTo(0);
                 S_Torol.start();
                 Hiba_parancs = new byte[]{(byte) 0x10};
                 Hiba_ment_1byte();
             } else if (F_szak == 0 & STOP == 0) {
                 B_F_szak.setBackgroundResource(R.drawable.bill_selector_szak);
                 F_szak = 1;
                 if (S_SZAK_nyit.isPlaying()) S_SZAK_nyit.seekTo(0);
                 S_SZAK_nyit.start();
                 Hiba_parancs = new byte[]{(byte) 0x99};
                 Hiba_ment_8byte();
             }
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_F_1_zar_Click()  //  ------------------------- F_1_zar ----------------------------------------------------------------------------
     {
         B_F_1_zar.setOnClickListener(view -> F_1_zar());
     }
     /**
      * Close type 1 for group F: an open F_pont gets the one-byte 0x12, an open F_szak gets 0x9A
      * with GPS, and both flags are then cleared. In every close, the 8-byte code is the one-byte
      * code plus 0x88, for example 0x12 + 0x88 = 0x9A. Nyitott_szakasz then finishes a pending
      * stop if this was the last open flag.
      */
     public void F_1_zar()   //  ------------------------- F_1_zar ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "F_1_zar nyomva");
         // Without a session or an open F flag, the key does nothing, not even a sound.
         if (START == 1 & (F_pont == 1 | F_szak == 1)) {

             if (F_pont == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x12};
                 Hiba_ment_1byte();
             }

             if (F_szak == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x9a};
                 Hiba_ment_8byte();
             }

             F_pont = 0;   F_szak = 0;   //--------------- mivel 1-es zár -> mindkettő zárul
             B_F_pont.setBackgroundResource(R.drawable.bill_selector_0);
             B_F_szak.setBackgroundResource(R.drawable.bill_selector_0);
             if (S_ZAR.isPlaying()) S_ZAR.seekTo(0);
             S_ZAR.start();
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_F_2_zar_Click()  //  ------------------------- F_2_zar ----------------------------------------------------------------------------
     {
         B_F_2_zar.setOnClickListener(view -> F_2_zar());
     }
     /**
      * Close type 2 for group F: 0x14 for F_pont, or 0x9C with GPS for F_szak. START writes these
      * same codes when it restarts with F flags open.
      */
     public void F_2_zar()   //  ------------------------- F_2_zar ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "F_2_zar nyomva");
         if (START == 1 & (F_pont == 1 | F_szak == 1)) {

             if (F_pont == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x14};
                 Hiba_ment_1byte();
             }

             if (F_szak == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x9c};
                 Hiba_ment_8byte();
             }

             F_pont = 0;   F_szak = 0;   //--------------- mivel 2-es sima zár -> mindkettő zárul
             B_F_pont.setBackgroundResource(R.drawable.bill_selector_0);
             B_F_szak.setBackgroundResource(R.drawable.bill_selector_0);
             if (S_ZAR.isPlaying()) S_ZAR.seekTo(0);
             S_ZAR.start();
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //-------------------------------------------- D szakasz ----------------------------------------------------------------------------------
     public void B_D_pont_Click()  //  ------------------------- D_pont ----------------------------------------------------------------------------
     {
         B_D_pont.setOnClickListener(view -> D_pont());
     }
     /**
      * Same logic as F_pont for group D: opens with 0xA1, deletes with 0x20, and writes 0xA6 while
      * D_szak is open.
      */
     public void D_pont()   //  ------------------------- D_pont ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "D_pont nyomva");
         if (START == 1) {

             if (D_pont == 0 & D_szak == 0) {
                 if (STOP == 0) {  // itt a STOP az teljes - ide most nem enged
                     B_D_pont.setBackgroundResource(R.drawable.bill_selector_pont);
                     D_pont = 1;
                     if (S_PONT_nyit.isPlaying()) S_PONT_nyit.seekTo(0);
                     S_PONT_nyit.start();
                     Hiba_parancs = new byte[]{(byte) 0xA1};
                     Hiba_ment_8byte();
                 }
             } else if (D_pont == 1) {
                 B_D_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 D_pont = 0;
                 if (S_Torol.isPlaying()) S_Torol.seekTo(0);
                 S_Torol.start();
                 Hiba_parancs = new byte[]{(byte) 0x20};
                 Hiba_ment_1byte();
             }
             if (D_szak == 1) {
                 if (STOP == 0) { // csak akkor töröl ha nem kell hiba
                     B_D_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 }
                 if (S_PONT_beszur.isPlaying()) S_PONT_beszur.seekTo(0);
                 S_PONT_beszur.start();
                 Hiba_parancs = new byte[]{(byte) 0xA6};
                 Hiba_ment_8byte();
             }

             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_D_szak_Click()  //  ------------------------- D_szak ----------------------------------------------------------------------------
     {
         B_D_szak.setOnClickListener(view -> D_szak());
     }
     /**
      * Same logic as F_szak for group D: D_pont becomes D_szak without a record, a delete writes
      * 0x20, and a new D_szak writes 0xA9 with GPS.
      */
     public void D_szak()   //  ------------------------- D_szak ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "D_szak nyomva");
         if (START == 1) {
             if (D_pont == 1 & D_szak == 0) {
                 B_D_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 B_D_szak.setBackgroundResource(R.drawable.bill_selector_szak);
                 if (S_SZAK_nyit.isPlaying()) S_SZAK_nyit.seekTo(0);
                 S_SZAK_nyit.start();
                 D_pont = 0;
                 D_szak = 1;
             } else if (D_szak == 1) {
                 B_D_szak.setBackgroundResource(R.drawable.bill_selector_0);
                 D_szak = 0;
                 if (S_Torol.isPlaying()) S_Torol.seekTo(0);
                 S_Torol.start();
                 Hiba_parancs = new byte[]{(byte) 0x20};
                 Hiba_ment_1byte();
             } else if (D_szak == 0 & STOP == 0) {
                 B_D_szak.setBackgroundResource(R.drawable.bill_selector_szak); //---------- szak beszúrás -------------
                 D_szak = 1;
                 if (S_SZAK_nyit.isPlaying()) S_SZAK_nyit.seekTo(0);
                 S_SZAK_nyit.start();
                 Hiba_parancs = new byte[]{(byte) 0xA9};
                 Hiba_ment_8byte();

             }

             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_D_1_zar_Click()  //  ------------------------- D_1_zar ----------------------------------------------------------------------------
     {
         B_D_1_zar.setOnClickListener(view -> D_1_zar());
     }
     /**
      * Close type 1 for group D: 0x22, or 0xAA (0x22 + 0x88) with GPS.
      */
     public void D_1_zar()   //  ------------------------- D_1_zar ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "D_1_zar nyomva");
         if (START == 1 & (D_pont == 1 | D_szak == 1)) {

             if (D_pont == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x22};
                 Hiba_ment_1byte();
             }

             if (D_szak == 1) {
                 Hiba_parancs = new byte[]{(byte) 0xaa};
                 Hiba_ment_8byte();
             }

             D_pont = 0;   D_szak = 0;   //--------------- mivel 1-es zár -> mindkettő zárul
             B_D_pont.setBackgroundResource(R.drawable.bill_selector_0);
             B_D_szak.setBackgroundResource(R.drawable.bill_selector_0);
             if (S_ZAR.isPlaying()) S_ZAR.seekTo(0);
             S_ZAR.start();
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_D_2_zar_Click()  //  ------------------------- D_2_zar ----------------------------------------------------------------------------
     {
         B_D_2_zar.setOnClickListener(view -> D_2_zar());
     }
     /**
      * Close type 2 for group D: 0x24, or 0xAC with GPS, the codes START uses on a restart.
      */
     public void D_2_zar()   //  ------------------------- D_2_zar ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "D_2_zar nyomva");
         if (START == 1 & (D_pont == 1 | D_szak == 1)) {

             if (D_pont == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x24};
                 Hiba_ment_1byte();
             }

             if (D_szak == 1) {
                 Hiba_parancs = new byte[]{(byte) 0xac};
                 Hiba_ment_8byte();
             }

             D_pont = 0;   D_szak = 0;   //--------------- mivel 2-es sima zár -> mindkettő zárul
             B_D_pont.setBackgroundResource(R.drawable.bill_selector_0);
             B_D_szak.setBackgroundResource(R.drawable.bill_selector_0);
             if (S_ZAR.isPlaying()) S_ZAR.seekTo(0);
             S_ZAR.start();
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //-------------------------------------------- H szakasz ----------------------------------------------------------------------------------
     public void B_H_pont_Click()  //  ------------------------- H_pont ----------------------------------------------------------------------------
     {
         B_H_pont.setOnClickListener(view -> H_pont());
     }
     /**
      * Same logic as F_pont for group H: opens with 0xB1, deletes with 0x30, and writes 0xB6 while
      * H_szak is open.
      */
     public void H_pont()   //  ------------------------- H_pont ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "H_pont nyomva");
         if (START == 1) {

             if (H_pont == 0 & H_szak == 0) {
                 if (STOP == 0) {  // itt a STOP az teljes - ide most nem enged
                     B_H_pont.setBackgroundResource(R.drawable.bill_selector_pont);
                     H_pont = 1;
                     if (S_PONT_nyit.isPlaying()) S_PONT_nyit.seekTo(0);
                     S_PONT_nyit.start();
                     Hiba_parancs = new byte[]{(byte) 0xb1};
                     Hiba_ment_8byte();
                 }
             } else if (H_pont == 1) {
                 B_H_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 H_pont = 0;
                 if (S_Torol.isPlaying()) S_Torol.seekTo(0);
                 S_Torol.start();
                 Hiba_parancs = new byte[]{(byte) 0x30};
                 Hiba_ment_1byte();
             }
             if (H_szak == 1) {
                 if (STOP == 0) { // csak akkor töröl ha nem kell hiba
                     B_H_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 }
                 if (S_PONT_beszur.isPlaying()) S_PONT_beszur.seekTo(0);
                 S_PONT_beszur.start();
                 Hiba_parancs = new byte[]{(byte) 0xb6};
                 Hiba_ment_8byte();
             }

             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_H_szak_Click()  //  ------------------------- H_szak ----------------------------------------------------------------------------
     {
         B_H_szak.setOnClickListener(view -> H_szak());
     }
     /**
      * Same logic as F_szak for group H: H_pont becomes H_szak without a record, a delete writes
      * 0x30, and a new H_szak writes 0xB9 with GPS.
      */
     public void H_szak()   //  ------------------------- H_szak ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "H_szak nyomva");
         if (START == 1) {
             if (H_pont == 1 & H_szak == 0) {
                 B_H_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 B_H_szak.setBackgroundResource(R.drawable.bill_selector_szak);
                 if (S_SZAK_nyit.isPlaying()) S_SZAK_nyit.seekTo(0);
                 S_SZAK_nyit.start();
                 H_pont = 0;
                 H_szak = 1;
             } else if (H_szak == 1) {
                 B_H_szak.setBackgroundResource(R.drawable.bill_selector_0);
                 H_szak = 0;
                 if (S_Torol.isPlaying()) S_Torol.seekTo(0);
                 S_Torol.start();
                 Hiba_parancs = new byte[]{(byte) 0x30};
                 Hiba_ment_1byte();
             } else if (H_szak == 0 & STOP == 0) {
                 B_H_szak.setBackgroundResource(R.drawable.bill_selector_szak); //---------------------------
                 H_szak = 1;
                 if (S_SZAK_nyit.isPlaying()) S_SZAK_nyit.seekTo(0);
                 S_SZAK_nyit.start();
                 Hiba_parancs = new byte[]{(byte) 0xB9};
                 Hiba_ment_8byte();

             }

             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_H_1_zar_Click()  //  ------------------------- H_1_zar ----------------------------------------------------------------------------
     {
         B_H_1_zar.setOnClickListener(view -> H_1_zar());
     }
     /**
      * Close type 1 for group H: 0x32, or 0xBA (0x32 + 0x88) with GPS.
      */
     public void H_1_zar()   //  ------------------------- H_1_zar ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "H_1_zar nyomva");
         if (START == 1 & (H_pont == 1 | H_szak == 1)) {

             if (H_pont == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x32};  // 50
                 Hiba_ment_1byte();
             }

             if (H_szak == 1) {
                 Hiba_parancs = new byte[]{(byte) 0xba};
                 Hiba_ment_8byte();
             }

             H_pont = 0;   H_szak = 0;   //--------------- mivel 1-es zár -> mindkettő zárul
             B_H_pont.setBackgroundResource(R.drawable.bill_selector_0);
             B_H_szak.setBackgroundResource(R.drawable.bill_selector_0);
             if (S_ZAR.isPlaying()) S_ZAR.seekTo(0);
             S_ZAR.start();
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_H_2_zar_Click()  //  ------------------------- H_2_zar ----------------------------------------------------------------------------
     {
         B_H_2_zar.setOnClickListener(view -> H_2_zar());
     }
     /**
      * Close type 2 for group H: 0x34, or 0xBC with GPS, the codes START uses on a restart.
      */
     public void H_2_zar()   //  ------------------------- H_2_zar ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "H_2_zar nyomva");
         if (START == 1 & (H_pont == 1 | H_szak == 1)) {

             if (H_pont == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x34};
                 Hiba_ment_1byte();
             }

             if (H_szak == 1) {
                 Hiba_parancs = new byte[]{(byte) 0xbc};
                 Hiba_ment_8byte();
             }

             H_pont = 0;   H_szak = 0;   //--------------- mivel 2-es sima zár -> mindkettő zárul
             B_H_pont.setBackgroundResource(R.drawable.bill_selector_0);
             B_H_szak.setBackgroundResource(R.drawable.bill_selector_0);
             if (S_ZAR.isPlaying()) S_ZAR.seekTo(0);
             S_ZAR.start();
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //-------------------------------------------- E szakasz ----------------------------------------------------------------------------------
     public void B_E_pont_Click()  //  ------------------------- E_pont ----------------------------------------------------------------------------
     {
         B_E_pont.setOnClickListener(view -> E_pont());
     }
     /**
      * Same logic as F_pont for group E: opens with 0xC1, deletes with 0x40, and writes 0xC6 while
      * E_szak is open.
      */
     public void E_pont()   //  ------------------------- E_pont ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "E_pont nyomva");
         if (START == 1) {

             if (E_pont == 0 & E_szak == 0) {
                 if (STOP == 0) {  // itt a STOP az teljes - ide most nem enged
                     B_E_pont.setBackgroundResource(R.drawable.bill_selector_pont);
                     E_pont = 1;
                     if (S_PONT_nyit.isPlaying()) S_PONT_nyit.seekTo(0);
                     S_PONT_nyit.start();
                     //---------------------------------- RMG mentés ----------------------------------------------------------------------------
                     Hiba_parancs = new byte[]{(byte) 0xc1};
                     Hiba_ment_8byte();
                 }
             } else if (E_pont == 1) {
                 B_E_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 E_pont = 0;
                 if (S_Torol.isPlaying()) S_Torol.seekTo(0);
                 S_Torol.start();
                 Hiba_parancs = new byte[]{(byte) 0x40};
                 Hiba_ment_1byte();
             }
             if (E_szak == 1) {
                 if (STOP == 0) { // csak akkor töröl ha nem kell hiba
                     B_E_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 }
                 if (S_PONT_beszur.isPlaying()) S_PONT_beszur.seekTo(0);
                 S_PONT_beszur.start();
                 Hiba_parancs = new byte[]{(byte) 0xc6};
                 Hiba_ment_8byte();
             }

             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_E_szak_Click()  //  ------------------------- E_szak ----------------------------------------------------------------------------
     {
         B_E_szak.setOnClickListener(view -> E_szak());
     }
     /**
      * Same logic as F_szak for group E: E_pont becomes E_szak without a record, a delete writes
      * 0x40, and a new E_szak writes 0xC9 with GPS.
      */
     public void E_szak()   //  ------------------------- E_szak ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "E_szak nyomva");
         if (START == 1) {
             if (E_pont == 1 & E_szak == 0) {
                 B_E_pont.setBackgroundResource(R.drawable.bill_selector_0);
                 B_E_szak.setBackgroundResource(R.drawable.bill_selector_szak);
                 if (S_SZAK_nyit.isPlaying()) S_SZAK_nyit.seekTo(0);
                 S_SZAK_nyit.start();
                 E_pont = 0;
                 E_szak = 1;
             } else if (E_szak == 1) {
                 B_E_szak.setBackgroundResource(R.drawable.bill_selector_0);
                 E_szak = 0;
                 if (S_Torol.isPlaying()) S_Torol.seekTo(0);
                 S_Torol.start();
                 Hiba_parancs = new byte[]{(byte) 0x40};
                 Hiba_ment_1byte();
             } else if (E_szak == 0 & STOP == 0) {
                 B_E_szak.setBackgroundResource(R.drawable.bill_selector_szak);
                 E_szak = 1;
                 if (S_SZAK_nyit.isPlaying()) S_SZAK_nyit.seekTo(0);
                 S_SZAK_nyit.start();
                 Hiba_parancs = new byte[]{(byte) 0xC9};
                 Hiba_ment_8byte();

             }

             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_E_1_zar_Click()  //  ------------------------- E_1_zar ----------------------------------------------------------------------------
     {
         B_E_1_zar.setOnClickListener(view -> E_1_zar());
     }
     /**
      * Close type 1 for group E: 0x42, or 0xCA (0x42 + 0x88) with GPS.
      */
     public void E_1_zar()   //  ------------------------- E_1_zar ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "E_1_zar nyomva");
         if (START == 1 & (E_pont == 1 | E_szak == 1)) {

             if (E_pont == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x42};
                 Hiba_ment_1byte();
             }

             if (E_szak == 1) {
                 Hiba_parancs = new byte[]{(byte) 0xca};
                 Hiba_ment_8byte();
             }

             E_pont = 0;   E_szak = 0;   //--------------- mivel 1-es zár -> mindkettő zárul
             B_E_pont.setBackgroundResource(R.drawable.bill_selector_0);
             B_E_szak.setBackgroundResource(R.drawable.bill_selector_0);
             if (S_ZAR.isPlaying()) S_ZAR.seekTo(0);
             S_ZAR.start();
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();

         }
       }
     }
     //---------------------------------------------------------------------------------------------------------------------------------
     public void B_E_2_zar_Click()  //  ------------------------- E_2_zar ----------------------------------------------------------------------------
     {
         B_E_2_zar.setOnClickListener(view -> E_2_zar());
     }
     /**
      * Close type 2 for group E: 0x44, or 0xCC with GPS, the codes START uses on a restart.
      */
     public void E_2_zar()   //  ------------------------- E_2_zar ----------------------------------------------------------------------------
     {
       if (GPS_aktiv != 0) {
           Log.d("RM", "E_2_zar nyomva");
         if (START == 1 & (E_pont == 1 | E_szak == 1)) {

             if (E_pont == 1) {
                 Hiba_parancs = new byte[]{(byte) 0x44};
                 Hiba_ment_1byte();
             }

             if (E_szak == 1) {
                 Hiba_parancs = new byte[]{(byte) 0xcc};
                 Hiba_ment_8byte();
             }

             E_pont = 0;   E_szak = 0;   //--------------- mivel 2-es sima zár -> mindkettő zárul
             B_E_pont.setBackgroundResource(R.drawable.bill_selector_0);
             B_E_szak.setBackgroundResource(R.drawable.bill_selector_0);
             if (S_ZAR.isPlaying()) S_ZAR.seekTo(0);
             S_ZAR.start();
             Vibrator();
             Nyitott_szakasz();
             Allapot_mentes();
         }
       }
     }
     //-------------------------------- teszt regisztráció -----------------------------------------------
     public void Regisztralas()
     {  long Trial_kezd, Trial_kezd_napok, Napok_szama, Napok_hatra;

         // Integer division by 86,400,000 ms gives whole UTC days since the epoch. The days left
         // are Trial_nap minus the days elapsed since Start_T. At Start_T + 120 that is 0 and
         // nothing happens; at Start_T + 121 it is -1, and a non-cancelable dialog appears whose
         // button finishes the activity.
         Trial_kezd = System.currentTimeMillis() / (60 * 60 * 24 * 1000);
         Log.d("RM","Trial_kezd: "+Trial_kezd);

         Trial_kezd_napok = Start_T;
         Napok_szama = Trial_kezd - Trial_kezd_napok;
         Napok_hatra = Trial_nap - Napok_szama;
         Log.d("RM","Hátra nap: "+Napok_hatra);

         if (Napok_hatra < 0) {

             AlertDialog.Builder dialog133 = new AlertDialog.Builder(RoadMaster.this);
             dialog133.setTitle("Bocsi.....");
             dialog133.setMessage("A Teszt verzió ideje lejárt.");
             dialog133.setCancelable(false);
             dialog133.setPositiveButton(Html.fromHtml("<b>Rendben"), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id)
                 {
                     finish();
                 }
             });
             dialog133.show();
         }
     }
     //--------------------------------  Engedélyek -----------------------------------------------
     private void Engedelyek()
     {
         // Engedélyek ellenőrzése
         if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
             // a felhasználó nem adta meg az engedélyeket, kérje meg őket
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0); System.exit(0);
         }
         // Each missing location permission triggers a request followed at once by System.exit(0),
         // so onCreate continues past this method only on a launch where fine and background
         // location are both already granted.
         if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
             // a felhasználó nem adta meg az engedélyeket, kérje meg őket
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 0); System.exit(0);
         }

         // The battery-optimization and all-files screens are only opened, not awaited; onCreate
         // goes on while they show, and both checks run again on every onCreate.
         PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
         boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());

         if(!isIgnoringBatteryOptimizations) {    //// Ha nincs akkor ki kell kérni
             Intent batteryIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
             batteryIntent.setData(Uri.parse("package:" + getPackageName()));
             startActivity(batteryIntent);
         }
         // all files access az összes fájl kezeléséhez
         if (!Environment.isExternalStorageManager()) {
             Intent intent = new Intent();
             intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
             Uri uri = Uri.fromParts("package", getPackageName(), null);
             intent.setData(uri);
             startActivity(intent);
         }

     }

     /**
      * Registered in onCreate and removed in onDestroy; it runs on the main thread. Each fix
      * refreshes the watchdog time, corrects and stores the fix time, and stores position,
      * altitude and speed before calling gps_kezelese. The 619,315,200,000 ms added to an early
      * fix time equals 1024 weeks of 604,800,000 ms each.
      */
     private final LocationListener locListener = new LocationListener()
     {
         @Override
         public void onLocationChanged(Location location)   // GPS változás akkor hívja
         {
             gps_lastUpdateTime = System.currentTimeMillis();

             //  --------------------------------------------- watchdog update
             Date = location.getTime();  //  UTC idő ms-ban 1293235199000;
             // GPS hét-átfordulás javítása: 1024 hét hozzáadása
             if (Date > 0 && Date < 1673000000000L) Date = Date + 619315200000L;

               //  -------------------------------- normál mérés teszt mérés váltása gps_kezelese() -ben
                 GPS_Lon_X21 = location.getLongitude();
                 GPS_Lat_Y47 = location.getLatitude();
                 GPS_Mag = location.getAltitude();
                 Seb_mps = location.getSpeed();

                 // All display, file and USB updates for the fix happen here, after the fields
                 // above are set.
                 gps_kezelese();
         }
         @Override
         public void onProviderDisabled(String provider) { }
         @Override
         public void onProviderEnabled(String provider) { }
         @Override
         public void onStatusChanged(String provider, int status, Bundle extras) { }
     };
     /**
      * Finds the device and its interface; when an interface is found, it opens it through
      * setupUsbComm and starts RoadService. It is called from onCreate, on an attach broadcast and
      * after a permission grant. With no device or no suitable interface, it only re-registers the
      * attach receiver.
      */
     private void connectUsb() {

         registerReceiver(broadcast_usb, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
         searchEndPoint();
         // usbInterfaceFound is set only inside the deviceFound != null branch of searchEndPoint,
         // so setupUsbComm always has a device here.
         if (usbInterfaceFound != null) {
             setupUsbComm();
             // The service starts once an interface is found, even while permission is still
             // pending; releaseUsb and onDestroy stop it.
             startService(new Intent(this, RoadService.class));
         }
     }
     /**
      * Clears the previous interface and endpoints. If no device is held, it scans the attached
      * devices for the numeric vendor and product IDs below, and the last match in iteration order
      * wins. On the held device it keeps an interface with a bulk OUT and a bulk IN endpoint, the
      * last one if several qualify. If none qualifies, usbInterfaceFound stays null and connectUsb
      * does not open the device.
      */
     private void searchEndPoint() {
            usbInterfaceFound = null;
            endpointOut = null;
            endpointIn = null;

        if (deviceFound == null) {
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

            Iterator<UsbDevice> deviceIterator = usbDevices.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if (device.getVendorId() == 1027 && device.getProductId() == 24577) {
                    deviceFound = device;
                }
            }
        }

        // USB berendezés megvan, keressük az interfészt és az endpointokat
        if (deviceFound != null) {
        UsbInterface intf;
        for (int i = 0; i < deviceFound.getInterfaceCount(); i++) {
            intf = deviceFound.getInterface(i);

            int epCount = intf.getEndpointCount();
            if (epCount < 2) continue; // legalább IN +OUT kell

            UsbEndpoint epOut = null;
            UsbEndpoint epIn  = null;

            for (int j = 0; j < epCount; j++) {
                if (intf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                        epOut = intf.getEndpoint(j);
                    } else if (intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                        epIn = intf.getEndpoint(j);
                    }
                }
            }

                if (epOut != null && epIn != null) {
                      // All three are assigned together and only when both directions exist on the
                      // same interface, so the endpoints always belong to usbInterfaceFound.
                      usbInterfaceFound = intf;
                    endpointOut = epOut;
                    endpointIn = epIn;
                }

        }
        }

    }

    /**
     * Opens and claims the interface when permission is already held; otherwise it asks for
     * permission, and broadcast_usb calls connectUsb again on a grant. Passing true to
     * claimInterface forces the claim, detaching a kernel driver if one holds the interface. The
     * two control transfers go out once, right after the claim and before the reader thread
     * starts.
     */
    private void setupUsbComm() {
        if (usbManager.hasPermission(deviceFound)) {
            usbDeviceConnection = usbManager.openDevice(deviceFound);
            if (usbDeviceConnection != null) {
                usbDeviceConnection.claimInterface(usbInterfaceFound, true);
                usbInterface = usbInterfaceFound;
                usbDeviceConnection.controlTransfer(0x21, 34, 0, 0, null, 0, 0);
                usbDeviceConnection.controlTransfer(0x40, 0x03, 0x4138, 0, null, 0, 0);
            }
        } else {
            // requestPermission returns at once and usbDeviceConnection stays null, so no reader
            // thread starts on this call.
            usbManager.requestPermission(deviceFound, usb_Broadcast_Intent);
        }

        // Each call that opened a connection starts another reader thread on this activity's run().
        if (usbDeviceConnection != null) new Thread(this).start();
    }

    /**
     * USB reader loop, run on its own thread started by setupUsbComm. The handlers below are
     * handed to the main thread, like the screen buttons' clicks.
     */
    @Override
    public void run() {
        UsbRequest request = new UsbRequest();
        // One 5-byte buffer is reused for every queued read, each read filling it from index 0, and
        // each packet is copied before it is handed on.
        ByteBuffer buffer = ByteBuffer.allocate(5);
        // Binds the request to the IN endpoint on the connection that was open when the thread
        // started; every wait in the loop is on that connection.
        request.initialize(usbDeviceConnection, endpointIn);

        while (true) {

            if (deviceFound != null) {

                buffer.clear();
                request.queue(buffer, 5);
                // requestWait blocks until a queued request completes and returns that request; a
                // null on error, or any other result, breaks the loop and ends this thread.
                if (usbDeviceConnection.requestWait() == request) {

                    byte[] uzenet = buffer.array().clone();   // a fogadott üzenet

                    // Byte 2 carries the key code, and packets with 0 there are dropped on this
                    // thread. S and O map to START and STOP, U to UZ_DISP, and X, Y, Z to Viz_1
                    // through Viz_3. The digits 1 to 8 call the _pont and _szak handlers of F, D,
                    // H and E in turn, and the letters A to H call the type 1 and type 2 closes of
                    // the same groups. Every handler runs on the main thread, the same thread as
                    // button clicks.
                    if (uzenet[2] != 0) runOnUiThread(() -> {    //  **** vonalkezelő ****

                        //  **************************************  interrupt vezérlés **********************************************************************************

                                 if (uzenet[2] == 'S')
                                    {
                                    START();
                                    }

                                if (uzenet[2] == 'O')
                                {
                                    STOP();
                                }

                                  if (uzenet[2] == 'U') UZ_DISP();   // DISPLAY
                            //-----------------------------------
                                if (uzenet[2] == 'X') Viz_1();
                                if (uzenet[2] == 'Y') Viz_2();
                                if (uzenet[2] == 'Z') Viz_3();
                            //------------------------------------
                                if (uzenet[2] == '1') F_pont();
                                if (uzenet[2] == '2') F_szak();
                                if (uzenet[2] == '3') D_pont();
                                if (uzenet[2] == '4') D_szak();
                                if (uzenet[2] == '5') H_pont();
                                if (uzenet[2] == '6') H_szak();
                                if (uzenet[2] == '7') E_pont();
                                if (uzenet[2] == '8') E_szak();
                            //------------------------------------
                                if (uzenet[2] == 'A') F_1_zar();
                                if (uzenet[2] == 'B') F_2_zar();
                                if (uzenet[2] == 'C') D_1_zar();
                                if (uzenet[2] == 'D') D_2_zar();
                                if (uzenet[2] == 'E') H_1_zar();
                                if (uzenet[2] == 'F') H_2_zar();
                                if (uzenet[2] == 'G') E_1_zar();
                                if (uzenet[2] == 'H') E_2_zar();

                    });

                } else  {
                    // Once this thread ends, no USB key codes arrive until a later setupUsbComm
                    // opens a connection and starts a new reader.
                    break;
                }
            }
        }
    }
}
