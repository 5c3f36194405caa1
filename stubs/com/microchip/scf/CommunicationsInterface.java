// Stand-in for the Microchip bootloader host program's transport interface, which the host hands
// to its plug-ins and no registry serves: only the methods that the adapter implements.
package com.microchip.scf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationsInterface {

    void setBaudRate(int baudRate);

    int getBaudRate();

    void setParity(boolean parity);

    boolean getParity();

    void setStopBits(int stopBits);

    int getStopBits();

    void setStartBits(int startBits);

    int getStartBits();

    String[] getAttachedDevices() throws IOException;

    boolean connect() throws IOException;

    boolean disconnect() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void setDeviceName(String name);

    String getDeviceName();

    void setTimeOut(int timeOutInMilliseconds);

    boolean isOpen();
}
