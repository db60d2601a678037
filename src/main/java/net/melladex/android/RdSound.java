/*
 * Lets the phone hear a remote device's sound and manages which devices are being heard. toggle
 * and offAll change the wanted set under the object's lock, then hand the engine's subscribe and
 * unsubscribe calls to one worker thread. The engine then calls back: soundFormat builds a Player
 * for the stream, sound feeds it encoded frames, and soundEnd tears it down. Each Player moves
 * frames from a bounded queue through its own thread into a MediaCodec decoder and on into an
 * AudioTrack. Every change to the wanted set goes through changed(), which posts the UI callback
 * and refreshes or cancels the ongoing notification.
 */
package net.melladex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;
import net.melladex.mobile.RdSoundListener;

import org.json.JSONObject;

/**
 * Plays a remote device's sound on this phone.
 *
 * Frames arrive AAC-encoded and decode into one AudioTrack per device,
 * in MODE_STREAM. There is no clock correction: when too much decoded audio
 * is waiting in the track, new frames are dropped instead of played late.
 */
final class RdSound implements RdSoundListener {

    private static final String TAG = "MELLADEX";

    static final String ACTION_OFF = "net.melladex.android.RD_SOUND_OFF";

    private static final String CHANNEL = "rdsound";
    private static final int NOTE_ID = 23864;

    // Audio buffered in a track before playback starts.
    private static final int START_MS = 70;
    // A track with more than this waiting drops new frames rather than
    // sound in the past.
    private static final int MAX_MS = 300;
    // Encoded frames held for the decoder; when full, the oldest is dropped.
    private static final int QUEUE = 64;

    /**
     * Single shared instance; the constructor is private, so all callers and the engine listener
     * share this one set of maps.
     */
    static final RdSound it = new RdSound();

    /**
     * Device id to display name for every device the user asked to hear, in insertion order so the
     * notification lists them in the order they were turned on.
     */
    private final Map<String, String> wanted = new LinkedHashMap<>();
    /**
     * Live decoders keyed by device id; an entry exists only after a format has arrived for a
     * wanted device.
     */
    private final Map<String, Player> players = new LinkedHashMap<>();
    /**
     * One worker thread, so engine subscribe and unsubscribe calls run in the order the user made
     * them.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Runnable changed;
    private Context app;
    private boolean attached;

    private RdSound() {
    }

    synchronized void onChange(Runnable cb) {
        changed = cb;
    }

    synchronized boolean on(String id) {
        return wanted.containsKey(id);
    }

    /** Start or stop hearing a device. */
    void toggle(Context ctx, String id, String name, Consumer<String> fail) {
        Engine e = EngineService.engine();
        if (e == null) {
            return;
        }
        final boolean enable;
        // The decision and the map update happen under one lock, so two quick taps alternate on
        // and off instead of both reading the same state.
        synchronized (this) {
            app = ctx.getApplicationContext();
            // Registers this object with the engine only on the first toggle; later toggles reuse
            // that registration.
            if (!attached) {
                e.rdSoundListen(this);
                attached = true;
            }
            enable = !wanted.containsKey(id);
            if (enable) {
                wanted.put(id, name != null ? name : id);
            } else {
                wanted.remove(id);
            }
        }
        // The UI and notification update at once, before the engine call finishes; a failed
        // subscribe undoes this below.
        changed();
        work.execute(() -> {
            if (!enable) {
                e.rdSoundOff(id);
                stopPlayer(id);
                return;
            }
            try {
                e.rdSoundOn(id, 128L);
                Log.i(TAG, "ui| rd sound on " + id);
            } catch (Exception x) {
                Log.i(TAG, "ui| rd sound on " + id + ": " + x);
                // Rolls back the optimistic add so the UI no longer shows the device as on; fail
                // is called on the worker thread with the exception's message.
                synchronized (this) {
                    wanted.remove(id);
                }
                changed();
                fail.accept(x.getMessage());
            }
        });
    }

    /** Stop hearing every device. */
    void offAll() {
        Engine e = EngineService.engine();
        String[] ids;
        synchronized (this) {
            // Ids are copied and the map cleared under the lock, so the worker loops over a fixed
            // snapshot.
            ids = wanted.keySet().toArray(new String[0]);
            wanted.clear();
        }
        changed();
        work.execute(() -> {
            for (String id : ids) {
                // The engine is read once before the snapshot; if it is null, local players are
                // still stopped.
                if (e != null) {
                    e.rdSoundOff(id);
                }
                stopPlayer(id);
            }
        });
    }

