/*
 * Plays one MIDI resource at a time through a single Player: playTrack stops the current track,
 * builds and prefetches a new player with the loop count, starts it and applies the stored volume.
 * Every step catches and ignores its own exceptions.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   Player player = null;
   boolean enabled = true;
   int volume = 70;
   boolean playing = false;

   public final void playTrack(String resource, int loopCount) {
      try {
         this.stopPlayback();
         // createPlayer and startPlayback do nothing unless enabled, so it is set first.
         this.enabled = true;
         this.createPlayer(resource, loopCount);
         this.startPlayback();
         this.setVolume(this.volume);
      } catch (Exception e) {
      }

   }

   private void createPlayer(String resource, int loopCount) {
      try {
         if(this.enabled) {
            if(this.player != null) {
               // The previous player is closed before being replaced.
               this.player.close();
            }

            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
            this.player.prefetch();
            this.player.setLoopCount(loopCount);
            this.setVolume(this.volume);
         }
      } catch (Exception e) {
      }

   }

   public final void release() {
      this.stopPlayback();
      if(this.player != null) {
         this.player.close();
      }

   }

   private void startPlayback() {
      try {
         // playing blocks a second start and tells stopPlayback whether stop is needed.
         if(this.enabled && !this.playing && this.player != null) {
            this.player.start();
            this.playing = true;
         }
      } catch (Exception e) {
      }

   }

   public final void stopPlayback() {
      try {
         if(this.player != null && this.playing) {
            this.player.stop();
         }

         this.playing = false;
      } catch (Exception e) {
      }

   }

   public final void setVolume(int volume) {
      try {
         if(this.player != null) {
            VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
            control.setLevel(volume);
            // volume is stored even without a player, so createPlayer and playTrack apply it to
            // the next one.
            this.volume = volume;
         } else {
            this.volume = volume;
         }
      } catch (Exception e) {
      }

   }
}
