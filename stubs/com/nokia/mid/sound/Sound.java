// Stand-in for Nokia's com.nokia.mid.sound.Sound, which no registry serves. It keeps the sound
// data and its playing state; no audio is output.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        if (data == null) {
            throw new IllegalStateException();
        }
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        data = null;
    }
}
