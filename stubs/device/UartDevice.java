// stand-in for the device, on robolectric's bluetooth shadows: keeps what rx gets, answers on tx
package device;

import static com.nordicsemi.nrfUARTv2.MainActivity.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class UartDevice {

    public static final String ADDRESS = "00:11:22:33:44:55";
    public final List<byte[]> packets = new ArrayList<>();
    public boolean answering = true;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UartDevice() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> {
            var link = shadowOf(gatt);
            var uart = new BluetoothGattService(UART_SERVICE, 0);
            var tx = new BluetoothGattCharacteristic(TX_CHAR, 0x10, 0);
            // the app hands each packet to rx by setValue
            uart.addCharacteristic(new BluetoothGattCharacteristic(RX_CHAR, 0x08, 0x10) {
                @Override
                public boolean setValue(byte[] value) {
                    // A real BluetoothGattCharacteristic's setValue only stores the value; this
                    // one also records each packet and, while answering is true, posts a tx
                    // answer.
                    packets.add(value);
                    if (answering) {
                        handler.post(() -> link.getGattCallback().onCharacteristicChanged(gatt, tx, value));
                    }
                    return super.setValue(value);
                }
            });
            uart.addCharacteristic(tx);
            link.addDiscoverableService(uart);
            handler.post(() -> link.notifyConnection(ADDRESS));
        });
    }
}
