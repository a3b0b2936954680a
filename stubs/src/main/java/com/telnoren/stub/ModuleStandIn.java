package com.telnoren.stub;

import belrarix.utilities.SerialUtil;
import com.telnoren.serial.IFrame;
import com.telnoren.serial.ISerialDelegate;
import com.telnoren.serial.MMBParser;
import com.telnoren.serial.ParserResult;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.IEEEAddress;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The module stand-in (not shipped): stands in for the ZigBee module on a serial port, so that the
 * programs can run without one. It makes a pseudo-terminal pair with socat, serves a
 * {@link Module} on one end and gives the other end's path to the program, which opens it as it
 * opens /dev/ttyUSB0. The {@link RemoteDevices} chosen at the start join the module's network.
 * Stopping it stops socat.
 * <p>
 * From the command line (prints the port):
 * {@code mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.telnoren.stub.ModuleStandIn};
 * in a test: {@code try (ModuleStandIn standIn = ModuleStandIn.start("light")) { ... standIn.port() ... }}.
 */
public class ModuleStandIn implements ISerialDelegate, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ModuleStandIn.class);

    private final Path folder;
    private final Process socat;
    private final InputStream in;
    private final OutputStream out;
    private final MMBParser parser = new MMBParser(this, 300);
    private final Module module;
    private final RemoteDevices devices;
    private final Thread reader;

    private ModuleStandIn(byte[] eui64, List<String> devices) throws IOException {
        folder = Files.createTempDirectory("module-stand-in");
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + folder.resolve("module"),
                "pty,raw,echo=0,link=" + folder.resolve("host")).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        try {
            for (int i = 0; i < 250 && !(Files.exists(folder.resolve("module")) && Files.exists(port())); i++) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!Files.exists(port())) {
            close();
            throw new IOException("socat made no pseudo-terminal pair in " + folder);
        }
        in = new FileInputStream(folder.resolve("module").toFile());
        out = new FileOutputStream(folder.resolve("module").toFile());
        module = new Module(eui64, this::write);
        this.devices = new RemoteDevices(module, devices);
        reader = new Thread(this::read, "module-stand-in");
        reader.setDaemon(true);
        reader.start();
        module.startUp();
    }

    /** Starts a stand-in for a module with a random EUI64. */
    public static ModuleStandIn start() throws IOException {
        return start("");
    }

    /**
     * Starts a stand-in for a module with a random EUI64 and these remote devices, for example
     * "light,thermostat,iaszone".
     */
    public static ModuleStandIn start(String devices) throws IOException {
        byte[] eui64 = new byte[8];
        new Random().nextBytes(eui64);
        return new ModuleStandIn(eui64, devices.isBlank() ? List.of() : List.of(devices.split(",")));
    }

    /** Starts a stand-in for a module with this EUI64 (low byte first, as on the wire). */
    public static ModuleStandIn start(byte[] eui64) throws IOException {
        return new ModuleStandIn(eui64, List.of());
    }

    /** The port the program opens. */
    public Path port() {
        return folder.resolve("host");
    }

    public Module module() {
        return module;
    }

    /** The remote devices on the module's network. */
    public RemoteDevices devices() {
        return devices;
    }

    @Override
    public void receiveMessage(IFrame frame) {
        try {
            module.receive((ARHAFrame) frame);
        } catch (RuntimeException e) {
            LOG.error("Module stand-in failed on {}", frame.getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onParseFailure(byte[] bytes, ParserResult parserResult) {
        LOG.warn("Module stand-in dropped {}: {}", parserResult, SerialUtil.toHexString(bytes));
    }

    private void read() {
        byte[] buffer = new byte[256];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                parser.parse(buffer, n);
            }
        } catch (IOException e) {
            LOG.debug("Module stand-in port closed: {}", e.getMessage());
        }
    }

    private synchronized void write(ARHAFrame frame) {
        LOG.debug("Module sends {}", frame.getClass().getSimpleName());
        try {
            out.write(frame.getBytes());
            out.flush();
        } catch (IOException e) {
            LOG.error("Module stand-in could not send {}", frame.getClass().getSimpleName(), e);
        }
    }

    /** Stops socat, which closes both ends. */
    @Override
    public void close() {
        if (module != null) {
            module.stop();
        }
        socat.destroy();
        try {
            socat.waitFor(2, TimeUnit.SECONDS);
            if (in != null) {
                in.close();
                out.close();
            }
            Files.deleteIfExists(folder.resolve("module"));
            Files.deleteIfExists(port());
            Files.deleteIfExists(folder);
        } catch (IOException e) {
            LOG.warn("Module stand-in left {} behind", folder);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Arguments: {@code --devices light,thermostat,iaszone} chooses the remote devices. Each line
     * on standard input is a one-word command to them (see {@link RemoteDevices#command}).
     */
    public static void main(String[] args) throws Exception {
        String devices = "";
        if (args.length == 2 && args[0].equals("--devices")) {
            devices = args[1];
        } else if (args.length > 0) {
            System.err.println("Usage: ModuleStandIn [--devices light,thermostat,iaszone]");
            return;
        }
        ModuleStandIn standIn = start(devices);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        System.out.println("Module stand-in, EUI64 " + new IEEEAddress(standIn.module.local.eui64) + ", serves the module on:");
        System.out.println(standIn.port());
        for (RemoteDevice d : standIn.devices.devices) {
            System.out.println("Remote device " + d.kind + ", EUI64 " + new IEEEAddress(d.eui64) + ", joins when permit join opens");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println(standIn.devices.command(line.trim()));
            }
        }
        standIn.reader.join();
    }
}
