package com.telnoren.stub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnoren.serial.IFrame;
import com.telnoren.serial.ISerialDelegate;
import com.telnoren.serial.MMBParser;
import com.telnoren.serial.ParserResult;
import com.telnoren.serial.rha.utility.RHAModuleInfoRequest;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;

import java.io.RandomAccessFile;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ModuleStandInTest {

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void moduleInfoRequestOverThePortGetsTheModulesEui64() throws Exception {
        byte[] eui64 = {1, 2, 3, 4, 5, 6, 7, 8};
        BlockingQueue<IFrame> received = new LinkedBlockingQueue<>();
        MMBParser parser = new MMBParser(new ISerialDelegate() {
            @Override
            public void receiveMessage(IFrame frame) {
                received.add(frame);
            }

            @Override
            public void onParseFailure(byte[] bytes, ParserResult parserResult) {
            }
        }, 300);
        try (ModuleStandIn standIn = ModuleStandIn.start(eui64);
             RandomAccessFile port = new RandomAccessFile(standIn.port().toFile(), "rw")) {
            RHAModuleInfoRequest request = new RHAModuleInfoRequest();
            request.setFrameSequence((byte) 7);
            port.write(request.getBytes());
            byte[] buffer = new byte[256];
            IFrame frame = null;
            // The start-up sync request the module sends at power-up may come first.
            while (!(frame instanceof RHAModuleInfoResponse)) {
                while (received.isEmpty()) {
                    parser.parse(buffer, port.read(buffer));
                }
                frame = received.poll();
            }
            RHAModuleInfoResponse response = (RHAModuleInfoResponse) frame;
            assertEquals((byte) 7, response.getFrameSequence());
            assertArrayEquals(eui64, response.getEUI64().getValue());
        }
    }
}
