/*
 * Reads a firmware file and queues the command sequence that streams it to a device through a
 * CommandQueue. The two prepare methods read the whole file, build an MD5 hex string and a
 * complemented byte-sum checksum, and replace info with a fresh FirmwareInfo. Only
 * prepareFirmwareWithMd5 can mark that info as valid. sendFirmware takes path, type, size and
 * checksum as its own arguments and queues, in order: a start command, extra bootloader setup for
 * non-application types, the size, numbered data chunks, the checksum, a finalize command, and one
 * more command for soft-device images.
 */
package app.dfu;

import android.util.Log;

import com.nordicsemi.nrfUARTv2.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirmwareLoader {

    /**
     * Read on every pass of the chunk loop in sendFirmware, so setChunkSize has to be called
     * before sendFirmware to change the chunk length.
     */
    public int chunkSize = 128; // bytes to send in each chunk
    public FirmwareInfo info;
    public boolean valid;

    /**
     * Image type codes passed as type to sendFirmware; typeBootloader is also the target type of
     * the setup commands, whatever image is being sent.
     */
    public final byte typeBootloader = 0x20;
    public final byte typeApplication = 0x21;
    public final byte typeSoftDevice = 0x22;

    /**
     * Each prepare call replaces info with a new instance, so results from an earlier call are not
     * kept.
     */
    public class FirmwareInfo {

        public String version = "unknown";
        public String path = null;
        public byte type = 0;
        public int size = 0;
        public int checksum = 0;
        public boolean valid = false;
        public boolean ready = false;

    }

    public FirmwareLoader() {
        info = new FirmwareInfo();
        chunkSize = 128;
    }

    public void setChunkSize(int c) {
        chunkSize = c;
    }

    public void sendFirmware(String path, byte type, int size, int checksum, MainActivity.CommandQueue commandQueue) {

        InputStream inputStream;
        try {
            // Opening the file first means a missing file throws before anything is queued.
            inputStream = new FileInputStream(path);

            // The first command of the sequence; every later call appends after it, so the device
            // gets commands in the order they are queued here.
            commandQueue.startCommandInts(MainActivity.CommandTarget.DEVICE, typeBootloader, 0x01, 0xB2, false, 0x02);

            // required for everything except applications
            if (type != typeApplication) {


                // Runs for every type other than typeApplication, including codes that match none
                // of the three constants.
                commandQueue.addCommandInts(MainActivity.CommandTarget.DEVICE, typeBootloader, 0x03, 0x70, false, 0x01, 0x00);
                commandQueue.addCommandInts(MainActivity.CommandTarget.DEVICE, typeBootloader, 0x01, 0xB2, true, 0x02);

                commandQueue.addCommandInts(MainActivity.CommandTarget.DEVICE, typeBootloader, 0x03, 0x70, false, 0x01, 0x00);
                commandQueue.addCommandInts(MainActivity.CommandTarget.DEVICE, typeBootloader, 0x01, 0xB2, true, 0x02);

                commandQueue.addCommandInts(MainActivity.CommandTarget.DEVICE, typeBootloader, 0x01, 0xB2, true, 0x02);
            }


            // send size
            byte[] bytes = new byte[4];
            // Little-endian: a size of 70000 (0x00011170) is sent as 0x70, 0x11, 0x01, 0x00.
            bytes[0] = (byte) (size & 0xff);
            bytes[1] = (byte) (size >> 8 & 0xff);
            bytes[2] = (byte) (size >> 16 & 0xff);
            bytes[3] = (byte) (size >> 24 & 0xff);
            commandQueue.addCommand(MainActivity.CommandTarget.DEVICE, type, 0x07, 0, true, bytes);

            // stream file in chunks
            int packetNumber = 0;
            // Each chunk is the smaller of the remaining bytes and chunkSize; a 300-byte file with
            // chunkSize 128 gives chunks of 128, 128 and 44 bytes numbered 0, 1 and 2.
            while (inputStream.available() > 0) {
                int chunkTempSize = Math.min(inputStream.available(), chunkSize);
                byte[] data = new byte[chunkTempSize];
                inputStream.read(data, 0, chunkTempSize);

                // Only the low byte of the packet number is sent, so numbering wraps to 0 after
                // packet 255.
                commandQueue.addCommand(MainActivity.CommandTarget.DEVICE, type, 0x08, packetNumber & 0xff, true, data);

                packetNumber++;
            }

            // send checksum
            byte[] checksumBytes = new byte[4];
            // Same byte order as the size; a byte sum of 0x1234 arrives here complemented as
            // 0xFFFFEDCB and goes out as 0xCB, 0xED, 0xFF, 0xFF.
            checksumBytes[0] = (byte) (checksum & 0xff);
            checksumBytes[1] = (byte) (checksum >> 8 & 0xff);
            checksumBytes[2] = (byte) (checksum >> 16 & 0xff);
            checksumBytes[3] = (byte) (checksum >> 24 & 0xff);
            commandQueue.addCommand(MainActivity.CommandTarget.DEVICE, type, 0x09, 0, true, checksumBytes);

            // finalize
            commandQueue.addCommandInts(MainActivity.CommandTarget.DEVICE, type, 0x0A, 0, false, 0x00);

            if (type == typeSoftDevice) {
                // The second byte stays 0 because new arrays are zero-filled.
                byte[] dat = new byte[2];
                dat[0] = 0x01;
                commandQueue.addCommand(MainActivity.CommandTarget.DEVICE, type, 0x03, 0x79, false, dat);
            }

            inputStream.close();
        } catch (IOException e) {
            // The exception is printed and not rethrown, and commands already added are not
            // removed from the queue.
            e.printStackTrace();
        }

    }

    // reads the file, logs its md5 hash and stores size, checksum and path in a new info object

    public boolean prepareFirmware(String path) {
        File file = new File(path);

        // first, calculate md5 hash
        InputStream inputStream;
        byte[] buffer;
        try {
            inputStream = new FileInputStream(file);
            // The whole file is read in one call into a buffer sized from available(); the stored
            // size comes from file.length() instead.
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer, 0, inputStream.available());
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        if (md5 != null) {
            md5.update(buffer, 0, buffer.length);
        }
        // Signum 1 makes the digest positive, and toString(16) drops leading zeros, so the loop
        // pads to 32 lowercase hex digits; a digest starting with byte 0x0a gives 31 digits and
        // gets one "0" prepended.
        String md5String = new BigInteger(1, md5.digest()).toString(16);
        while (md5String.length() < 32) {
            md5String = "0" + md5String;
        }

        // then the byte sum used as checksum
        int checksum = 0;
        for (byte b : buffer) {
            // Masking counts each byte as 0 to 255, so byte -1 adds 255; bytes 0x01 and 0xFF sum
            // to 256 and are stored as ~256 = -257.
            checksum += b & 0xFF;
        }

        info = new FirmwareInfo();
        info.size = (int) file.length();
        info.checksum = ~checksum;
        info.path = path;
        info.valid = false;

        Log.d("firmware", md5String);

        // valid was set to false just above, so this method always returns false; the hash is only
        // logged.
        return info.valid;

    }

    public boolean prepareFirmwareWithMd5(String path, String MD5) {

        // this part uses the known MD5 checksum and just checks against that

        File file = new File(path);

        // first, calculate md5 hash
        InputStream inputStream;
        byte[] buffer;
        try {
            inputStream = new FileInputStream(file);
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer, 0, inputStream.available());
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        if (md5 != null) {
            md5.update(buffer, 0, buffer.length);
        }
        String md5String = new BigInteger(1, md5.digest()).toString(16);
        while (md5String.length() < 32) {
            md5String = "0" + md5String;
        }

        // then the byte sum used as checksum
        int checksum = 0;
        for (byte b : buffer) {
            checksum += b & 0xFF;
        }

        info = new FirmwareInfo();
        info.size = (int) file.length();
        info.checksum = ~checksum;
        info.path = path;
        info.valid = false;

        Log.d("firmware from zip", md5String);

        // The computed string is lowercase hex and equals is case-sensitive, so an expected hash
        // in uppercase does not match.
        if (md5String.equals(MD5)) {
            info.valid = true;
        }

        // "No_MD5" skips the hash comparison
        if (MD5.equals("No_MD5")) {
            // This check runs after the comparison, so "No_MD5" marks the file valid even when the
            // hashes differ.
            info.valid = true;
        }

        // The result is also kept in info.valid for later reads.
        return info.valid;

    }

}
