package com.telnoren.gatewayapi.sample.iaszone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.stub.ModuleStandIn;
import com.telnoren.stub.RemoteDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** IasZoneApp as started from the command line, typed at, against the module stand-in. */
class IasZoneAppTest {

    /**
     * A new instance is made for each test, so the buffer starts empty.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Test
    void joiningZoneSensorIsEnrolledAndItsAlarmIsPrinted() throws Exception {
        PrintStream stdout = System.out;
        InputStream stdin = System.in;
        PipedOutputStream typed = new PipedOutputStream();
        try (ModuleStandIn standIn = ModuleStandIn.start("light,iaszone")) {
            System.setIn(new PipedInputStream(typed));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Thread app = new Thread(() -> IasZoneApp.main(new String[] {standIn.port().toString()}));
            app.start();
            typed.write("f\n".getBytes());
            await(() -> out().contains("NETWORK_UP"));
            typed.write("p\n".getBytes());
            // Index 1 is the IAS zone, following the order in "light,iaszone".
            RemoteDevice zone = standIn.devices().devices.get(1);
            await(() -> zone.get(0x0500, 0x0000) == 1 && out().contains("binding result: SUCCESS"));
            // The expected CIE address is the module's EUI-64 bytes read as a little-endian long.
            long cie = ByteBuffer.wrap(standIn.module().local.eui64).order(ByteOrder.LITTLE_ENDIAN).getLong();
            assertEquals(cie, zone.get(0x0500, 0x0010));
            assertEquals(1, zone.get(0x0500, 0x0011));
            assertFalse(out().contains("ALARM 1: TRIGGERED!"));
            // The light is left alone: one CIE address written, one binding.
            assertEquals(2, out().split("Writing CIE Address").length);
            assertEquals(2, out().split("binding result").length);

            standIn.devices().command("alarm");
            await(() -> out().contains("ALARM 1: TRIGGERED!"));
            // With limit -1 trailing empty pieces are kept, so the count is the number of
            // occurrences plus one even when the text ends the output; the second alarm must add
            // at least one.
            int closed = out().split("ALARM 1: closed", -1).length;
            standIn.devices().command("alarm");
            await(() -> out().split("ALARM 1: closed", -1).length > closed);
            typed.write("q\n".getBytes());
            app.join(10_000);
        } finally {
            System.setOut(stdout);
            System.setIn(stdin);
        }
    }

    private String out() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 polls of 50 ms, about 15 s. On failure the message is the whole output.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), out());
    }
}
