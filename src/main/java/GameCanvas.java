/*
 * Runs the game on a Canvas with its own thread. run loops: it counts level seconds, checks the
 * time limit, scrolls help text, repaints and sleeps so each frame takes at least frameDelay. The
 * integer state picks what paint draws and how keyPressed reacts, and some paint branches change
 * state themselves, such as the level-done branch that advances levelIndex and calls startLevel.
 * startLevel sets up the next level in the shared GameScreen and saves level, score and euros
 * through ScoreStore, which the constructor reads back to resume a saved game.
 */
import energy.MapView;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   int screenHeight = 160;
   public boolean gameRunning = false;
   int frameCounter = 0;
   boolean keyHeld = false;
   /**
    * Screen state: 0 intro, 1 menu, 2 playing, 3 game over, 4 level-done message, 9 score screen,
    * 10 pause, 48 to 52 prompts closed with OK, and 99 the scrolling end image.
    */
   public int state = 0;
   private int endImageY = 0;
   private Image endImage = null;
   public boolean infoShown = false;
   boolean started = false;
   /**
    * -99 marks no key, both here and in lastKey; drawFrame repeats heldKey only while it is not
    * -99.
    */
   int heldKey = -99;
   energyBusterMidlet midlet = null;
   ScoreStore storage = null;
   int lastKey = -99;
   Thread thread = null;
   GameScreen game = new GameScreen(this);
   public long lastFrameTime;
   private boolean firstRun;
   /**
    * The constructor replaces this with 40; run keeps frames at least this many milliseconds
    * apart.
    */
   private long frameDelay = 25L;
   /**
    * Holds the last time bonus so the level summary in state 52 can show it.
    */
   long timeBonus = 0L;
   public String popupText = "";
   public int euroSavings;
   public boolean bonusPending;
   boolean menuDrawn = false;
   int savedEuros = 0;
   String savedPrefix = "You have saved ";
   String totalSuffix = " in total!";
   String switchedOffMessage = "Already switched off";
   public int highscoreValue = 0;
   boolean finished;
   int mustStayOnCount = 0;

   /**
    * Reports the fixed screenHeight of 160 pixels instead of the display height; drawFrame uses it
    * to centre the level and the end screen uses it to clear and place its image.
    */
   public final int getHeight() {
      return this.screenHeight;
   }

   public GameCanvas(energyBusterMidlet midlet) {
      this.frameDelay = 40L;
      this.midlet = midlet;
      this.thread = new Thread(this);
      this.thread.start();
      this.storage = new ScoreStore();
      this.game.levelIndex = this.storage.loadLevel();
      this.lastFrameTime = System.currentTimeMillis();
      // A saved level above 0 means a game to resume: started skips the first-frame setup in
      // drawFrame, and firstRun makes startLevel load the saved score and euros instead of adding
      // a time bonus.
      if(this.game.levelIndex > 0) {
         this.started = true;
         this.game.score = 0;
         this.firstRun = true;
      }

      this.game.timedOut = false;
      this.game.score = 0;
      this.game.loadLayout("/layout.txt");
      this.startLevel();
      this.game.loadHighscores();
      this.game.soundMode = this.storage.loadSound();
   }

   public final void startLevel() {
      // Only a level index between 1 and levelCount - 1 is saved, so level 0 and the finished
      // state are never stored.
      if(this.game.levelIndex > 0 && this.game.levelIndex < this.game.levelCount) {
         this.storage.saveLevel(this.game.levelIndex);
      }

      // Cached map images are cleared and garbage collection requested before the new level's data
      // is loaded.
      MapView.clearImages();
      this.game.gameOver = false;
      System.gc();
      if(this.game.levelIndex < this.game.levelCount) {
         if(this.game.levelIndex != 0 && !this.firstRun) {
            // The bonus is the seconds left at the last action of the previous level, using that
            // level's timeLimit before it is replaced below; timeLimit 120 and lastActionTime 45
            // add 75 points.
            this.game.score = (int)(this.game.score + (this.game.timeLimit - this.game.lastActionTime));
            this.timeBonus = this.game.timeLimit - this.game.lastActionTime;
         }

         // A resumed or restarted game takes score and euros as stored at the last level start;
         // clearing firstRun lets later levels add their bonus again.
         if(this.firstRun) {
            this.firstRun = false;
            this.game.score = this.storage.loadLastScore();
            this.savedEuros = this.storage.loadEuros();
         }

         // elapsedSeconds and startTime restart so run counts the new level's seconds from zero.
         this.game.elapsedSeconds = 0L;
         this.game.startTime = System.currentTimeMillis();
         this.game.loadLevelInfo(this.game.levelIndex);
         this.game.initLevel();
         this.game.createPlayer();
         this.game.loadDevices();
         this.game.alertText = (String)this.game.levelInfo.get("alert");
         this.game.suckTimer = 0;
         this.game.alertTimer = 0;
         MapView.clearImages();
         System.gc();
         this.game.loadEnemies();
         // Start tile and time limit are read from levelInfo as decimal strings; Integer.parseInt
         // throws if one is not a number.
         int startX = Integer.parseInt((String)this.game.levelInfo.get("startX"));
         int startY = Integer.parseInt((String)this.game.levelInfo.get("startY"));
         this.game.timeLimit = Integer.parseInt((String)this.game.levelInfo.get("timelimit"));
         // The player entry is moved in the level before tileX and tileY change, because the move
         // uses the old position.
         this.game.level.moveEntry(this.game.player, this.game.player.tileX, this.game.player.tileY, 0, startX, startY, 0, false);
         this.game.player.facing = 1;
         this.game.player.tileX = startX;
         this.game.player.tileY = startY;
         this.game.centerView();
         // During the intro (state 0) introPhase counts the intro's own phases.
         if(this.state != 0) {
            this.game.introPhase = 3;
         }
         this.game.centerView();
         // Saving score and euros at every level start is what lets the constructor's resume path
         // restore them.
         this.storage.saveLastScore(this.game.score);
         this.storage.saveEuros(this.savedEuros);
      } else {
         // all levels done: add the remaining time and show the game over screen
         this.game.score = (int)(this.game.score + (this.game.timeLimit - this.game.lastActionTime));
         this.timeBonus = this.game.timeLimit - this.game.lastActionTime;
         // This also replaces the 52 that paint sets before calling startLevel, so after the last
         // level the game-over screen follows instead of the summary.
         this.state = 3;
         this.game.timedOut = false;
      }

   }

   protected final void keyPressed(int keyCode) {
      // Clearing menuDrawn makes paint draw the menu again after any key.
      this.menuDrawn = false;
      switch(this.state) {
      case 0:
      default:
         break;
      case 1:
         this.game.handleMenuKey(keyCode);
         break;
      case 2:
         // Back ends the level the same way as clearing it: lastActionTime fixes the time bonus,
         // and introPhase 5 keeps the level-done message up for five counted seconds.
         if(keyCode == this.game.keyBack || keyCode == this.game.keyBackAlt) {
            this.game.lastActionTime = this.game.elapsedSeconds;
            this.state = 4;
            this.game.introPhase = 5;
            this.game.playSound("/levelDone.mid", 1, 1);
         } else if(keyCode == this.game.keyPause) {
            // Pause mutes the sound; any key in state 10 restores game.volume and resumes play.
            this.state = 10;
            this.game.sound.setVolume(0);
            System.gc();
         }

         // Action, toggle and OK keys, and any key pressed while another is still held, go to
         // handleGameKey; every other key, back and pause included, is stored as heldKey.
         if(keyCode != this.game.keyAction && keyCode != this.game.keyActionAlt && keyCode != this.game.keyToggle && keyCode != this.game.keyToggleAlt && keyCode != this.game.keyOk && keyCode != this.game.keyOkAlt && !this.keyHeld) {
            // movement keys are repeated in drawFrame while held
            this.keyHeld = true;
            this.heldKey = keyCode;
            break;
         }

         this.game.handleGameKey(keyCode);
         break;
      case 3:
         // Any key leaves game over for the menu; totals restart at 0 and firstRun makes the
         // following startLevel take score and euros from storage.
         this.state = 1;
         this.started = true;
         this.firstRun = true;
         this.game.menuSelection = 0;
         this.game.switchedOffTotal = 0;
         this.game.suckedTotal = 0;
         this.startLevel();
         break;
      case 9:
         this.game.handleNameKey(keyCode);
         break;
      case 10:
         this.game.sound.setVolume(this.game.volume);
         this.state = 2;
         break;
      // States 48 to 52 keep their prompt until OK is pressed; 50 returns to the menu, the others
      // to play.
      case 48:
         if(keyCode == this.game.keyOk || keyCode == this.game.keyOkAlt) {
            this.state = 2;
            this.game.textShown = false;
         }
         break;
      case 49:
         if(keyCode == this.game.keyOk || keyCode == this.game.keyOkAlt) {
            this.state = 2;
            this.game.textShown = false;
         }
         break;
      case 50:
         if(keyCode == this.game.keyOk || keyCode == this.game.keyOkAlt) {
            this.state = 1;
            this.game.menuRedrawn = false;
            this.game.textShown = false;
         }
         break;
      case 51:
         if(keyCode == this.game.keyOk || keyCode == this.game.keyOkAlt) {
            this.state = 2;
            this.game.textShown = false;
         }
         break;
      case 52:
         if(keyCode == this.game.keyOk || keyCode == this.game.keyOkAlt) {
            // bonusPending sends the level summary on to the score screen instead of back to play;
            // the level totals are reset once the summary is closed.
            if(this.bonusPending) {
               this.state = 9;
               this.bonusPending = false;
            } else {
               this.state = 2;
            }

            this.game.textShown = false;
            this.game.switchedOffTotal = 0;
            this.game.suckedTotal = 0;
         }
      }

   }

   protected final void keyReleased(int keyCode) {
      // Releasing any key clears both remembered keys to -99, which stops held movement and help
      // scrolling.
      this.keyHeld = false;
      this.heldKey = -99;
      this.lastKey = -99;
   }

   protected final void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
         this.game.drawIntro(graphics);
         break;
      case 1:
         // The menu is drawn once per key press while animateMenu is 0, and on every frame while
         // it is not.
         if(!this.menuDrawn) {
            if(this.game.animateMenu == 0) {
               this.menuDrawn = true;
            }

            this.game.drawMainScreen(graphics);
         }
         break;
      case 2:
         // Without gameRunning, play falls back to the menu with menuSelection and screenState 4;
         // screenState 4 is the screen whose text run scrolls.
         if(!this.gameRunning) {
            if(!this.infoShown) {
               this.infoShown = true;
            }

            this.state = 1;
            this.game.menuSelection = 4;
            this.game.screenState = 4;
            break;
         }

         // Menu and intro images are released on the first frame of play; splashImage being null
         // shows this was done.
         if(this.game.splashImage != null) {
            this.game.splashImage = null;
            this.game.arrowLeftImage = null;
            this.game.arrowRightImage = null;
            this.game.logoImage = null;
            this.game.introImage = null;
         }

         // While suckTimer is above 0, only a 60 by 60 box around the player's position, offset by
         // suckDirX and suckDirY, is redrawn with the effect.
         if(this.game.introPending) {
            if(this.game.suckTimer <= 0) {
               this.drawFrame(graphics);
               this.game.drawGameHud(graphics);
               this.game.drawAlert(graphics);
               break;
            }

            graphics.setClip(this.game.player.screenX + this.game.suckDirX - 30, this.game.player.screenY + this.game.suckDirY - 30, 60, 60);
            this.game.drawEnemyEffect(this.game.player.screenX + this.game.suckDirX, this.game.player.screenY + this.game.suckDirY, 0, graphics);
         }
         break;
      case 3:
         this.game.drawGameOver(graphics);
         break;
      case 4:
         // run adds seconds to elapsedSeconds in state 4, and each one taken here lowers
         // introPhase, so introPhase 5 shows the message for about five seconds.
         if(this.game.elapsedSeconds > 0L) {
            this.game.elapsedSeconds = 0L;
            --this.game.introPhase;
         }

         if(this.game.introPhase > 0) {
            this.game.message = this.game.levelInfo.get("name").toString() + " geschafft!";
            this.game.drawMessage(graphics);
            break;
         }

         // state is set to 52 before startLevel so that, past the last level, startLevel can
         // replace it with the game-over state 3.
         ++this.game.levelIndex;
         this.state = 52;
         this.startLevel();
         break;
      case 9:
         this.game.drawScoreScreen(graphics);
         break;
      case 10:
         this.game.drawPauseScreen(graphics);
         break;
      case 48:
         this.game.drawPrompt(graphics, this.popupText, "");
         break;
      case 49:
         // The device name is the text after the first underscore; without one, indexOf gives -1
         // and the whole popupText is used.
         String deviceName = this.popupText.substring(this.popupText.indexOf("_") + 1);
         this.game.drawPrompt(graphics, deviceName + " $ vom Netz getrennt. \u00c2\u0141 " + this.euroSavings + " EUR $ pro Jahr gespart.", "");
         break;
      case 50:
         String text = "Zur Veröffentlichung Deines Highscores: $ " + this.highscoreValue + " Gib bitte folgenden Code auf www.highscores.example ein: $ " + this.game.codeText;
         this.game.drawPrompt(graphics, text, "");
         break;
      case 51:
         this.game.drawPrompt(graphics, this.switchedOffMessage, "");
         break;
      case 52:
         // layout[49][0] chooses between two versions of the summary that differ only in spacing
         // and separators.
         if(this.game.layout[49][0] != 0) {
            this.game.drawPrompt(graphics, this.game.suckedTotal + " Stromfresser entfernt. $ " + this.game.switchedOffTotal + " Geräte vom Netz getrennt. $ " + " $ Zeitbonus: " + this.timeBonus + " Punkte $ " + "Gesamtpunktzahl: " + this.game.score + " $  $ " + this.savedPrefix + this.savedEuros + this.totalSuffix, "");
         } else {
            this.game.drawPrompt(graphics, this.game.suckedTotal + " Stromfresser entfernt. $ " + this.game.switchedOffTotal + " Geräte vom Netz getrennt. " + " $ Zeitbonus: " + this.timeBonus + " Punkte $ " + "Gesamtpunktzahl: " + this.game.score + "  $ " + this.savedPrefix + this.savedEuros + this.totalSuffix, "");
         }
         break;
      case 99:
         // The end screen clears to black and draws endImage centred at endImageY, which run
         // lowers each frame so the image moves up.
         graphics.setColor(0);
         graphics.setClip(0, 0, graphics.getClipWidth(), this.getHeight());
         graphics.fillRect(0, 0, graphics.getClipWidth(), this.getHeight());
         graphics.drawImage(this.endImage, graphics.getClipWidth() / 2, this.endImageY, Graphics.TOP | Graphics.HCENTER);
      }

   }

   private void drawFrame(Graphics graphics) {
      // A game not started through the resume path shows the level name for three counted seconds
      // from its first frame.
      if(!this.started) {
         this.game.introPhase = 3;
         this.started = true;
         this.game.centerView();
      }

      this.game.level.paint(this.getWidth() / 2, this.getHeight() / 2, graphics);
      // Enemies and devices update every 24th frame; frameCounter runs from 0 to 23, so 0 comes
      // round every 24 frames.
      if(this.frameCounter % 24 == 0 && !this.game.player.moving) {
         this.game.updateEnemies();
         this.game.updateDevices();
      }

      // The level name stays up while introPhase is above 0, losing one for each second counted by
      // run.
      if(this.game.introPhase > 0) {
         if(this.game.elapsedSeconds > 0L) {
            this.game.elapsedSeconds = 0L;
            --this.game.introPhase;
         }

         this.game.message = this.game.levelInfo.get("name").toString();
         this.game.drawMessage(graphics);
      }

      // The level ends once no enemies remain and energyLoad is at most 5 * mustStayOnCount.
      if(this.game.energyLoad <= 5 * this.mustStayOnCount && this.game.enemies.size() == 0) {
         // The end condition starts the same level-done sequence as the back key, with
         // lastActionTime fixing the time bonus.
         this.game.lastActionTime = this.game.elapsedSeconds;
         this.state = 4;
         this.game.introPhase = 5;
         this.game.playSound("/levelDone.mid", 1, 1);
      }

      ++this.frameCounter;
      if(this.frameCounter > 23) {
         this.frameCounter = 0;
      }

      this.game.drawStarEffect(graphics);
      // heldKey moves the player only when no step is in progress and no intro, alert, suck or
      // star effect is running, so holding a key gives one step after another.
      if(this.heldKey != -99 && !this.game.player.moving && this.game.introPhase <= 0 && this.game.alertTimer <= 0 && this.game.suckTimer <= 0 && GameScreen.starTimer <= 0) {
         this.game.updateView();
         this.game.handleMoveKey(this.heldKey);
      }

      if(this.game.titleMusicStarted) {
         this.game.titleMusicStarted = false;
      }

   }

   public final void run() {
      Thread current = Thread.currentThread();

      // The loop ends once thread is set to null, which the end sequence does after the image has
      // scrolled away.
      while(current == this.thread) {
         long now;
         long elapsed;
         long sleepTime;
         if(this.state == 99) {
            // scroll the end image upwards, then quit once it has left the screen
            --this.endImageY;
            this.repaint();
            this.serviceRepaints();
            now = System.currentTimeMillis();
            elapsed = now - this.lastFrameTime;
            // Sleep tops each frame up to frameDelay, at least 5 ms: with 40, a 32 ms frame sleeps
            // 8 ms, a 38 ms frame sleeps 5 and a 45 ms frame does not sleep.
            if(elapsed < this.frameDelay) {
               sleepTime = this.frameDelay - elapsed;
               if(sleepTime < 5L) {
                  sleepTime = 5L;
               }

               try {
                  Thread.sleep(sleepTime);
               } catch (InterruptedException e) {
               }
            }

            Thread.yield();
            this.lastFrameTime = System.currentTimeMillis();
            // The game ends once the image's bottom is more than 2 pixels above the top; for a
            // 100-pixel image that is when endImageY drops below -102.
            if(this.endImageY < -this.endImage.getHeight() - 2) {
               this.thread = null;
               this.game.sound.release();
               this.game.sound = null;
               this.game = null;
               this.storage = null;
               this.midlet.notifyDestroyed();
            }
            continue;
         }

         // count the level time only while playing
         if(this.state != 2 && this.state != 4) {
            this.game.startTime = System.currentTimeMillis();
         } else if(System.currentTimeMillis() - this.game.startTime > 1000L) {
            ++this.game.elapsedSeconds;
            this.game.startTime = System.currentTimeMillis();
         }

         // Checked in every state, but elapsedSeconds grows only in states 2 and 4; with timeLimit
         // 120 the game ends at elapsedSeconds 121.
         if(this.game.timeLimit - this.game.elapsedSeconds < 0L) {
            this.game.timedOut = true;
            this.state = 3;
         }

         // On menu screen state 4, a scroll key in lastKey moves helpScroll by scrollStep each
         // frame: up only while it is below 0, down only while it is above scrollStep minus
         // textOffset.
         if(this.state == 1 && this.game.screenState == 4) {
            if(this.lastKey == this.game.keyScrollUp || this.lastKey == this.game.keyScrollUpAlt) {
               if(this.game.helpScroll < 0) {
                  this.game.helpScroll += this.game.scrollStep;
                  this.game.menuRedrawn = false;
               }
            } else if(this.lastKey == this.game.keyScrollDown || this.lastKey == this.game.keyScrollDownAlt) {
               if(this.game.helpScroll > -this.game.textOffset + this.game.scrollStep) {
                  this.game.helpScroll -= this.game.scrollStep;
                  this.game.menuRedrawn = false;
               }
            }
         }

         this.repaint();
         this.serviceRepaints();
         now = System.currentTimeMillis();
         elapsed = now - this.lastFrameTime;
         // Same frame pacing as the end screen.
         if(elapsed < this.frameDelay) {
            sleepTime = this.frameDelay - elapsed;
            if(sleepTime < 5L) {
               sleepTime = 5L;
            }

            try {
               Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }
         }

         Thread.yield();
         this.lastFrameTime = System.currentTimeMillis();
         // finished switches to the end screen and places endImage 2 pixels below the bottom so it
         // scrolls up into view; a failed load only prints the stack trace.
         if(this.finished) {
            this.state = 99;
            this.endImageY = this.getHeight() + 2;

            try {
               this.endImage = Image.createImage("/end.png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }
}
