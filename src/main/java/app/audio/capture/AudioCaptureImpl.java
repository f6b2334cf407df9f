/*
 * Records 8 kHz mono 16-bit PCM from the voice-communication source on its own thread and hands
 * each read to a consumer as a fresh byte array. start spawns a thread running runAudioCapture,
 * which refuses a second concurrent run, opens the recorder and loops in readFrames until stop
 * sets the volatile stop flag. stop then waits in short joins until the capture thread clears
 * running. The listener hears of state changes (0 capturing, 1 stopped, 2 failed) only when the
 * value actually differs from the current one.
 */
package app.audio.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;

import app.audio.listener.AudioStateListener;
import app.log.Logger;

import androidx.annotation.NonNull;

import io.reactivex.functions.Consumer;

public class AudioCaptureImpl implements AudioCapture
{
   private static final String TAG = "AudioCaptureImpl";
   private static final String THREAD_NAME = "AUDIO-CAPTURE";

   private static final int SAMPLE_RATE = 8000;
   private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
   private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

   private static final double LEVEL_RATIO = 0.2;
   private static final long JOIN_TIMEOUT_MS = 50L;
   private static final int URGENT_AUDIO_PRIORITY = -19;

   private final Object lock = new Object();
   /**
    * Each read is 3200 bytes: 8000 samples/s × 2 bytes × 0.2, which is 1600 samples or 200 ms of
    * audio.
    */
   private int frameSize = (int) Math.round(SAMPLE_RATE * 2 * LEVEL_RATIO);// 2 bytes per 16-bit sample
   private int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
   private Thread captureThread;
   /**
    * Both flags are volatile because start and stop run on the caller's thread while the capture
    * thread reads and writes them.
    */
   private volatile boolean running = false;
   private volatile boolean stopRequested = false;
   private int state = 1;// stopped
   private AudioStateListener stateListener;
   private Consumer<byte[]> frameConsumer;

   public AudioCaptureImpl(Consumer<byte[]> onNewFrame,
                           AudioStateListener stateListener)
   {
      this.stateListener = stateListener;
      this.frameConsumer = onNewFrame;
   }

   private void readFrames(@NonNull AudioRecord audioRecord) throws Exception
   {
      byte[] bytes = new byte[frameSize];

      while (!stopRequested)
      {
         // A zero count passes an empty array on; a negative error code makes the array allocation
         // throw, which leaves the loop through the failure path in runCapture.
         int count = audioRecord.read(bytes, 0, frameSize);

         try
         {
            // A new array is made for each frame, so the consumer may keep it while bytes is
            // reused by the next read.
            final byte[] data = new byte[count];

            System.arraycopy(bytes, 0, data, 0, count);

            frameConsumer.accept(data);
         }
         catch (ArrayIndexOutOfBoundsException e)
         {
            Logger.error(TAG, "start", e);
         }
      }
   }

   private void runCapture(@NonNull AudioRecord audioRecord)
   {
      try
      {
         setState(0);// capturing

         readFrames(audioRecord);
      }
      catch (Exception e)
      {
         Logger.error(TAG, "captureFromRecorder()::Failed", e);

         setState(2);// failed
      }
      finally
      {
         // Release runs on every exit path, so the recorder is freed whether the loop ended
         // through stop or through an exception; after a failure the listener sees 2 and then 1.
         audioRecord.release();

         setState(1);// stopped
      }
   }

   private void runAudioCapture()
   {
      synchronized (lock)
      {
         // A thread started by a repeated start call returns here while another capture is
         // running.
         if (running)
         {
            return;
         }

         running = true;

         // Clearing the flag under the lock lets a new run begin after an earlier stop left it
         // set.
         stopRequested = false;
      }

      // Applies the urgent-audio nice value to the capture thread itself, apart from the Java
      // priority set in start.
      Process.setThreadPriority(URGENT_AUDIO_PRIORITY);

      try
      {
         runCapture(startRecorder());
      }
      catch (IllegalStateException e)
      {
         Logger.error(TAG, "runAudioCapture()::Failed", e);

         // A recorder that fails to start leaves state at 2, because the stopped state set by
         // runCapture is never reached.
         setState(2);// failed
      }

      // Clearing running is what lets a waiting stop return.
      running = false;
   }

   private void setState(int newState)
   {
      if (state != newState)
      {
         state = newState;

         stateListener.onStateChanged(newState);
      }
   }

   private AudioRecord startRecorder() throws IllegalStateException
   {
      // The recorder's buffer is ten times the platform minimum for this format.
      AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                                SAMPLE_RATE,
                                                CHANNEL_CONFIG,
                                                AUDIO_FORMAT,
                                                minBufferSize * 10);

      Logger.info(TAG, "startRecorder()::AEC available = " + AcousticEchoCanceler.isAvailable());
      // The effects are created on the recorder's session and used here only to log their
      // availability and enabled flag; create returns null when an effect cannot be made, hence
      // the null checks.
      AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
      Logger.info(TAG, "startRecorder()::AEC enabled = " + (aec != null ? aec.getEnabled() : "null"));

      Logger.info(TAG, "startRecorder()::NS available = " + NoiseSuppressor.isAvailable());
      NoiseSuppressor ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
      Logger.info(TAG, "startRecorder()::NS enabled = " + (ns != null ? ns.getEnabled() : "null"));

      audioRecord.startRecording();

      return audioRecord;
   }

   @Override
   public int getState()
   {
      return state;
   }

   @Override
   public synchronized void start()
   {
      captureThread = new Thread(this::runAudioCapture, THREAD_NAME);
      captureThread.setPriority(Thread.MAX_PRIORITY);
      captureThread.start();
   }

   @Override
   public synchronized void stop()
   {
      // Repeats the flag and a 50 ms join until the capture thread clears running, and returns at
      // once if no capture is running.
      while (running)
      {
         stopRequested = true;

         try
         {
            captureThread.join(JOIN_TIMEOUT_MS);
         }
         catch (InterruptedException e)
         {
            Logger.error(TAG, "stop", e);
         }
      }
   }
}
