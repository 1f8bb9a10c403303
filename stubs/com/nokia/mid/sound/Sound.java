/*
 * Stand-in for the phone's sound device behind Nokia's sound API, which no package registry
 * serves. It has only the members that SoundBank calls, keeps what it was told (data, gain, loop
 * count, playing or not) and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    public final byte[] data;
    public final int type;
    public int gain;
    public int loop; // as play was given it: 0 loops for ever, n plays n times
    public boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        this.loop = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
    }
}
