package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import audio.playback.AudioFocusManager;
import audio.playback.CompletionListener;
import audio.playback.ErrorListener;
import audio.playback.PreparedListener;
import audio.playback.SeekListener;
import audio.playback.TimedPlaybackControl;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;

import logging.Logger;

import java.io.IOException;

/**
 * AudioPlayer is a media player for pretty much all audio related functions. For several different
 * use cases there are this many cases:
 * 
 * Simple audio player - just plays a simple audio track, following the section at the requested position.
 * Story music player - plays the sections of the audio track and shares its audio focus with pass through players.
 * Story pass through audio player - behaves like the simple audio player, using the shared audio focus.
 * 
 * Volume follows the volume curves of the sections during playback.
 */

public class AudioPlayer implements TimedPlaybackControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener{
	
	public enum AudioPlayerType {
		SimpleAudioPlayer,
		StoryMusicPlayer,
		StoryPassThroughPlayer
	};
	
	private boolean simple;
	private boolean looping;
	private AudioFocusManager audioFocus;
	private MediaPlayer mediaPlayer;
	private Activity activity;
	private float currentVolume;
	private boolean prepared;
	private float volume;
	private float targetVolume;
	private int pendingSeekPosition = 0;

	private String label;
	private volatile boolean playing;
	private volatile boolean preparing;
	private boolean silent;
	/**
	 * Starts 100 ms away from 0, so the first update at position 0 passes the 100 ms filter in
	 * setPosition; later updates less than 100 ms from the last accepted one are dropped.
	 */
	private long lastPosition = -100;
	
	private CompletionListener completionListener;
	private ErrorListener errorListener;
	private PreparedListener preparedListener;
	private SeekListener seekListener;
	private AudioTrack audioTrack;
	private AudioTrackSection currentSection;
	
	/**
	 * Listeners receive this wrapper rather than the player itself.
	 */
	private MediaProducerWrapper producer = new MediaProducerWrapper(this);
	private static AudioFocusManager sharedAudioFocus;
	
	/**
	 * Constructor for AudioPlayer. Requests audio focus for given type (pass through players reuse the focus of the
	 * last story music player).
	 * @param at AudioTrack with sections for the player
	 * @param activity Activity owner
	 * @param type Type of player (SimpleAudioPlayer, StoryMusicPlayed, StoryPassThroughPlayer
	 * @param volume Volume multiplier for the player (0..1.0f)
	 */
	public AudioPlayer(AudioTrack at, Activity activity, AudioPlayerType type, float volume) {
		
		
		this.audioTrack = at;
		this.activity = activity;

		switch (type) {
		case StoryMusicPlayer:
			this.simple = false;
			this.volume = volume;
			this.label = "APLAY";
			this.audioFocus = AudioFocusManager.requestFocus(this, activity,false);
			if (this.audioFocus == null) {
				Logger.warn("RP-RT-Engine", label + " Could not gain audio focus! This will probably result with no audio during playback!");
			}
			// Static, so each pass through player gets the focus of the story music player built
			// most recently, or null if none was built yet.
			sharedAudioFocus = this.audioFocus;
			break;
		case StoryPassThroughPlayer:			
			this.simple = true;
			this.volume = volume;
			this.label = "APASS";
			this.audioFocus = sharedAudioFocus;
			if (this.audioFocus == null) {
				Logger.warn("RP-RT-Engine", label + " Could not gain audio focus! This will probably result with no audio during playback!");
			}
			break;
		case SimpleAudioPlayer:
			this.simple = true;
			this.volume = volume;
			this.label = "FTPLAY";
			this.audioFocus = AudioFocusManager.requestFocus(this, activity,true);
			if (this.audioFocus == null) {
				Logger.warn("RP-RT-Engine", label + " Could not gain audio focus! This will probably result with no audio during playback!");
			}
			break;
		}
	}
	
	/**
	 * Handles the completion request from media player: releases the player, remembers whether the track should
	 * loop and notifies the completion listener.
	 * @param mediaP The completed media player
	 * @param looping True if the track should be looped once prepared again
	 */
	private void handleCompletion(MediaPlayer mediaP, boolean looping) {
		Logger.debug("RP-RT-Engine", label + " OnCompletion (outer) requested");
		playing = false;
		prepared = false;
		this.looping = looping;
		// Release failures are only logged, so the completion listener is still notified.
		try {
			if (mediaPlayer != null)
				mediaPlayer.release();
		}
		catch (Throwable th) {
			Logger.warn("RP-RT-Engine", "Failed to release media player=" + th.getMessage());
		}
		mediaPlayer = null;

		if (this.completionListener != null) {
			this.completionListener.onCompletion(producer);
		}
	}
	
	/**
	 * Internal function that relases the media player (change of section) and on full release also abandons
	 * audio focus.
	 * @param full True for full release
	 */
	private void releasePlayer(boolean full) {
		Logger.debug("RP-RT-Engine", label + " Releasing (full=" + full + ")");
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (audioFocus != null && full) {
			audioFocus.abandonFocus(activity);
		}
		
		prepared = false;
		playing = false;
		mediaPlayer = null;
	}

