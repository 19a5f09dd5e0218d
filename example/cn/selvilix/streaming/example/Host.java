package cn.selvilix.streaming.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.View;

import cn.selvilix.streaming.widget.H264RawView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part under Robolectric, for the example and the tests: the server stand-in from
 * stubs/server, reached through the JVM's HTTP proxy settings; what Robolectric's device lacks
 * (an H.264 decoder, a network type, a surface); and a main looper that runs while the stream
 * plays.
 */
public final class Host {
    /** Each line the server stand-in printed. */
    public static final List<String> SERVER_LINES = new CopyOnWriteArrayList<>();
    public static boolean echoServer;

    private static int sHubPort;

    private Host() {
    }

    /**
     * Starts the server stand-in once for this JVM and points HTTP at it.
     *
     * @return its hub port
     */
    public static synchronized int startServer() throws IOException {
        if (sHubPort != 0) {
            return sHubPort;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/server/CloudServer.java").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Matcher ports = Pattern.compile("CloudServer http=(\\d+) hub=(\\d+)").matcher(String.valueOf(reader.readLine()));
        if (!ports.find()) {
            throw new IOException("server stand-in did not start");
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", ports.group(1));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    SERVER_LINES.add(line);
                    if (echoServer) {
                        System.out.println("[server] " + line);
                    }
                }
            } catch (IOException e) {
                // the server ended
            }
        }, "server-output");
        pump.setDaemon(true);
        pump.start();
        sHubPort = Integer.parseInt(ports.group(2));
        return sHubPort;
    }

    /** Gives the device the H.264 decoder a phone has. */
    public static void giveDecoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }

    /** Connects the device to a network of the given ConnectivityManager type, or none for -1. */
    public static void useNetwork(int type) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Creates the video view's surface, as a phone's window does. */
    public static void giveSurface(Activity activity) {
        H264RawView view = (H264RawView) activity.findViewById(cn.selvilix.streaming.R.id.dianyun_video_view);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper, its clock moving with real time, until done or the timeout. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    public static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The first server line from the index on that contains all the given parts, or null. */
    public static String serverLine(int from, String... parts) {
        for (String line : SERVER_LINES.subList(from, SERVER_LINES.size())) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return line;
            }
        }
        return null;
    }
}
