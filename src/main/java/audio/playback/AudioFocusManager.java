/*
 * Ties an AudioPlayer to the platform's audio focus. requestFocus registers a new manager as the
 * focus listener and returns it only when the request is granted, and null otherwise. The system
 * then calls onAudioFocusChange. That method lowers the volume when ducking, pauses on loss and
 * records that pause, and on regain restores full volume and restarts only what it paused itself.
 * abandonFocus needs a Context to unregister the same instance.
 */
package audio.playback;

import android.content.Context;
import android.media.AudioManager;

import com.altarel.IMP.realtimes.engine.AudioPlayer;

import logging.Logger;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
   private AudioPlayer audioPlayer;
   /**
    * Set only when a focus loss paused the player, so a regain does not restart playback that was
    * stopped some other way.
    */
   private boolean paused;

   private AudioFocusManager(AudioPlayer audioPlayer) {
      this.audioPlayer = audioPlayer;
      this.paused = false;
   }

   public static AudioFocusManager requestFocus(AudioPlayer audioPlayer, Context context, boolean transientFocus) {
      AudioManager audioManager = (AudioManager)context.getSystemService("audio");
      AudioFocusManager manager = new AudioFocusManager(audioPlayer);
      byte focusGain;
      // The flag only picks which gain value is passed on to requestAudioFocus.
      if (transientFocus) {
         focusGain = 2;
      } else {
         focusGain = 1;
      }

      AudioFocusManager result;
      // Only a result of 1 hands the manager back; callers get null otherwise and must check
      // before calling abandonFocus.
      if (audioManager.requestAudioFocus(manager, 3, focusGain) == 1) {
         result = manager;
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Unregisters this instance; the paused flag is left as it is.
    */
   public void abandonFocus(Context context) {
      ((AudioManager)context.getSystemService("audio")).abandonAudioFocus(this);
   }

   // -3: may duck, -2/-1: focus lost, 1: focus gained
   @Override
   public void onAudioFocusChange(int focusChange) {
      if (focusChange != -3) {
         if (focusChange != -2 && focusChange != -1) {
            if (focusChange == 1) {
               AudioPlayer player = this.audioPlayer;
               if (player == null) {
                  throw new IllegalStateException("AudioFocusManager was not initialized properly!");
               }

               // Undoes any earlier 10% duck before deciding whether to resume.
               player.setVolume(1.0F, 1.0F);

               // Resumes only after a loss-triggered pause; a player that is already playing, or
               // was paused elsewhere, is left alone.
               if (!player.isPlaying() && this.paused) {
                  this.paused = false;
                  this.audioPlayer.start();
                  Logger.debug("RP-RT-Engine", "AudioFocusMgr Playback started (gained lost focus)");
               }
            }
         } else if (this.audioPlayer.isPlaying()) {
            // Only an active player is paused, so paused stays false when nothing was playing and
            // a later gain does not start it.
            Logger.debug("RP-RT-Engine", "AudioFocusMgr Playback paused (losing focus)");
            this.audioPlayer.pause();
            this.paused = true;
         }
      } else {
         // Ducking keeps playing at 10% volume instead of pausing; the log line runs even when
         // nothing was playing.
         if (this.audioPlayer.isPlaying()) {
            this.audioPlayer.setVolume(0.1F, 0.1F);
         }

         Logger.debug("RP-RT-Engine", "AudioFocusMgr Playback ducked to 10% volume");
      }

   }
}
