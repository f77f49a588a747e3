// Stand-in for the com.felhr.usbserial library (UsbSerial), which the registry does not serve: a raw
// serial port over the bulk IN/OUT endpoints of a USB device connection, read through UsbRequest and
// written with bulkTransfer. No line settings (baud rate etc.) are sent to the chip.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class UsbSerialDevice {

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final UsbRequest request = new UsbRequest();
    private final ByteBuffer buffer;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface,
                            UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
        buffer.flip();
    }

    /**
     * The first interface with a bulk IN and a bulk OUT endpoint; null when the device has none.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // The library picks a chip driver (FTDI, CP210x, CDC and others) from the vendor and
        // product ids and gives null for an unsupported device. This stub takes any device that
        // has a bulk IN/OUT pair.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, usbInterface, in, out);
            }
        }
        return null;
    }

    public boolean open() {
        return connection.claimInterface(usbInterface, true) && request.initialize(connection, inEndpoint);
    }

    /**
     * Each read takes what is left of the last packet, or waits for the next one; -1 once the port
     * is closed.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read(byte[] b, int off, int len) {
                synchronized (buffer) {
                    if (!buffer.hasRemaining()) {
                        buffer.clear();
                        if (!request.queue(buffer) || connection.requestWait() != request) return -1;
                        buffer.flip();
                    }
                    int n = Math.min(len, buffer.remaining());
                    buffer.get(b, off, n);
                    return n;
                }
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (connection.bulkTransfer(outEndpoint, b, off, len, 0) < 0) {
                    throw new IOException("bulk transfer failed");
                }
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }
        };
    }

    public void close() {
        connection.releaseInterface(usbInterface);
        connection.close();
        request.close();
    }
}
