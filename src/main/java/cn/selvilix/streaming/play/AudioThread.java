/*
 * Feeds AAC packets through the base class's decoder thread, using a format built from a fixed
 * rate, channel count and codec-specific data. Each decoded PCM buffer is written to an
 * AudioTrack, which is created when the first buffer arrives. Nothing is drawn to a surface.
 */
package cn.selvilix.streaming.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.nio.ByteBuffer;

/**
 * Decodes the AAC audio packets (44.1 kHz stereo) and plays them through an AudioTrack.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class AudioThread extends MediaCodecThread {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 2;
    /**
     * AudioSpecificConfig of AAC LC, 44.1 kHz, two channels.
     */
    private static final byte[] CSD = { 0x12, 0x10 };

    private AudioTrack mAudioTrack;

    public void start() {
        // Audio needs no surface, so the decoder is configured with null.
        start(null);
    }

    @Override
    public void stop() {
        // The base stop joins the decoder thread first, so onRender cannot use the track while it
        // is being released.
        super.stop();
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    @Override
    protected String mimeType() {
        return MIME_TYPE;
    }

    @Override
    protected MediaFormat createMediaFormat() {
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(CSD));
        return mediaFormat;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean onRender(MediaCodec.BufferInfo bufferInfo, ByteBuffer readByteBuffer) {
        if (mAudioTrack == null) {
            // The track is created lazily on the decoder thread, in streaming mode, with the
            // platform's minimum buffer for 16-bit stereo at 44.1 kHz.
            int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
        byte[] pcm = new byte[bufferInfo.size];
        readByteBuffer.position(bufferInfo.offset);
        readByteBuffer.get(pcm);
        mAudioTrack.write(pcm, 0, pcm.length);
        // Returning true keeps the base class from rendering this buffer, so it is released
        // without being rendered.
        return true;
    }
}
