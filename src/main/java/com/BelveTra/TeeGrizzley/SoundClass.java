/*
 * Loads three game sound samples into a SoundPool on a background thread and plays them by the
 * fixed keys sound_hit, sound_lose and sound_end. The constructor returns at once, and soundPool,
 * soundsMap and loaded are filled in later by the loader thread. That is why these fields are
 * volatile and why playSound checks both loaded and the map entry before playing.
 */
package com.BelveTra.TeeGrizzley;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;

class SoundClass {

    private volatile SoundPool soundPool;
    private volatile HashMap<Integer, Integer> soundsMap;
    private volatile boolean loaded = false;

    // ALOT OF THIS CODE GETS THE SOUNDS READY FOR USE
    public int sound_hit = 1;
    public int sound_lose = 2;
    public int sound_end = 3;

    @SuppressWarnings("deprecation")
    @SuppressLint({"UseSparseArrays", "NewApi"})
    @TargetApi(21)
    SoundClass(final Context myContext) {

        Thread t = new Thread(new Runnable() {
            public void run() {

                // API 21 and later use SoundPool.Builder with game audio attributes; older
                // versions use the legacy constructor on the music stream, both with up to 10
                // streams.
                if (Build.VERSION.SDK_INT >= 21) {
                    SoundPool.Builder sp21 = new SoundPool.Builder();
                    sp21.setMaxStreams(10);
                    AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                    sp21.setAudioAttributes(audioAttributes.build());
                    soundPool = sp21.build();
                } else {
                    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
                }

                // SET COMPLETION LISTENER
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // The first finished sample sets this, whatever its status, so the other
                        // samples may still be loading when playSound runs.
                        loaded = true;
                    }
                });

                // LOAD SOUNDS
                soundsMap = new HashMap<>();
                // Maps each public key to the sample id the pool returns, which playSound passes
                // to play.
                soundsMap.put(sound_hit, soundPool.load(myContext, R.raw.hit, 1));
                soundsMap.put(sound_lose, soundPool.load(myContext, R.raw.lose, 1));
                soundsMap.put(sound_end, soundPool.load(myContext, R.raw.endgame, 1));


            }
        });
        t.start();

    }

    void playSound(Context context, int sound) {

        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Plays at the music stream's current share of its maximum: 6 of 15 gives 0.4 on both
        // channels.
        float volume = streamVolumeCurrent / streamVolumeMax;

        float fSpeed = 1.0f;

        // A sample whose id the loader thread has not stored yet is skipped.
        Integer soundId = loaded ? soundsMap.get(sound) : null;
        // Plays at priority 1, with no loop and at normal rate.
        if (soundId != null) soundPool.play(soundId, volume, volume, 1, 0, fSpeed);

    }

}
