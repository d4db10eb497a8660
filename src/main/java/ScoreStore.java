/*
 * Keeps the game's saved values in MIDP record stores: euros, level, sound and lastscore hold one
 * decimal text record each, and high holds ten records of the form NAME+score. Every save deletes
 * its store and adds fresh records, so record 1 holds the latest value. Every load reads into the
 * shared 100-byte buffer, parses the text and falls back to a default when a store, record or
 * number is missing. The constructor seeds the stores on first start.
 */
import javax.microedition.rms.RecordStore;

public final class ScoreStore {
   /**
    * Shared by every load; a record longer than 100 bytes makes getRecord throw, and the load
    * returns its default.
    */
   byte[] buffer = new byte[100];
   String[] highScores = new String[10];
   int level;
   RecordStore store = null;
   String lastText = "";

   public ScoreStore() {
      this.loadAll();
   }

   private void openStore(String name) {
      try {
         // Passing true creates the store when it does not exist; on failure store keeps its
         // previous value.
         this.store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         System.out.println("errore RS apertura" + name);
      }

   }

   private void closeStore() {
      try {
         this.store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("errore RS chiusura");
      }

   }

   private void deleteStore(String name) {
      try {
         // listRecordStores gives null when the MIDlet has no stores; deleting a name that does
         // not exist throws and is caught here.
         if(RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore(name);
         }
      } catch (Exception e) {
         System.out.println("error deleting " + name);
      }

   }

   public final int loadEuros() {
      this.openStore("euros");
      int value = 0;

      try {
         // Record 1 is the only record saveEuros writes; a missing store, record or number gives
         // 0.
         int length = this.store.getRecord(1, this.buffer, 0);
         this.lastText = new String(this.buffer, 0, length);
         value = Integer.parseInt(this.lastText);
         System.out.println("Read Stored " + value);
      } catch (Exception e) {
         System.out.println("errore getEuro " + e);
      }

      this.closeStore();
      return value;
   }

   /**
    * Records are numbered from 1, so entry i is record i + 1. Any missing record or one without a
    * '+' becomes "ENERGY+0", so every entry can be handed to parseScore.
    */
   public final String[] loadHighScores() {
      this.openStore("high");

      for(int i = 0; i < 10; ++i) {
         try {
            int length = this.store.getRecord(i + 1, this.buffer, 0);
            this.lastText = new String(this.buffer, 0, length);
            this.highScores[i] = this.lastText;
            if(this.highScores[i].indexOf("+") < 0) {
               this.highScores[i] = "ENERGY+0";
            }
         } catch (Exception e) {
            this.highScores[i] = "ENERGY+0";
         }
      }

      this.closeStore();
      return this.highScores;
   }

   public final int loadLevel() {
      this.openStore("level");

      try {
         int length = this.store.getRecord(1, this.buffer, 0);
         this.lastText = new String(this.buffer, 0, length);
         // On failure level keeps its last value, which is 0 before any successful load or save.
         this.level = Integer.parseInt(this.lastText);
      } catch (Exception e) {
      }

      this.closeStore();
      return this.level;
   }

   public final int loadSound() {
      this.openStore("sound");
      int value = 0;

      try {
         int length = this.store.getRecord(1, this.buffer, 0);
         this.lastText = new String(this.buffer, 0, length);
         // Parsed as an integer, although saveSound stores whatever text it is given; text that is
         // not a number gives 0.
         value = Integer.parseInt(this.lastText);
      } catch (Exception e) {
      }

      this.closeStore();
      return value;
   }

   // returns the number after the '+' of an entry like "NAME+123", or 0 without '+'
   public final int parseScore(String entry) {
      int pos = 0;
      String digits = "";

      while(pos < entry.length() && entry.charAt(pos) != '+') {
         ++pos;
      }

      if(pos == entry.length()) {
         return 0;
      } else {
         // The loop starts one past the '+'; "ENERGY+0" gives 0, while a '+' at the end leaves
         // digits empty and Integer.parseInt throws NumberFormatException.
         for(++pos; pos < entry.length(); ++pos) {
            digits = digits + entry.charAt(pos);
         }

         return Integer.parseInt(digits);
      }
   }

   public final int loadLastScore() {
      this.openStore("lastscore");
      int value = 0;

      try {
         int length = this.store.getRecord(1, this.buffer, 0);
         this.lastText = new String(this.buffer, 0, length);
         value = Integer.parseInt(this.lastText);
      } catch (Exception e) {
         System.out.println("errore getScore " + e);
      }

      this.closeStore();
      return value;
   }

   private void loadAll() {
      this.openStore("high");

      try {
         // An empty high store means first start: ten "---" entries, which loadHighScores later
         // reads as ENERGY+0, and level 0 are written.
         if(this.store.getNumRecords() < 1) {
            // first start: create empty highscore and level stores
            for(int i = 0; i < 10; ++i) {
               this.highScores[i] = "---";
            }

            this.level = 0;
            this.closeStore();
            this.openStore("level");
            this.closeStore();
            this.saveHighScores(this.highScores);
            this.saveLevel(this.level);
            return;
         }
      } catch (Exception e) {
         // If getNumRecords throws, the normal load below still runs.
         System.out.println("LoadAll error");
      }

      this.closeStore();
      this.highScores = this.loadHighScores();
      this.level = this.loadLevel();
   }

   public final void saveEuros(int euros) {
      this.deleteStore("euros");
      this.openStore("euros");
      this.lastText = "" + euros;

      try {
         this.store.addRecord(this.lastText.getBytes(), 0, this.lastText.length());
      } catch (Exception e) {
         System.out.println("saveEuro error " + e);
      }

      this.closeStore();
   }

   public final void saveHighScores(String[] highScores) {
      // The given array is kept as highScores, and entry i becomes record i + 1 of the fresh
      // store; at least ten entries are needed.
      this.highScores = highScores;
      this.deleteStore("high");
      this.openStore("high");

      for(int i = 0; i < 10; ++i) {
         this.lastText = highScores[i];

         try {
            this.store.addRecord(this.lastText.getBytes(), 0, this.lastText.length());
         } catch (Exception e) {
            System.out.println("saveHighscore error " + e);
         }
      }

      this.closeStore();
   }

   public final void saveLevel(int level) {
      this.level = level;
      this.deleteStore("level");
      this.openStore("level");
      this.lastText = "" + level;

      try {
         this.store.addRecord(this.lastText.getBytes(), 0, this.lastText.length());
      } catch (Exception e) {
         System.out.println("saveLevel error " + e);
      }

      this.closeStore();
   }

   public final void saveSound(String soundType) {
      this.deleteStore("sound");
      this.openStore("sound");

      try {
         this.store.addRecord(soundType.getBytes(), 0, soundType.length());
      } catch (Exception e) {
         System.out.println("soundType saving error " + e);
      }

      this.closeStore();
   }

   public final void saveLastScore(int score) {
      this.deleteStore("lastscore");
      this.openStore("lastscore");
      this.lastText = "" + score;

      try {
         this.store.addRecord(this.lastText.getBytes(), 0, this.lastText.length());
      } catch (Exception e) {
         System.out.println("saveScore error " + e);
      }

      this.closeStore();
   }
}
