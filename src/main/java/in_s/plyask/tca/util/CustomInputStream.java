package in_s.plyask.tca.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class CustomInputStream extends InputStream {

    private final byte[] buffer;
    private int position;
    private final String mTag = "CustomInputStream";
    private final Semaphore availableSemaphore;
    public CustomInputStream(int size) {
        buffer = new byte[size];
        position = 0;
        availableSemaphore = new Semaphore(1);
    }

    @Override
    public synchronized int available() throws IOException {
        if(position == 0){
            try {
                wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return position;
    }

    @Override
    public synchronized int read() throws IOException {
        return 1;
    }

    @Override
    public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
        synchronized(buffer) {
            System.arraycopy(buffer, 0, b, off, len);
            clearBuffer();
            return len;
        }
    }
    public synchronized void write(byte[] b) throws IOException {
        synchronized(buffer) {
            System.arraycopy(b, 0, buffer, position, b.length);
            position+=b.length;
            notifyAll();
        }
    }
    @Override
    public void close() throws IOException {
        super.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return super.markSupported();
    }
    private void clearBuffer(){
        Arrays.fill(buffer, (byte) 0);
        position = 0 ;
    }
}
