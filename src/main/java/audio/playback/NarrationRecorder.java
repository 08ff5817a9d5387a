/*
 * Records a voice narration in numbered temp parts and joins them into the audio file of a track's
 * first section. Each prepare opens a new part file in the temp directory, start records into it,
 * and pause or stop closes it; pause also readies the next part at once. saveNarration stops
 * recording and merges parts 1 to partCount into the target file, then sets joined. After that,
 * release keeps the result and cancelNarration deletes the joined file instead of the parts. The
 * class implements the playback control interface so it can be driven like a player, with seeking
 * rejected and most listener hooks left empty.
 */
package audio.playback;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import logging.Logger;
import settings.AppSettings;

public class NarrationRecorder implements TimedPlaybackControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
   private String baseName;
   private boolean joined;
   private MediaProducerWrapper producerWrapper;
   private File parentDir;
   private File tempDir;
   private MediaRecorder recorder;
   private String fileName;
   private ErrorListener errorListener;
   private PreparedListener preparedListener;
   private boolean prepared;
   private boolean recording;
   /**
    * Number of the part last opened; joinParts assumes a part file exists for every number from 1
    * up to it.
    */
   private int partCount;

   public NarrationRecorder(AudioTrack track) {
      this.partCount = 0;
      this.joined = false;
      this.producerWrapper = new MediaProducerWrapper(this);
      // Only the first section is read, and its file path is where the joined narration is
      // written. Its name must contain a dot, otherwise the substring below throws. For example,
      // "voice.m4a" gives the base name "voice", which prefixes every part file.
      TrackSection section = (AudioTrackSection)track.getSections().get(0);
      File file = new File(section.getFilePath());
      this.parentDir = file.getParentFile();
      this.tempDir = AppSettings.getInstance().getTempDirectory(AppState.getInstance().getApplicationContext(), true);
      this.fileName = file.getName();
      String name = this.fileName;
      this.baseName = name.substring(0, name.indexOf(46));
   }

   private void deleteTempFiles() {
      // Matches every .vnr.tmp file in the temp directory, whatever its base name, not only this
      // recording's parts.
      File[] files = this.tempDir.listFiles(new FileFilter() {
         @Override
         public boolean accept(File file) {
            return file.getName().endsWith(".vnr.tmp");
         }
      });
      int count = files.length;

      for(int index = 0; index < count; ++index) {
         files[index].delete();
      }

   }

   private String nextPartPath() {
      // The part number comes from IMPUtil.nextFileIndex and is stored, so discardCurrentPart and
      // joinParts can rebuild the same name; base "voice" with index 2 gives
      // tempDir/voice2.vnr.tmp.
      this.partCount = IMPUtil.nextFileIndex(this.baseName, ".vnr.tmp", this.tempDir);
      StringBuilder path = new StringBuilder();
      path.append(this.tempDir.getAbsolutePath());
      path.append("/");
      path.append(this.baseName);
      path.append(this.partCount);
      path.append(".vnr.tmp");
      return path.toString();
   }

   private void stopRecorder() {
      // A RuntimeException from stop drops the unusable part, and the flags below are always cleared.
      if (this.recording) {
         try {
            this.recorder.stop();
         } catch (RuntimeException ignored) {
            this.discardCurrentPart();
         }
      } else if (this.prepared) {
         // A prepared part that never recorded holds no audio.
         this.discardCurrentPart();
      }

      this.recording = false;
      this.prepared = false;
   }

   private void discardCurrentPart() {
      (new File(this.tempDir, this.baseName + this.partCount + ".vnr.tmp")).delete();
      // Stepping the count back keeps the deleted number out of joinParts.
      --this.partCount;
   }

   @Override
   public void clearListeners() {
   }

   @Override
   public void onCompletion(MediaPlayer player) {
   }

   @Override
   public boolean onError(MediaPlayer player, int what, int extra) {
      return false;
   }

   @Override
   public void onPrepared(MediaPlayer player) {
   }

   @Override
   public void pause() {
      Logger.debug("RP-RT-Engine", "Audio Recorder Pause requested");
      this.stopRecorder();
      // reset returns the recorder to its initial state so prepare can set source, format and a
      // new output file again; each pause therefore ends one part and opens the next.
      this.recorder.reset();
      this.prepare();
   }

   // Each prepare records into a new numbered temp part; parts are joined on save.
   @Override
   public void prepare() {
      if (this.recorder == null) {
         this.recorder = new MediaRecorder();
      }

      // Each call configures the recorder from scratch, source and format before encoder and
      // output settings, as MediaRecorder needs after construction or reset, and points it at a
      // fresh part file.
      this.recorder.setAudioSource(1);
      this.recorder.setOutputFormat(2);
      this.recorder.setAudioEncoder(3);
      this.recorder.setOutputFile(this.nextPartPath());
      this.recorder.setAudioSamplingRate(44100);
      this.recorder.setAudioEncodingBitRate(96000);

      try {
         this.recorder.prepare();
         this.prepared = true;
      } catch (IllegalStateException e) {
         this.prepared = false;
         e.printStackTrace();
      } catch (IOException e) {
         this.prepared = false;
         e.printStackTrace();
      }

      // The listener hears the outcome on both success and failure, through the wrapper rather
      // than this object.
      PreparedListener listener = this.preparedListener;
      if (listener != null) {
         listener.onPrepared(this.producerWrapper, this.prepared);
      }

   }

   @Override
   public void release() {
      MediaRecorder current = this.recorder;
      if (current != null) {
         current.release();
      }

      this.prepared = false;
      this.recorder = null;
      // An unsaved narration is thrown away on release; after a join the merged file is kept.
      if (!this.joined) {
         this.cancelNarration();
      }

   }

   @Override
   public void seekTo(int position) {
      throw new RuntimeException("This method is not allowed on current implementation!");
   }

   @Override
   public void setCompletionListener(CompletionListener listener) {
   }

   @Override
   public void setErrorListener(ErrorListener listener) {
      this.errorListener = listener;
   }

   @Override
   public void setPosition(long position) {
   }

   @Override
   public void setPreparedListener(PreparedListener listener) {
      this.preparedListener = listener;
   }

   @Override
   public void setSeekListener(SeekListener listener) {
   }

   @Override
   public void start() {
      Logger.debug("RP-RT-Engine", "Audio Recorder Start requested");
      // Without a successful prepare the error listener gets code -7001 and recording never
      // starts.
      if (!this.prepared) {
         ErrorListener listener = this.errorListener;
         if (listener != null) {
            listener.onError(this.producerWrapper, -7001, 0L);
         }
         return;
      }

      this.recorder.start();
      this.recording = true;
   }

   @Override
   public void stop() {
      Logger.debug("RP-RT-Engine", "Audio Recorder Stop requested");
      this.stopRecorder();
   }

   @Override
   public boolean isPlaying() {
      // Reports the recording flag, so callers see an active recording as playing.
      return this.recording;
   }

   public void cancelNarration() {
      Logger.debug("RP-RT-Engine", "Audio Recorder Narration cancelled... cleaning up");
      // After a join only the merged file remains, so that file is deleted; before a join, the
      // temp parts are deleted.
      if (this.joined) {
         StringBuilder path = new StringBuilder();
         path.append(this.parentDir.getAbsolutePath());
         path.append("/");
         path.append(this.fileName);
         (new File(path.toString())).delete();
      } else {
         this.deleteTempFiles();
      }

   }

   public int getAmplitude() {
      MediaRecorder current = this.recorder;
      int amplitude;
      // Gives -1 when there is no prepared recorder, so callers can tell that case apart from a
      // real reading.
      if (current != null && this.prepared) {
         amplitude = current.getMaxAmplitude();
      } else {
         amplitude = -1;
      }

      return amplitude;
   }

   public void saveNarration() {
      Logger.debug("RP-RT-Engine", "Audio Recorder Saving narration...");
      // stop closes the current part first so its file is complete before the merge.
      this.stop();
      this.joinParts();
   }

   private void joinParts() {
      // Runs at most once, because joined blocks a second merge; a count under 1 means no part is
      // left to join.
      if (this.partCount >= 1 && !this.joined) {
         StringBuilder builder = new StringBuilder();
         builder.append(this.parentDir.getAbsolutePath());
         builder.append("/");
         builder.append(this.fileName);
         String targetPath = builder.toString();
         ArrayList parts = new ArrayList();

         // Example: partCount 3 yields voice1, voice2 and voice3 from the temp directory, in that
         // order.
         for(int part = 1; part <= this.partCount; ++part) {
            StringBuilder partPath = new StringBuilder();
            partPath.append(this.tempDir.getAbsolutePath());
            partPath.append("/");
            partPath.append(this.baseName);
            partPath.append(part);
            partPath.append(".vnr.tmp");
            parts.add(partPath.toString());
         }

         // A single part is copied as is; two or more go to AudioExtractor.mergeAudioFiles, which
         // writes the target path.
         if (parts.size() == 1) {
            IMPUtil.copyFile((String)parts.get(0), targetPath);
         } else {
            AudioExtractor.mergeAudioFiles(targetPath, parts);
         }

         // Temp parts are removed only after the target is written, and joined is set so release
         // keeps the result.
         this.deleteTempFiles();
         this.joined = true;
         builder = new StringBuilder();
         builder.append("Audio Recorder Joined ");
         builder.append(this.partCount);
         builder.append(" recording parts together");
         Logger.info("RP-RT-Engine", builder.toString());
      } else {
         Logger.warn("RP-RT-Engine", "Audio Recorder - No files to join");
      }

   }
}
