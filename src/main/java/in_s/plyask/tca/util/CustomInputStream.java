/*
 * Fixed-size in-memory byte buffer that one thread fills through write while another drains it
 * through read, using this object's monitor to wait and signal. Buffered bytes always sit at the
 * start of buffer. write waits while the buffer is full, and available() blocks until at least one
 * byte is present.
 */
package in_s.plyask.tca.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class CustomInputStream extends InputStream {

    private final byte[] buffer;
    /**
     * position is both the count of unread bytes and the offset where the next write goes.
     */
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
            // Only the bytes written so far; the rest stays buffered for the next read.
            int count = Math.min(len, position);
            System.arraycopy(buffer, 0, b, off, count);
            System.arraycopy(buffer, count, buffer, 0, position - count);
            position -= count;
            // A writer may be waiting for space.
            notifyAll();
            return count;
        }
    }
    /**
     * Copies b in pieces as space frees up, so a 10-byte write into an empty 4-byte buffer returns
     * only after readers have taken at least 6 bytes.
     */
    public synchronized void write(byte[] b) throws IOException {
        int written = 0;
        while (written < b.length) {
            // Waits outside the buffer's lock until a read makes space.
            while (position == buffer.length) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            synchronized(buffer) {
                int count = Math.min(b.length - written, buffer.length - position);
                System.arraycopy(b, written, buffer, position, count);
                position+=count;
                written+=count;
                notifyAll();
            }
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