	/**
	 * Used to prepare single section of the loaded AudioTrack for given position (in ms). It prepares the player
	 * from section beginning but it is ready to seek at given audio track time position.
	 * @param pos Position in milliseconds of the audio track
	 */
	private void prepareSection(long pos) {
		Logger.debug("RP-RT-Engine", label + " Prepare async for " + pos + " requested");
		// Preparing again while prepared is rejected with -8002.
		if (prepared) {
			if (this.errorListener != null) {
				this.errorListener.onError(this.producer, -8002, 0);
			}
			return;
		}
		preparing = true;
			
			try {
				this.currentSection = this.audioTrack.getSectionAt(pos);
				// A simple player with nothing at pos is reported prepared without creating a
				// media player.
				if (this.currentSection == null && this.simple) {
					onPrepared(null);
					preparing = false;
					Logger.debug("RP-RT-Engine", label + " Prepare async for " + pos + " cancelled (null track)");
					return;
				}
				
				// A story music player with no section at pos falls back to its first section.
				if (this.currentSection == null)
					this.currentSection = this.audioTrack.getSections().get(0);
				
				this.mediaPlayer = new MediaPlayer();
				this.mediaPlayer.setOnCompletionListener(this);
				this.mediaPlayer.setOnErrorListener(this);
				this.mediaPlayer.setOnPreparedListener(this);
				this.mediaPlayer.setOnSeekCompleteListener(this);
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				this.mediaPlayer.setDisplay(null); // reset display
				
				TrackSection.SourceType type = this.currentSection.getSourceType();			
				if (type == TrackSection.SourceType.file || type == TrackSection.SourceType.httpStream) {
					this.mediaPlayer.setDataSource(this.currentSection.getSourcePath());
				} else if (type == TrackSection.SourceType.asset) {
					AssetManager am = this.activity.getAssets();
					try {
						AssetFileDescriptor afd = am.openFd(currentSection.getAssetPath());
						try {
							this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						} finally {
							afd.close();
						}
					} catch (IOException e) {
						// Cleared before throwing; the catch below also reports -8003 and switches
						// to silent mode.
						preparing = false;
						throw new RuntimeException("AudioTrackSection can't open file descriptor!");
					}
				} else {
					preparing = false;
					throw new RuntimeException("AudioTrackSection source type unknown!");
				}
				
				silent = false;
				if (this.simple) {
					// Only simple players keep the position; onPrepared seeks it and resets it to
					// 0, while story music players always seek to 0.
					this.pendingSeekPosition = (int)pos;
				}
				mediaPlayer.prepareAsync();
				Logger.debug("RP-RT-Engine", label + " Prepare async for " + pos + " completed");
			} catch (Exception e) {
				if (this.errorListener != null) {
					this.errorListener.onError(this.producer, -8003, 0);
				}
				Logger.warn("RP-RT-Engine", label + " Media player cannot load file. Playing silently!");
				silent = true;
				onPrepared(null);
				preparing = false;
			}
	}
	
	@Override
	public void release() {
		releasePlayer(true);
	}

	@Override
	public boolean isPlaying() {
		if (!prepared)
			return false;
		if (!playing)
			return false;
		
		return mediaPlayer.isPlaying();
	}
	
	@Override
	public void pause() {
		Logger.debug("RP-RT-Engine", label + " Audio Player Pause requested");
		playing = false; // stop playing
		if (!silent && mediaPlayer != null)
			mediaPlayer.pause();
	}
	
	@Override
	public void stop() {
		Logger.debug("RP-RT-Engine", label + " Audio Player Stop requested");
		playing = false;
		prepared = false;
		if (!silent && mediaPlayer != null)
			mediaPlayer.stop();
	}
	
	@Override
	public void start() {
		Logger.debug("RP-RT-Engine", label + " Audio Player Start requested");
		// Starting before preparation reports -8001 and leaves the player idle.
		if (!prepared) {
			if (this.errorListener != null)
				this.errorListener.onError(this.producer, -8001, 0);
			return;
		}
		playing = true;
		if (!silent && mediaPlayer != null)
			mediaPlayer.start();
	}

	@Override
	public void prepare() {
		prepareSection(0);
	}

	@Override
	public void setCompletionListener(CompletionListener listener) {
		this.completionListener = listener;
	}

	@Override
	public void setSeekListener(SeekListener listener) {
		this.seekListener = listener;
	}

	@Override
	public void setPreparedListener(PreparedListener listener) {
		this.preparedListener = listener;
	}

	/**
	 * Sets volume of the media player immediately
	 * @param left Volume left (0..1)
	 * @param right Volume right (0..1)
	 */
	public void setVolume(float left, float right) {
		if (!silent && mediaPlayer != null)
			mediaPlayer.setVolume(left, right);
	}
	
