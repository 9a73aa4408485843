// the start, as the phone: runs MainActivity on the device stand-in, prints what the device got
package device;

import android.content.Intent;

import com.nordicsemi.nrfUARTv2.MainActivity;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirmwareStart {

    public static final HexFormat HEX = HexFormat.ofDelimiter(" ");

    public static ActivityController<MainActivity> launch(String firmware, String md5, String type) {
        Intent intent = new Intent().putExtra("device", UartDevice.ADDRESS).putExtra("firmware", firmware).putExtra("md5", md5);
        if (type != null) {
            intent.putExtra("type", Integer.decode(type).byteValue());
        }
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    @Test
    public void start() {
        UartDevice device = new UartDevice();
        launch(System.getProperty("firmware"), System.getProperty("md5"), System.getProperty("type")).setup();
        device.packets.forEach(packet -> System.out.println(HEX.formatHex(packet)));
    }
}
