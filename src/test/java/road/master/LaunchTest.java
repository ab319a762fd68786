package road.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

public class LaunchTest extends RoadMasterHost {

    @Test
    public void launchCreatesTheFilesAndShowsTheVersion() throws Exception {
        launch();
        assertArrayEquals(new byte[]{(byte) 0xFA}, rmg());
        assertTrue(kml().startsWith("<?xml"));
        assertTrue(kml().endsWith("<Document>\n</Document></kml>\n"));
        assertTrue(text(R.id.Display).startsWith("ROADMASTER v_1.2"));
        assertTrue(rm.findViewById(R.id.E_2_zar) instanceof Button);
    }
}
