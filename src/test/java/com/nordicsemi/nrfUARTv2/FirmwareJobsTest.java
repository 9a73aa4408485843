package com.nordicsemi.nrfUARTv2;

import static device.FirmwareStart.*;
import static org.junit.Assert.*;

import device.UartDevice;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    /**
     * 15 bytes repeated 20 times give 300 bytes, which the expected packets cut into 128, 128 and
     * 44.
     */
    private final byte[] image = "firmware image ".repeat(20).getBytes();
    private final UartDevice device = new UartDevice();
    private String path = Files.write(Files.createTempFile("image", ".bin"), image).toString();

    public FirmwareJobsTest() throws Exception {
    }

    private List<String> send(String md5, String type) {
        device.packets.clear();
        launch(path, md5, type).setup();
        return device.packets.stream().map(HEX::formatHex).toList();
    }

    @Test
    public void validImageReachesTheDeviceWhole() {
        // 2c 01 00 00 is 300 little-endian; the 08 packets carry chunks numbered 00 to 02.
        assertEquals(List.of("20 01 b2 02", "21 07 00 2c 01 00 00", "21 08 00 " + HEX.formatHex(image, 0, 128),
                "21 08 01 " + HEX.formatHex(image, 128, 256), "21 08 02 " + HEX.formatHex(image, 256, 300),
                "21 09 00 7f 8f ff ff", "21 0a 00 00"), send("687f8f72464d8254d6f5d59f8668023f", null));
    }

    @Test
    public void waitingCommandHoldsTheNextUntilTheDeviceAnswers() {
        // With no tx answers, nothing follows the second packet, so that packet waits for an
        // answer.
        device.answering = false;
        assertEquals(List.of("20 01 b2 02", "21 07 00 2c 01 00 00"), send("No_MD5", null));
    }

    @Test
    public void onlyAMatchingMd5OrNoMd5SendsAReadableImage() {
        assertEquals(List.of(), send("wrong", null));
        // The No_MD5 value sends all seven packets, as the full run above does.
        assertEquals(7, send("No_MD5", null).size());
        path += ".missing";
        assertEquals(List.of(), send("No_MD5", null));
    }

    @Test
    public void imageWithoutMd5IsMeasuredAndNotSent() {
        var info = launch(path, null, null).setup().get().firmwareLoader.info;
        // Without an md5 the info is filled in, but valid stays false and no packet is sent.
        assertEquals(List.of(300, ~28800, path, false, 0),
                List.of(info.size, info.checksum, info.path, info.valid, device.packets.size()));
    }

    @Test
    public void bootloaderAndSoftDeviceGetTheirExtraCommands() {
        // Types 0x20 and 0x22 share these six 20 packets before their own 07 command.
        String extras = "\\[20 01 b2 02, 20 03 70 01 00, 20 01 b2 02, 20 03 70 01 00, 20 01 b2 02, 20 01 b2 02, ";
        assertTrue(send("No_MD5", "0x20").toString().matches(extras + "20 07 .*, 20 0a 00 00]"));
        assertTrue(send("No_MD5", "0x22").toString().matches(extras + "22 07 .*, 22 0a 00 00, 22 03 79 01 00]"));
    }

    @Test
    public void setChunkSizeChangesTheCut() {
        var app = launch(path, "No_MD5", null);
        app.get().firmwareLoader.setChunkSize(150);
        app.setup();
        // 150-byte chunks cut 300 bytes into two, giving six packets; index 3 is the second chunk,
        // 3 header bytes plus 150.
        assertEquals(List.of(6, 153), List.of(device.packets.size(), device.packets.get(3).length));
    }
}
