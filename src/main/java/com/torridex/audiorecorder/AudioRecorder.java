/*
 * Captures microphone PCM on a background thread, encodes it with the native LAME wrapper and
 * writes the result to a file, while reporting progress to an optional Handler and an optional
 * Messenger. The control methods and the worker thread share only the volatile state field:
 * startRecording opens a device and sets 2, pauseRecording and resumeRecording switch between 2
 * and 3, and waitForStop sets 4 and blocks on lock until the worker sets 1. Every 150 ms at most,
 * listeners get the elapsed whole seconds, and a Messenger also gets a spectrum byte array.
 * release waits for the worker before freeing the device.
 */
package com.torridex.audiorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.torridex.audiorecorder.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {

    /**
     * sampleRate, audioFormat and channelConfig hold the configuration the device was actually
     * opened with, which can differ from the rate the caller asked for.
     */
    private int sampleRate;
    private int audioFormat;
    private int channelConfig;
    /**
     * The minimum size reported by getMinBufferSize for the chosen configuration; the worker also
     * uses it as the number of shorts per read.
     */
    private int bufferSize;
    private int volume;
    private int bitRate;
    /**
     * Makes the check-then-set steps of pause, resume, the stop request and worker exit atomic,
     * and is the monitor that waitForStop waits on.
     */
    private Object lock = new Object();
    private String filePath = null;
    /**
     * Volatile because the worker reads it without the lock: 0 before a device is opened or after
     * release, 1 opened and idle, 2 recording, 3 paused, 4 stop requested.
     */
    private volatile int state = 0;
    private volatile long startTime = 0L;
    /**
     * Sums only the time of passes spent capturing, so after a pause it is less than the current
     * time minus startTime.
     */
    private volatile long elapsedTime = 0L;
    /**
     * Kept so attachMessenger can replay the last spectrum while paused; the worker clears it when
     * it ends.
     */
    private volatile byte[] lastWaveform = null;
    private AudioRecord audioRecord = null;
    private volatile Handler handler = null;
    final static private int UPDATE_INTERVAL_MS = 150;
    private volatile Messenger messenger = null;
    /**
     * Starting at 0 makes the first pass of a recording always send an update.
     */
    private volatile long lastUpdateTime = 0L;

    static {
        // The native library must be loaded before any SimpleLame call; if it is missing, class
        // initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("mp3lame");
    }

    /**
     * Tries each rate, then 16-bit before 8-bit, then mono before stereo, and keeps the first
     * combination that initialises; e.g. if the requested rate fails in all four combinations,
     * 22050 16-bit mono is tried next. Any previous device is released first. On failure
     * audioRecord is null and state is left unchanged.
     */
    private boolean initAudioRecord(int sampleRate){
        if (audioRecord != null)
            audioRecord.release();
        audioRecord = null;

        int[] sampleRates = {sampleRate, 22050, 44100, 11025, 16000, 8000, 32000};
        for (int i = 0; i < sampleRates.length; i++){
            int audioRecordSampleRate = sampleRates[i];
            int[] audioRecordFormats = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};

            for(int j = 0; j < audioRecordFormats.length; j++){
                int audioRecordFormat = audioRecordFormats[j];
                int[] audioRecordChannels = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

                for (int k = 0; k < audioRecordChannels.length; k++){
                    int audioRecordChannel = audioRecordChannels[k];
                    try{
                        int buffer = AudioRecord.getMinBufferSize(audioRecordSampleRate, audioRecordChannel, audioRecordFormat);
                        // A non-positive size means this combination is unsupported, so it is
                        // skipped without building a device.
                        if (buffer > 0){
                            bufferSize = buffer;

                            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioRecordSampleRate, audioRecordChannel, audioRecordFormat, buffer);
                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
                                this.sampleRate = audioRecordSampleRate;
                                audioFormat = audioRecordFormat;
                                channelConfig = audioRecordChannel;
                                state = 1;
                                return true;
                            }

                            // A device that was constructed but did not initialise still holds
                            // native resources, so it is released before the next combination is
                            // tried.
                            audioRecord.release();
                            audioRecord = null;
                        }
                    } catch (Exception e){
                    }
                }
            }
        }

        return false;
    }

    private void sendToHandler(int what){
        // The volatile field is copied once, so a concurrent setHandler(null) between the check
        // and the send cannot cause a null dereference.
        Handler handler = this.handler;
        if (handler != null)
            handler.sendEmptyMessage(what);
    }

    private void sendState (int id){
        sendToMessenger(id, 0, null);
    }

    /**
     * Any exception from send is only printed, so the worker keeps recording when the receiving
     * side has gone away.
     */
    private void sendToMessenger(int what, int arg1, Object obj){
        Messenger messenger = this.messenger;
        if(messenger != null){
            Message msg = Message.obtain(null, what);
            if(obj != null)
                msg.obj = obj;
            msg.arg1 = arg1;

            try {
                messenger.send(msg);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void sendToHandlerWithArg(int what, int arg1){
        Handler handler = this.handler;
        if(handler != null){
            Message msg = Message.obtain(null, what);
            msg.arg1 = arg1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Only a running recording can pause. Doing the check and the set under lock stops a pause
     * from overwriting a stop request (4) with 3.
     */
    public void pauseRecording(){
        synchronized (lock){
            if(state != 2)
                return;
            state = 3;
        }
    }

    /**
     * Returns null when fewer than 512 shorts were read. Each of the first 256 16-bit samples is
     * scaled to about -1..1 before the 256-point FFT.
     */
    private byte[] computeWaveform(short[] audioShorts, int n) {
        // n counts mono samples, so for stereo input it is the count after the downmix.
        if(n < 512)
            return null;

        int count = 256;

        Fourier.Complex[] complexSignal = new Fourier.Complex[count];
        for(int x = 0; x < count; x++){
            // Example: the sample 16384 scales to 0.5 and enters the FFT as 5.0.
            double value = audioShorts[x]/32768.0D;
            complexSignal[x] = new Fourier.Complex(10D * value, 0.0D);
        }
        Fourier.Complex[] output = Fourier.FFT.fft(complexSignal);
        // For 256 bins, bytes 0 and 1 hold the real parts of bin 0 and bin 255, bins 1 to 254 fill
        // bytes 2 to 509 as real and imaginary pairs, and bytes 510 and 511 stay zero. The byte
        // casts keep only the low 8 bits of the int value, so 300.0 becomes 44.
        byte[] bytes = new byte[2*output.length];
        bytes[0] = (byte)output[0].re();
        bytes[1] = (byte)output[output.length - 1].re();
        for(int x = 1; x < output.length - 1; x++){
            bytes[2*x] = (byte)output[x].re();
            bytes[2*x+1] = (byte)output[x].im();
        }
        return bytes;
    }

    /**
     * Sends 5 to the new messenger before storing it; a failed send still attaches it. It then
     * replays the current state: 0 while recording, or 3 plus the last progress and spectrum while
     * paused. Nothing is replayed when idle or when a stop is pending.
     */
    public void attachMessenger(Messenger messenger){
        Message message = Message.obtain(null, 5);
        try {
            messenger.send(message);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.messenger = messenger;

        switch (state){
            case 2:
                sendState(0);
                break;
            case 3:
                sendState(3);
                sendToMessenger(2,(int) (this.elapsedTime / 1000), lastWaveform);
        }
    }

    /**
     * Blocks until the worker has finished, so the device is never freed under a running read;
     * state 0 afterwards lets startRecording open a new device.
     */
    public void release(){
        waitForStop();
        if(audioRecord != null){
            audioRecord.release();
            audioRecord = null;
        }
        lastWaveform = null;
        messenger = null;
        state = 0;
    }

    /**
     * Only a paused recording resumes. The worker then finds the device stopped, restarts it and
     * sends 4.
     */
    public void resumeRecording(){
        synchronized (lock){
            if(state != 3)
                return;
            state = 2;
        }
    }

    /**
     * The handler receives 0 when capture starts, 1 when it ends, and 2 with elapsed seconds in
     * arg1.
     */
    public void setHandler(Handler handler){
        this.handler = handler;
    }

    /**
     * Returns false while a recording is running, paused or stopping, when no configuration opens
     * (39 is sent), or when the thread cannot start. true means only that the worker was launched;
     * later failures such as 33 or 34 arrive as messages.
     */
    public boolean startRecording(String filePath, int sampleRate, int bitRate, int volume){
        if(state != 1 && state != 0)
            return false;
        if(!initAudioRecord(sampleRate)){
            sendState(39);
            return false;
        }
            this.volume = volume;
            this.bitRate = bitRate;
            this.filePath = filePath;
            // The counters are reset so progress for the new recording starts from zero.
            this.startTime = 0L;
            this.elapsedTime = 0L;
            this.lastUpdateTime = 0L;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    FileOutputStream fos = null;
                    try {
                        short[] audioShorts = new short[bufferSize];
                        // Worst-case size of the encoded output for one read; e.g. bufferSize 4096
                        // gives 1.25 * 8192 + 7200 = 17440 bytes.
                        byte[] encodeBuffer = new byte[(int)(1.25D * (2 * bufferSize) + 7200.0D)];
                        try {
                            fos = new FileOutputStream(new File(filePath));
                        } catch (FileNotFoundException ex) {
                            // This return comes before the encoder is initialised. The outer
                            // finally still sets state to 1, but no message 1 is sent.
                            sendState(33);
                            return;
                        }

                        // use the sample rate the AudioRecord was actually opened with
                        SimpleLame.init(AudioRecorder.this.sampleRate, 1, AudioRecorder.this.sampleRate, bitRate);
                        try {
                            try {
                                audioRecord.startRecording();
                            } catch (IllegalStateException ex) {
                                // The enclosing finally closes the encoder and the outer one
                                // closes the file and sets state 1; message 1 is not sent on this
                                // path.
                                sendState(34);
                                return;
                            }

                            try {
                                sendState(0);
                                sendToHandler(0);

                                startTime = System.currentTimeMillis();

                                long loopStartTime = System.currentTimeMillis();
                                int samplesRead = 0;
                                int outputBufSize = 0;
                                while (state != 0) {
                                    if (state == 3) {
                                        // Resetting loopStartTime on every paused pass keeps the
                                        // paused time out of elapsedTime.
                                        loopStartTime = System.currentTimeMillis();
                                        // The device is stopped only on the first paused pass;
                                        // later passes find it stopped and only sleep.
                                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                            audioRecord.stop();
                                            sendState(3);
                                        }
                                        try {
                                            // Polls for a resume or a stop request every 100 ms
                                            // without busy-waiting.
                                            Thread.sleep(100L);
                                        } catch (Exception e) {
                                        }
                                        continue;
                                    }

                                    if (state == 4) {
                                        break;
                                    }

                                    // A stopped device was stopped by a pause, so it is restarted
                                    // on resume.
                                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                                        try {
                                            audioRecord.startRecording();
                                            // Message 4 tells clients that capture has resumed
                                            // after a pause.
                                            sendState(4);
                                        } catch (IllegalStateException ex) {
                                            ex.printStackTrace();
                                            sendState(34);
                                            break;
                                        }
                                    }

                                    samplesRead = audioRecord.read(audioShorts, 0, bufferSize);
                                    // A negative count is an error code and ends the recording. A
                                    // pass that reads 0 keeps loopStartTime, so its time is added
                                    // on the next pass.
                                    if(samplesRead <0){
                                        sendState(35);
                                        break;
                                    }
                                    else if(samplesRead ==0)
                                        continue;

                                    // Interleaved stereo is mixed down to the mono stream LAME
                                    // was opened with.
                                    if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                                        // Example: 4096 interleaved shorts become 2048 mono
                                        // samples. The pair is summed as int, so it cannot
                                        // overflow, and writing at index s is possible because 2 *
                                        // s is never below s.
                                        samplesRead /= 2;
                                        for (int s = 0; s < samplesRead; s++)
                                            audioShorts[s] = (short) ((audioShorts[2 * s] + audioShorts[2 * s + 1]) / 2);
                                    }

                                    long currentTime = System.currentTimeMillis();
                                    boolean updateNeeded = false;
                                    // Limits progress updates to one per 150 ms across both
                                    // listeners.
                                    if(currentTime - lastUpdateTime >= UPDATE_INTERVAL_MS){
                                        lastUpdateTime = currentTime;
                                        updateNeeded = true;
                                    }


                                    //compute waveform if needed
                                    if(messenger != null && updateNeeded){
                                        // The spectrum is computed only when a messenger is
                                        // attached. With fewer than 512 samples the progress still
                                        // goes out with a null obj, and lastWaveform keeps its
                                        // previous value.
                                        byte[] waveformData = computeWaveform(audioShorts, samplesRead);
                                        if (waveformData != null) {
                                            lastWaveform = waveformData;
                                        }
                                        // Seconds are truncated, e.g. 2999 ms is sent as 2.
                                        sendToMessenger(2, (int) (elapsedTime / 1000), waveformData);
                                    }
                                    if(handler != null && updateNeeded){
                                        sendToHandlerWithArg(2,(int) (elapsedTime / 1000));
                                    }

                                    // The volume is applied in place after the spectrum is taken,
                                    // so the spectrum shows unadjusted samples.
                                    SimpleLame.applyVolume(audioShorts, samplesRead, volume);
                                    outputBufSize = SimpleLame.encode(audioShorts, audioShorts, samplesRead, encodeBuffer);
                                    // A negative result ends the recording with 36; 0 means the
                                    // encoder produced no bytes yet, so nothing is written.
                                    if (outputBufSize < 0) {
                                        sendState(36);
                                        break;
                                    }
                                    if (outputBufSize != 0) {
                                        try {
                                            fos.write(encodeBuffer, 0, outputBufSize);
                                        } catch (IOException ex) {
                                            sendState(37);
                                            break;
                                        }
                                    }

                                    // add the time spent in this pass to the recorded time
                                    currentTime = System.currentTimeMillis();
                                    // The time added includes the read, encode and write time of
                                    // this pass.
                                    elapsedTime += (currentTime - loopStartTime);
                                    loopStartTime = currentTime;
                                }

                                // Runs after normal stops and after error breaks, so frames still
                                // held by the encoder reach the file.
                                outputBufSize = SimpleLame.flush(encodeBuffer);
                                if (outputBufSize < 0) {
                                    sendState(36);
                                }
                                else if (outputBufSize != 0) {
                                    try {
                                        fos.write(encodeBuffer, 0, outputBufSize);
                                    } catch (IOException ex) {
                                        sendState(37);
                                    }
                                }
                            } finally {
                                // The device is stopped even if the flush or the write throws.
                                audioRecord.stop();
                            }
                        } finally {
                            // Closes the encoder on every path after init, including a failed
                            // device start.
                            SimpleLame.close();
                        }
                        // Sent after a stop request or an error that broke the loop, but not after
                        // the early returns above.
                        sendState(1);
                        sendToHandler(1);
                    }
                    finally {
                        // The file is closed on every path, including early returns.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception ex) {
                            }
                        }

                        lastWaveform = null;
                        // The worker always leaves state 1. It notifies only when state is 4,
                        // because only then is a waitForStop caller waiting.
                        synchronized (lock) {
                            if (state == 4) {
                                state = 1;
                                lock.notify();
                            } else
                                state = 1;
                        }
                    }
                }
            };
            // State 2 is set before the worker runs, so a worker that ends at once leaves 1 and a
            // stop requested at once stays 4.
            state = 2;
            try {
                thread.start();
            } catch (Exception e) {
                // The thread never ran, so the opened device stays in place and state goes back to
                // 1.
                state = 1;
                return false;
            }
            return true;
    }

    /**
     * Returns at once when idle; otherwise it sets 4 and blocks until the worker writes 1. This
     * works from the paused state too, because the worker's loop breaks on 4.
     */
    public void waitForStop(){
        synchronized (lock){
            if(state == 1 || state == 0)
                return;
            try{
                state = 4;
                while (state == 4){
                    // The condition is checked again after each wake-up, so a spurious wake-up
                    // does not end the wait early.
                    lock.wait();
                }
            }
            catch (Exception e){

            }
        }
        lastWaveform = null;
    }

    /**
     * The field is cleared before the send, so the worker sends nothing more to this messenger.
     * With none attached, the send fails and the failure is only printed.
     */
    public void detachMessenger(){
        Messenger messenger = this.messenger;
        this.messenger = null;

        Message message = Message.obtain(null, 6);
        try {
            messenger.send(message);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Milliseconds of capture, not counting pauses, updated by the worker after each pass.
     */
    public long getElapsedTime(){
        return this.elapsedTime;
    }

    /**
     * Set when the worker begins capture; 0 until then in each recording.
     */
    public long getStartTime(){
        return this.startTime;
    }

    public int getState(){
        return this.state;
    }


}
