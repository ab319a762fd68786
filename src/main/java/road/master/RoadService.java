/*
 * A started Service with no binding: onBind returns null, so it can be started and stopped but not
 * bound.
 */
package road.master;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by RoadMaster once the USB device is set up and stopped when USB is released or the
 * activity is destroyed. It binds to nothing.
 */
public class RoadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
