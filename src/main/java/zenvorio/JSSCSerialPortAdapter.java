/*
 * Adapts a jssc serial port to the CommunicationsInterface so callers can exchange bytes over a
 * UART through plain Java streams. The caller sets a device name, calls getAttachedDevices to fill
 * the shared port list, then calls connect, which picks a matching port, opens it, applies the
 * stored line settings and creates the stream wrappers. The baud, parity, stop and data settings
 * live in fields, and each setter pushes all of them to the open port through setParams. Reads and
 * writes go straight to the port, so a read can throw on timeout.
 */
package zenvorio;

import com.microchip.scf.CommunicationsInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class JSSCSerialPortAdapter implements CommunicationsInterface {

    InputStream uartInputStream;
    OutputStream uartOutputStream;
    int toolIndex = -1;
    String deviceName;
    /**
     * Stays null until connect finds a port name containing deviceName.
     */
    SerialPort serialDevice= null;
    public int baudRate    = SerialPort.BAUDRATE_57600;
    public int dataBits    = SerialPort.DATABITS_8;
    public int stopBits    = SerialPort.STOPBITS_1;
    public boolean parity   = false;
    boolean isDeviceConnected = false;
    /**
     * Passed to every jssc read as its timeout in milliseconds.
     */
    int timeoutMS;
    /**
     * Static, so every adapter instance shares the list from the most recent getAttachedDevices
     * call, and connect needs that call to have run first.
     */
    protected static String[] portNames= null;
    private static final Logger LOGGER =
            Logger.getLogger(JSSCSerialPortAdapter.class.getName());

    // Picks the last enumerated port whose name contains the device name
    private void pickSerialDevice() {
        // Reset first so a stale port from an earlier connect is not kept when nothing matches
        // now.
        serialDevice = null;
        for (String name : portNames) {
            if (name.contains(deviceName)) {
                serialDevice = new SerialPort(name);            
            }
        }
    }
    /**
     * Only logs port events at FINE level. Incoming data is not consumed here; bytes are read on
     * demand by UARTInputStream.
     */
    private class SerialPortReader implements SerialPortEventListener {

        @Override
        public void serialEvent(SerialPortEvent event) {
            String s = String.format("Event Type: %s.Event Value: %s.Port Name: %s", event.getEventType(), event.getEventValue(), event.getPortName());
            LOGGER.log(Level.FINE, s, event);
        }
    }

    /**
     * Reapplies all four line settings at once, so any single setter leaves the others unchanged.
     * Before connect the port is null, which makes every setter throw RuntimeException. The stored
     * values still take effect later, because connect calls this again after opening.
     */
    public synchronized void setParams() {

        try {
            if (serialDevice == null) {
                LOGGER.log(Level.SEVERE, "__rawConnect : Port not enumerated");
                throw new RuntimeException("__rawConnect : Port not enumerated");
            }


            serialDevice.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            // A true parity flag selects odd parity, and false selects none. Even parity cannot be
            // chosen here.
            if (parity) {
                serialDevice.setParams(baudRate, dataBits, stopBits,
                        SerialPort.PARITY_ODD);
            } else {
                serialDevice.setParams(baudRate, dataBits, stopBits,
                        SerialPort.PARITY_NONE);
            }
        } catch (SerialPortException ex) {
            LOGGER.log(Level.SEVERE, "__rawConnect : Port not enumerated"+
                    ex.toString(),
                    ex);
            // A jssc failure surfaces as an unchecked RuntimeException, not IOException, so
            // callers of the setters do not have to declare it.
            throw new RuntimeException("__rawConnect : Port not enumerated");
        }

    }
    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setParams();
    }

    @Override
    public int getBaudRate() {
        return baudRate;
    }

    @Override
    public void setParity(boolean parity) {
        this.parity = parity;
        setParams();
    }

    @Override
    public boolean getParity() {
        return parity;
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setParams();
    }

    @Override
    public int getStopBits() {
        return this.stopBits;
    }

    @Override
    public void setStartBits(int startBits) {
        // The start-bits accessor pair reads and writes the dataBits field.
        this.dataBits = startBits;
        setParams();
    }

    @Override
    public int getStartBits() {
        return this.dataBits;
    }

    @Override
    public String[] getAttachedDevices() throws IOException {
        portNames = SerialPortList.getPortNames();
        return portNames;
    }

    @Override
    public boolean connect() throws IOException {
        try {

            pickSerialDevice();
            // No matching name raises RuntimeException, while jssc errors below become
            // IOException. Callers can therefore tell a missing port from a port failure.
            if (serialDevice == null) {
                LOGGER.log(Level.SEVERE, "__rawConnect : Port not enumerated");
                throw new RuntimeException("__rawConnect : Port not enumerated");
            } 

            // If openPort returns false, the code skips all setup and reports false without
            // creating streams.
            boolean success = serialDevice.openPort();

            if (success) {
                // Settings are applied only after the port is open, because setParams needs a live
                // port.
                setParams();
                serialDevice.addEventListener(new SerialPortReader());
                // Clears both the receive and transmit buffers, so bytes left over from before the
                // open are not delivered as new data.
                serialDevice.purgePort(SerialPort.PURGE_RXCLEAR |
                        SerialPort.PURGE_TXCLEAR);
                isDeviceConnected = true;
                // The streams are created only on a successful connect, so getInputStream and
                // getOutputStream throw until then.
                uartInputStream = new UARTInputStream();
                uartOutputStream = new UARTOutputStream();
                return true;
            }
            isDeviceConnected = false;
            return false;

        } catch (SerialPortException ex) {
            LOGGER.log(Level.SEVERE, "Failed to Connect via JSSC"+
                    ex.toString(),
                    ex);
            throw new IOException(ex);
        }
    }

    @Override
    public boolean disconnect() throws IOException {
        // Both stream close methods do nothing, so this only affects the port. The stream objects
        // stay assigned after disconnect.
        uartInputStream.close();
        uartOutputStream.close();
        if (serialDevice != null) {

            try {

                serialDevice.removeEventListener();
                boolean success = serialDevice.closePort();
                if (success) {
                    this.isDeviceConnected = false;
                    return true;
                }
                // If closePort returns false, the port still counts as open, so isOpen keeps
                // reporting true.
                this.isDeviceConnected = true;
                return false;
            } catch (SerialPortException ex) {
                LOGGER.log(Level.SEVERE,
                        "Failed to Disconnect via JSSC"+
                        ex.toString(),
                        ex);
                throw new IOException(ex);
            }
        }
        // With no port ever picked, disconnect reports false.
        return false;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (uartInputStream != null) {
            return uartInputStream;
        } else {
            LOGGER.log(Level.SEVERE,
                    "Device not opened. Please initialize the device.");
            throw new IOException("Device not opened. Please initialize the device.");
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (uartOutputStream != null) {
            return uartOutputStream;
        } else {
            LOGGER.log(Level.SEVERE,
                    "Device not opened. Please initialize the device.");
            throw new IOException("Device not opened. Please initialize the device.");
        }
    }

    @Override
    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    @Override
    public String getDeviceName() {
        return this.deviceName;
    }

    @Override
    public void setTimeOut(int timeOutInMilliseconds) {
        this.timeoutMS = timeOutInMilliseconds;
    }

    @Override
    public boolean isOpen() {
        return this.isDeviceConnected;
    }

    private class UARTInputStream extends InputStream {

        @Override
        public int read() throws IOException {

            byte[] dataReceived;
            try {
                // Blocks until one byte arrives or timeoutMS passes. A timeout is rethrown as
                // IOException rather than returning -1, so this stream never signals end of
                // stream.
                dataReceived = serialDevice.readBytes(1, timeoutMS);
                // Masking turns the signed byte into the 0..255 range InputStream requires. For
                // example, byte -1 (0xFF) returns 255.
                return (dataReceived[0]&0x00ff);
            } catch (SerialPortException | SerialPortTimeoutException ex) {
                LOGGER.log(Level.SEVERE,
                        "Serial Port Exception on InputStream Read"+
                        ex.toString(),
                        ex);
                throw new IOException(ex);
            }

        }

        @Override
        public int read(byte b[]) throws IOException {
            byte[] dataReceived;
            try {
                // Requests exactly b.length bytes, so the call either fills the whole array or
                // throws on timeout. The return value therefore equals b.length.
                dataReceived = serialDevice.readBytes(b.length, timeoutMS);
                System.arraycopy(dataReceived, 0, b, 0, dataReceived.length);
            } catch (SerialPortException | SerialPortTimeoutException ex) {
                LOGGER.log(Level.SEVERE,
                        "Serial Port Exception on InputStream Read"+
                        ex.toString(),
                        ex);
                throw new IOException(ex);
            }

            return dataReceived.length;
        }

        @Override
        public void close() throws IOException {
        }
    }

    private class UARTOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            try {
                // The int is narrowed to its low eight bits, so 0x1FF is written as 0xFF.
                boolean success = serialDevice.writeByte((byte) b);
                // jssc reports some write failures as false rather than an exception, so both
                // paths end in IOException.
                if (!success) {
                    LOGGER.log(Level.SEVERE, "Write Failed");
                    throw new IOException("Write Failed");
                }
            } catch (SerialPortException ex) {
                LOGGER.log(Level.SEVERE, "Write Failed. SerialPortException occured.",
                        ex);
                throw new IOException("Write Failed. SerialPortException occured.",
                        ex);
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            try {
                // Writes the whole array in one call. There is no offset or length variant here,
                // so OutputStream's default write(byte[], int, int) falls back to the single-byte
                // write above.
                boolean success = serialDevice.writeBytes(b);
                if (!success) {
                    LOGGER.log(Level.SEVERE, "Write Failed");
                    throw new IOException("Write Failed");
                }
            } catch (SerialPortException ex) {
                LOGGER.log(Level.SEVERE, "Write Failed. SerialPortException occured.",
                        ex);
                throw new IOException("Write Failed. SerialPortException occured.",
                        ex);
            }
        }

        @Override
        public void close() throws IOException {
        }
    }
}