    @Override
    public void soundFormat(String id, String json) {
        synchronized (this) {
            if (!wanted.containsKey(id)) {
                return; // arrived after the subscription was dropped
            }
        }
        // Any earlier player for this id is closed first, so at most one decoder and one track
        // exist per device.
        stopPlayer(id); // a new format is a new stream
        try {
            var f = new JSONObject(json);
            // The JSON must carry rate, ch and a Base64 asc field; a missing field or a Player
            // that fails to build is only logged, and later frames are ignored because no player
            // is stored.
            var p = new Player(id, f.getInt("rate"), f.getInt("ch"),
                    Base64.decode(f.getString("asc"), Base64.DEFAULT));
            synchronized (this) {
                players.put(id, p);
            }
            Log.i(TAG, "ui| rd sound " + id + " " + json);
        } catch (Exception x) {
            Log.w(TAG, "ui| rd sound format " + id + ": " + x);
        }
    }

    @Override
    public void sound(String id, long seq, byte[] aac) {
        Player p;
        synchronized (this) {
            p = players.get(id);
        }
        if (p != null) { // no player until the format has arrived
            p.offer(seq, aac);
        }
    }

    @Override
    public void soundEnd(String id, String why, String err) {
        Log.i(TAG, "ui| rd sound ended " + id + " why=" + why + " err=" + err);
        synchronized (this) {
            // The device is forgotten even if the user did not turn it off, so the UI shows it as
            // off afterwards.
            wanted.remove(id);
        }
        stopPlayer(id);
        changed();
    }

    private void stopPlayer(String id) {
        Player p;
        synchronized (this) {
            // Removing under the lock and closing outside it keeps the slow close (thread join,
            // codec release) from blocking other callers.
            p = players.remove(id);
        }
        if (p != null) {
            p.close();
        }
    }

    private void changed() {
        Runnable cb;
        Context ctx;
        String names;
        // The fields are copied under the lock, and the UI post and notification work run without
        // it.
        synchronized (this) {
            cb = changed;
            ctx = app;
            // Names are joined with " · ", e.g. "Desk · Phone"; with nothing wanted the string is
            // empty and note() cancels the notification.
            names = String.join(" · ", wanted.values());
        }
        if (cb != null) {
            ui.post(cb);
        }
        if (ctx != null) {
            note(ctx, names);
        }
    }

