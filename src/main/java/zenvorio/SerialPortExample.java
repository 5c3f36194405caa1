package zenvorio;

import java.io.InputStream;
import java.io.OutputStream;

import jssc.SerialPort;

// Does the host program's part: lists the attached ports, connects to the device named by args[0],
// writes each further argument and reads as many bytes back.
public class SerialPortExample {

    public static void main(String[] args) throws Exception {
        JSSCSerialPortAdapter adapter = new JSSCSerialPortAdapter();
        adapter.setTimeOut(5000);
        adapter.setDeviceName(args[0]);
        for (String port : adapter.getAttachedDevices()) {
            System.out.println("Attached: " + port);
        }
        adapter.connect();
        // Set only after connect, because setBaudRate on an unopened port throws.
        adapter.setBaudRate(SerialPort.BAUDRATE_115200);
        OutputStream out = adapter.getOutputStream();
        InputStream in = adapter.getInputStream();
        for (int i = 1; i < args.length; i++) {
            byte[] sent = args[i].getBytes("US-ASCII");
            out.write(sent);
            byte[] received = new byte[sent.length];
            // If nothing comes back within the 5000 ms timeout, this throws IOException rather
            // than blocking.
            in.read(received);
            System.out.println("Sent: " + args[i] + ", received: " + new String(received, "US-ASCII"));
        }
        adapter.disconnect();
    }
}
