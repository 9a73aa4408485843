/*
 * Connects over BLE to the device whose address the intent carries. Once services are discovered,
 * it enables tx notifications and gives FirmwareLoader the firmware path and type from the intent,
 * along with the CommandQueue. The CommandQueue is also the GATT callback: packets are written to
 * rx one at a time. Each packet holds back the next until its freeing event arrives, which is a
 * write callback when it was queued with wait false and a tx notification when queued with wait
 * true.
 */
package com.nordicsemi.nrfUARTv2;

import android.app.Activity;
import android.bluetooth.*;
import android.os.Bundle;
import android.os.Handler;

import app.dfu.FirmwareLoader;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

// sends the firmware image named in the intent to the device named there
public class MainActivity extends Activity {

    // uart service: the app writes to rx, the device notifies on tx
    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public enum CommandTarget { DEVICE }

    public final FirmwareLoader firmwareLoader = new FirmwareLoader();
    public final CommandQueue commandQueue = new CommandQueue();
    private Handler handler;
    private BluetoothGatt gatt;

    // sends packets (type, command, parameter, data) one at a time
    public class CommandQueue extends BluetoothGattCallback {

        /**
         * packets and waits run in parallel, so the nth flag belongs to the nth packet; both are
         * added and polled together.
         */
        private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
        private final ArrayDeque<Boolean> waits = new ArrayDeque<>();
        /**
         * Otherwise it holds the event that frees the current packet: false for the write
         * callback, true for a tx notification.
         */
        private Boolean waiting; // null when no packet is in flight

        public void startCommandInts(CommandTarget target, int type, int command, int parameter, boolean wait, int... data) {
            // Drops queued packets and clears waiting, so this packet is written next even if an
            // earlier one was still in flight.
            packets.clear();
            waits.clear();
            waiting = null;
            addCommandInts(target, type, command, parameter, wait, data);
        }

        public void addCommandInts(CommandTarget target, int type, int command, int parameter, boolean wait, int... data) {
            byte[] bytes = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                // Only the low 8 bits of each int survive, so 300 (0x12C) becomes 0x2C and -1
                // becomes 0xFF.
                bytes[i] = (byte) data[i];
            }
            addCommand(target, type, command, parameter, wait, bytes);
        }

        public void addCommand(CommandTarget target, int type, int command, int parameter, boolean wait, byte[] data) {
            // Header first, then padded to the full length; type 0x21, command 0x08, parameter 1
            // with 128 data bytes gives a 131-byte packet starting 21 08 01.
            byte[] packet = Arrays.copyOf(new byte[] {(byte) type, (byte) command, (byte) parameter}, data.length + 3);
            System.arraycopy(data, 0, packet, 3, data.length);
            packets.add(packet);
            waits.add(wait);
            // next() runs later on the main looper, and extra posts are harmless because it writes
            // nothing while waiting is set or the queue is empty.
            handler.post(this::next);
        }

        private void next() {
            if (waiting == null && !packets.isEmpty()) {
                waiting = waits.poll();
                // Relies on gatt from onCreate and on the UART service having been discovered
                // already.
                BluetoothGattCharacteristic rx = gatt.getService(UART_SERVICE).getCharacteristic(RX_CHAR);
                rx.setValue(packets.poll());
                gatt.writeCharacteristic(rx);
            }
        }

        // a write completed, or the device answered on tx
        private void done(boolean answer) {
            // Only the awaited kind of event frees the packet: with waiting true, a write callback
            // is ignored, and with waiting null, stray events change nothing.
            if (Boolean.valueOf(answer).equals(waiting)) {
                waiting = null;
                handler.post(this::next);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // status is not checked, so a failed write frees a wait-false packet like a successful
            // one.
            done(false);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            done(true);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
        }

        // enables notifications on tx, then runs the firmware job
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Turned on before the job starts so that tx answers reach onCharacteristicChanged and
            // can free wait-true packets.
            g.setCharacteristicNotification(g.getService(UART_SERVICE).getCharacteristic(TX_CHAR), true);
            String path = getIntent().getStringExtra("firmware");
            String md5 = getIntent().getStringExtra("md5");
            // With no md5 extra the image is only prepared, otherwise it is checked against the
            // md5; a false result sends nothing.
            if (md5 == null ? firmwareLoader.prepareFirmware(path) : firmwareLoader.prepareFirmwareWithMd5(path, md5)) {
                // Without a type extra, the loader's application type is used.
                byte type = getIntent().getByteExtra("type", firmwareLoader.typeApplication);
                firmwareLoader.sendFirmware(path, type, firmwareLoader.info.size, firmwareLoader.info.checksum, this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // connectGatt gets this handler, so GATT callbacks and queue steps all run on the main
        // looper and share the queue state on one thread.
        handler = new Handler(getMainLooper());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getIntent().getStringExtra("device"));
        gatt = device.connectGatt(this, false, commandQueue, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
    }
}
