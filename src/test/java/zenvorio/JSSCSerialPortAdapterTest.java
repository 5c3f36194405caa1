/*
 * Exercises JSSCSerialPortAdapter against an echo device at /dev/ttyUSB9, checking port listing,
 * byte round trips, FINE logging on open, line settings as stty reports them, read timeouts and
 * failure on an unknown name. Each test that connects gets its adapter from enumerated, which
 * lists attached devices before the test calls connect.
 */
package zenvorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortTimeoutException;
import org.junit.Test;

// Runs through the echo device (stubs/echo-device), the adapter used as the host uses it.
public class JSSCSerialPortAdapterTest {

    /**
     * Sets a 2000 ms timeout and the short device name, then calls getAttachedDevices and discards
     * the result, so the listing has run before any connect.
     */
    private JSSCSerialPortAdapter enumerated(String name) throws IOException {
        JSSCSerialPortAdapter adapter = new JSSCSerialPortAdapter();
        adapter.setTimeOut(2000);
        adapter.setDeviceName(name);
        adapter.getAttachedDevices();
        return adapter;
    }

    @Test
    public void listsAttachedPorts() throws IOException {
        assertTrue(Arrays.asList(new JSSCSerialPortAdapter().getAttachedDevices()).contains("/dev/ttyUSB9"));
    }

    @Test
    public void sendsAndReceivesThenDisconnects() throws Exception {
        // publish may run on whichever thread logs while the loop below polls the list, so a
        // concurrent list is used.
        List<LogRecord> events = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(JSSCSerialPortAdapter.class.getName());
        // The logger level must admit FINE for records to reach the handler, which keeps exactly
        // FINE and drops other levels.
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.FINE) {
                    events.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        JSSCSerialPortAdapter adapter = enumerated("ttyUSB9");
        assertTrue(adapter.connect());
        assertTrue(adapter.isOpen());
        // The single-byte write of 0x80 is read back as 128, not -128, because InputStream.read
        // returns 0 to 255.
        adapter.getOutputStream().write(new byte[] {1, 2, (byte) 0xff});
        adapter.getOutputStream().write(0x80);
        // Waits at most 50 × 100 ms = 5 s for the first FINE record; if none arrives,
        // events.get(0) below throws.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The adapter was given "ttyUSB9", yet the log names /dev/ttyUSB9.
        assertTrue(events.get(0).getMessage().contains("Port Name: /dev/ttyUSB9"));
        byte[] received = new byte[3];
        assertEquals(3, adapter.getInputStream().read(received));
        assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, received);
        assertEquals(0x80, adapter.getInputStream().read());
        assertTrue(adapter.disconnect());
        assertFalse(adapter.isOpen());
    }

    @Test
    public void lineSettingsReachTheOpenPort() throws Exception {
        JSSCSerialPortAdapter adapter = enumerated("ttyUSB9");
        adapter.connect();
        adapter.setBaudRate(SerialPort.BAUDRATE_115200);
        adapter.setParity(true);
        adapter.setStopBits(SerialPort.STOPBITS_2);
        // stty is run before disconnect so it reports the settings of the still-open line; the
        // "\\A" delimiter reads all its output as one token.
        Process stty = new ProcessBuilder("stty", "-F", "/dev/ttyUSB9", "-a").start();
        String settings = new Scanner(stty.getInputStream()).useDelimiter("\\A").next();
        adapter.disconnect();
        assertTrue(settings.contains("speed 115200 baud"));
        // Whole-word matching keeps stty's negated forms "-parodd" and "-cstopb" from counting;
        // setParity(true) must show as odd parity and STOPBITS_2 as cstopb.
        assertTrue(Arrays.asList(settings.split("\\s+")).containsAll(Arrays.asList("parodd", "cstopb")));
    }

    @Test
    public void readWithNothingSentTimesOut() throws Exception {
        JSSCSerialPortAdapter adapter = enumerated("ttyUSB9");
        // Lowered from 2000 ms before connect so the read on an idle line fails within about 100
        // ms.
        adapter.setTimeOut(100);
        adapter.connect();
        IOException ex = assertThrows(IOException.class, () -> adapter.getInputStream().read());
        adapter.disconnect();
        assertTrue(ex.getCause() instanceof SerialPortTimeoutException);
    }

    @Test
    public void unknownDeviceLeavesThePortUnopened() throws IOException {
        // A failed connect throws unchecked, then both streams refuse with IOException and
        // setBaudRate throws too.
        JSSCSerialPortAdapter adapter = enumerated("noSuchPort");
        RuntimeException ex = assertThrows(RuntimeException.class, adapter::connect);
        assertEquals("__rawConnect : Port not enumerated", ex.getMessage());
        assertEquals("Device not opened. Please initialize the device.",
                assertThrows(IOException.class, adapter::getInputStream).getMessage());
        assertThrows(IOException.class, adapter::getOutputStream);
        assertThrows(RuntimeException.class, () -> adapter.setBaudRate(SerialPort.BAUDRATE_9600));
        // Connecting, disconnecting and renaming to an unknown port must still fail and leave the
        // adapter closed.
        JSSCSerialPortAdapter reused = enumerated("ttyUSB9");
        reused.connect();
        reused.disconnect();
        reused.setDeviceName("noSuchPort");
        assertThrows(RuntimeException.class, reused::connect);
        assertFalse(reused.isOpen());
    }
}