    // Ongoing notification naming the devices being heard, with a stop
    // action; cancelled when none are left.
    private static void note(Context ctx, String names) {
        var nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        if (names.isEmpty()) {
            nm.cancel(NOTE_ID);
            return;
        }
        // Creating the channel runs on every update; the notification API allows creating an
        // existing channel again.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, Mobile.text("phone.channel.rd_sound"),
                NotificationManager.IMPORTANCE_LOW));
        // The stop action sends ACTION_OFF to EngineService; FLAG_UPDATE_CURRENT makes repeated
        // updates reuse one PendingIntent.
        var off = PendingIntent.getService(ctx, 0,
                new Intent(ctx, EngineService.class).setAction(ACTION_OFF),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(NOTE_ID, new Notification.Builder(ctx, CHANNEL)
                .setContentTitle(Ui.text("phone.rd.sound_note"))
                .setContentText(names)
                .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                .setOngoing(true)
                .setContentIntent(Ui.openApp(ctx))
                .addAction(new Notification.Action.Builder(null, Ui.text("phone.rd.sound_stop"), off).build())
                .build());
    }

    /** One decoder + track per heard device. */
    private static final class Player {
        private final String id;
        private final MediaCodec codec;
        private final AudioTrack track;
        private final ArrayBlockingQueue<byte[]> q = new ArrayBlockingQueue<>(QUEUE);
        private final int rate;
        /**
         * With 16-bit samples: mono gives 2 bytes, stereo 4.
         */
        private final int frame; // bytes per frame — channels × 2
        private final Thread thread;
        private volatile boolean done;
        private long written; // frames handed to the track (64-bit — the head wraps at 2^32)
        private boolean playing;
        /**
         * Zero means no frame seen yet, so the first frame never counts as a gap.
         */
        private long lastSeq;
        /**
         * lost counts sequence gaps seen on arrival; dropped counts decoded buffers skipped
         * because the track was too far behind.
         */
        private int lost, dropped;

        Player(String id, int rate, int ch, byte[] asc) throws Exception {
            this.id = id;
            this.rate = rate;
            frame = ch * 2;
            var f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch);
            // csd-0 carries the AudioSpecificConfig the decoder needs before
            // the first frame.
            f.setByteBuffer("csd-0", ByteBuffer.wrap(asc));
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            // A format the decoder or the track refuses releases the decoder made for it.
            try {
                codec.configure(f, null, null, 0);
                codec.start();
                var mask = ch == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                int min = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
                // Track buffer of about 400ms.
                int buf = frame * rate * (START_MS + 330) / 1000;
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(rate)
                                .setChannelMask(mask)
                                .build())
                        .setBufferSizeInBytes(Math.max(min, buf))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Let the track start once START_MS of audio is in.
                    track.setStartThresholdInFrames(Math.max(1, rate * START_MS / 1000));
                }
            } catch (Exception e) {
                // Release and rethrow so the caller sees the failure and no decoder is left
                // running; the thread starts only after both parts exist.
                codec.release();
                throw e;
            }
            thread = new Thread(this::drain, "rd-sound");
            thread.start();
        }

        void offer(long seq, byte[] aac) {
            // Counts skipped sequence numbers, e.g. lastSeq 5 then seq 9 adds 3; a seq that goes
            // back adds nothing because of the max with 0.
            if (lastSeq != 0 && seq != lastSeq + 1) {
                lost += (int) Math.max(0, seq - lastSeq - 1);
            }
            lastSeq = seq;
            // Keeps the newest audio: when 64 frames are waiting, the oldest is removed to make
            // room.
            if (!q.offer(aac)) { // full: drop the oldest frame
                q.poll();
                q.offer(aac);
            }
        }

        private void drain() {
            var info = new MediaCodec.BufferInfo();
            try {
                while (!done) {
                    // The 50 ms timeout lets the loop recheck done even when no frames come in.
                    byte[] aac = q.poll(50, TimeUnit.MILLISECONDS);
                    if (aac != null) {
                        int i = codec.dequeueInputBuffer(20_000);
                        // If no input buffer frees up within 20 ms, this frame is discarded.
                        if (i >= 0) {
                            var in = codec.getInputBuffer(i);
                            in.clear();
                            in.put(aac);
                            codec.queueInputBuffer(i, 0, aac.length, 0, 0);
                        }
                    }
                    // Output is read with a zero timeout until none is ready, so decoded audio
                    // never waits for the next input frame.
                    for (;;) {
                        int i = codec.dequeueOutputBuffer(info, 0);
                        if (i < 0) {
                            break; // INFO_TRY_AGAIN_LATER, or a format change
                        }
                        var out = codec.getOutputBuffer(i);
                        if (out != null && info.size > 0) {
                            write(out, info);
                        }
                        codec.releaseOutputBuffer(i, false);
                    }
                }
            } catch (InterruptedException ex) {
                // close() asked us to stop
            } catch (Exception ex) {
                Log.w(TAG, "ui| rd sound " + id + ": " + ex);
            }
        }

        private void write(ByteBuffer pcm, MediaCodec.BufferInfo info) {
            // The head position is a 32-bit count; masking reads it as unsigned so written − head
            // stays right past 2^31 frames.
            long head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
            long waiting = written - head;
            // The drop rule applies only once playback has started and the head has moved; at
            // 48000 Hz the limit is 14400 frames (300 ms).
            if (playing && track.getPlaybackHeadPosition() != 0
                    && waiting > rate * (long) MAX_MS / 1000) {
                dropped++; // too much already waiting: drop this frame
                return;
            }
            pcm.position(info.offset);
            pcm.limit(info.offset + info.size);
            // A non-blocking write may take fewer bytes than offered; only the bytes taken are
            // counted in written.
            int n = track.write(pcm, info.size, AudioTrack.WRITE_NON_BLOCKING);
            if (n > 0) {
                written += n / frame;
            }
            // Starts playback explicitly once 70 ms of frames are written; on versions below S
            // this is the only start threshold.
            if (!playing && written >= rate * (long) START_MS / 1000) {
                track.play();
                playing = true;
            }
        }

        void close() {
            // Setting done and interrupting wakes the drain thread out of its queue poll; the join
            // waits up to 500 ms before the codec is released.
            done = true;
            thread.interrupt();
            try {
                thread.join(500);
            } catch (InterruptedException x) {
                // Restores the caller's interrupt flag rather than swallowing it.
                Thread.currentThread().interrupt();
            }
            Log.i(TAG, "ui| rd sound " + id + " closed — written=" + written + " lost=" + lost
                    + " dropped=" + dropped);
            try {
                codec.stop();
            } catch (Exception ex) {
            }
            codec.release();
            try {
                track.stop();
            } catch (Exception ex) {
            }
            track.release();
        }
    }
}
