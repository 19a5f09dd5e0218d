/*
 * Runs one MediaCodec decoder on its own thread between start and stop. putPacket adds packets
 * from any thread to an unbounded queue. The thread takes one packet at a time and copies it into
 * a free input buffer with its pts. It then passes every ready output buffer to onRender before it
 * looks for the next packet. The decoder is created, configured and released on that thread alone.
 */
package cn.selvilix.streaming.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Surface;

import cn.selvilix.streaming.data.AVPacket;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the packets given to putPacket on a thread of its own, with a MediaCodec decoder for
 * mimeType() configured by createMediaFormat() on the surface given to start.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public abstract class MediaCodecThread implements Runnable {
    private static final String TAG = MediaCodecThread.class.getSimpleName();
    /**
     * This 10 ms timeout is used both when waiting for a packet and when waiting for a free input
     * buffer.
     */
    private static final long TIMEOUT_US = 10000;

    private BlockingQueue<AVPacket> mPackets = new LinkedBlockingQueue<AVPacket>();
    private Thread mThread;
    private volatile boolean mRunning;
    private Surface mSurface;

    protected abstract String mimeType();

    protected abstract MediaFormat createMediaFormat();

    /**
     * Called with each decoded buffer.
     *
     * @return true when the subclass has used the buffer itself, false to render it on the surface
     */
    protected abstract boolean onRender(MediaCodec.BufferInfo bufferInfo, ByteBuffer readByteBuffer);

    public void start(Surface surface) {
        mSurface = surface;
        // Set before the thread starts, so the loop sees true on its first check.
        mRunning = true;
        mThread = new Thread(this, getClass().getSimpleName());
        mThread.start();
    }

    /**
     * Ends the thread, which releases the decoder, and drops the packets not yet decoded.
     */
    public void stop() {
        mRunning = false;
        if (mThread != null) {
            // The interrupt ends a blocked poll at once. join then waits until the finally block
            // has stopped and released the codec.
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        // The queue is cleared after the join, so no packet queued before stop is left over for
        // the next start.
        mPackets.clear();
    }

    public void putPacket(AVPacket packet) {
        mPackets.offer(packet);
    }

    @Override
    public void run() {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(mimeType());
            codec.configure(createMediaFormat(), mSurface, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            AVPacket packet = null;
            while (mRunning) {
                // A packet that found no free input buffer is kept and tried again on the next
                // pass, so packets are neither dropped nor reordered.
                if (packet == null) {
                    packet = mPackets.poll(TIMEOUT_US, TimeUnit.MICROSECONDS);
                }
                if (packet != null) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = inputBuffer(codec, index);
                        input.clear();
                        input.put(packet.data, 0, packet.size);
                        codec.queueInputBuffer(index, 0, packet.size, packet.pts, 0);
                        packet = null;
                    }
                }
                int index;
                // A timeout of 0 drains without blocking. Negative results other than try-again,
                // such as format or buffer changes, are skipped.
                while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (index >= 0) {
                        boolean used = onRender(info, outputBuffer(codec, index));
                        // The buffer is rendered to the surface only when the subclass did not use
                        // it.
                        codec.releaseOutputBuffer(index, !used);
                    }
                }
            }
        } catch (InterruptedException e) {
            // stop() ends the wait for a packet.
        } catch (Exception e) {
            Log.e(TAG, mimeType() + " decoder failed", e);
        } finally {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    // never started
                }
                codec.release();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static ByteBuffer inputBuffer(MediaCodec codec, int index) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getInputBuffer(index) : codec.getInputBuffers()[index];
    }

    @SuppressWarnings("deprecation")
    private static ByteBuffer outputBuffer(MediaCodec codec, int index) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getOutputBuffer(index) : codec.getOutputBuffers()[index];
    }
}