	@Override
	public void seekTo(int msec) {
		Logger.debug("RP-RT-Engine", label + " seek to " + msec + " requested");
		// Silent players complete the seek at once so seek listeners still get called.
		if (this.silent) {
			onSeekComplete(null);
			return;
		}
		
		TrackSection lastSection = this.audioTrack.getSectionAt(msec);
		if (lastSection == null) {
			onSeekComplete(null);
			return;
		}
		
		// A simple player that crosses into another section re-prepares there; the seek is applied
		// in onPrepared.
		if (this.simple && lastSection != this.currentSection) {
			releasePlayer(false);
			prepareSection(msec);
			return;
		}
		
		// Story music players seek only when msec lies within the section, both ends included.
		if (!this.simple && mediaPlayer != null && lastSection.getStartTime() <= msec && lastSection.getEndTime() >= msec) {
			// Maps track time to source time, e.g. a section starting at 5000 ms with source
			// offset 2000 ms turns a seek to 6000 into source position 3000.
			mediaPlayer.seekTo(msec + lastSection.getSourceOffset() - lastSection.getStartTime());
		}
		else if (this.simple && prepared) {
			mediaPlayer.seekTo(msec + lastSection.getSourceOffset() - lastSection.getStartTime());
		}
		else {
			Logger.verbose("RP-RT-Engine", "ignoring seek to " + msec);
			onSeekComplete(null);
		}
	}
	
	@Override
	public void clearListeners() {
		this.audioFocus = null;
		this.errorListener = null;
		this.preparedListener = null;
		// After this, listener callbacks receive null instead of the producer.
		this.producer = null;
		this.activity = null;
		this.seekListener = null;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Logger.debug("RP-RT-Engine", label + " OnCompletion (inner) requested");
		// Only RegularAudio tracks ask to loop on completion.
		if (this.audioTrack.getType() == AudioTrack.AudioTrackType.RegularAudio) {
			handleCompletion(arg0, true);
		}
		else {
			handleCompletion(arg0, false);
		}
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		if (this.errorListener != null) {
			return this.errorListener.onError(this.producer, arg1, arg2);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		Logger.debug("RP-RT-Engine", label + " AudioPlayer OnPrepared");
		preparing = false;
		prepared = true;
		if (!this.simple) {
			if (this.audioTrack.getSections().size() > 0) {
				int msec = 0;
				seekTo(msec);
			}
		}
		else {
			seekTo(pendingSeekPosition);
			pendingSeekPosition = 0;
		}
		// handleCompletion sets looping for RegularAudio tracks; a story music player then
		// restarts by itself instead of notifying the prepared listener.
		if (looping && !this.simple) {
			Logger.info("RP-RT-Engine", label + " Audio Player Looping audio track!");
			looping = false;
			start();
		}
		else {
			if (this.preparedListener != null)
				this.preparedListener.onPrepared(producer, true);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		if (this.seekListener != null)
			this.seekListener.onSeekComplete(producer);
	}

	public int getPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void setErrorListener(ErrorListener listener) {
		this.errorListener = listener;		
	}
	
	/**
	 * Updates the player for a new position of the audio track. Simple and pass through players switch to the
	 * section at the position (or prepare the upcoming one), story music players complete when no section is
	 * left. The volume follows the volume curve of the current section.
	 * @param position New playback position in milliseconds
	 */
	@Override
	public void setPosition(long position) {
		if (this.silent)
			return;
		
		// eliminate constant updates
		if (Math.abs(position - lastPosition) < 100) {
			return;
		}
		
		lastPosition = position;
		
		// Story music players follow the position only while playing; simple players also follow
		// it while idle so upcoming sections get prepared.
		if (!(this.playing || this.simple))
			return;
		
		AudioTrackSection section = this.audioTrack.getSectionAt(position);
		if (section == null && !this.simple) {
			// Read before stop() clears it; completion is reported only if playback was running.
			boolean wasPlaying = playing;
			stop();
			if (wasPlaying) {
				handleCompletion(mediaPlayer, false);
			}
			return;
		}
			
		if (this.simple) {
			if (section == null) {
				if (this.playing) {
					stop();
					this.handleCompletion(mediaPlayer, false);
				}
				else {
					if (preparing)
						return;
					// when the next section is close it gets prepared but not played
					int index = this.audioTrack.getNextSectionStart(position);
					AudioTrackSection section2 = this.audioTrack.getSectionAt(index);
					// Prepares a section starting less than 500 ms ahead, unless it is the one
					// already loaded.
					if (index - position < 500 && section2 != this.currentSection) { // then it's probably a new section
						releasePlayer(false);
						prepareSection(index);
					}					
				}
			}
			else {
				// switch to the new section unless one is already being prepared
				if (this.currentSection != section && !preparing) {
					this.currentSection = null;
					releasePlayer(false);
					prepareSection(position);
				}
				else if (prepared && !this.playing) {
					this.start();					
				}
			}
		}
		
		if (section != null) {
			float volume = section.getVolumeAt((int)position);
			// The volume is only reapplied when the section curve moved more than 0.05 or the
			// multiplier changed; a curve of 0.8 with multiplier 0.5 sets 0.4 on both channels.
			if (Math.abs(this.currentVolume - volume) > 0.05f ||
					Math.abs(this.targetVolume - this.volume) > 0.05f) {
				this.currentVolume = volume;
				this.targetVolume = this.volume;
				volume *= this.volume;
				this.setVolume(volume, volume);
			}			
		}		
	}
	

}
