import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the game reads into one output directory (the jar root):
 * /lang, /text__en.txt, /text__de.txt, /font, /snd, /saves, the title, language and arrow images,
 * logo_d.bin + logo_r0.bin, d.bin + r0.bin and the placeholder images /<id>.png they name.
 *
 * Run: java src/build/DataBuilder.java <outputDir>
 *
 * All numbers are big-endian. Images are plain one-colour placeholders. Formats and the id layout
 * are described in the comments of each writer below.
 */
public class DataBuilder {

    static File out;

    public static void main(String[] args) throws IOException {
        // The first argument is the output directory; without it, args[0] throws before anything
        // is written.
        out = new File(args[0]);
        // The result of mkdirs is not checked; a directory that cannot be made shows up as an
        // exception on the first save.
        out.mkdirs();
        writeLang();
        writeTexts("en");
        writeTexts("de");
        writeFont();
        writeSounds();
        writeImages();
        writeLogoPackage();
        writeMainPackage();
        writeCheatSaves();
    }

    // ------------------------------------------------------------------------------------------
    // /lang: short count + language codes (UTF), then (key, value) UTF pairs up to the end.

    static final String[] LANGS = {"en", "de"};
    static final String HOST = "http://localhost:8080";

    static void writeLang() throws IOException {
        Bin b = new Bin();
        // A short count plus the codes. The key/value pairs that follow have no count, so they run
        // to the end of the file.
        b.strings(LANGS);
        b.utf("portalURL").utf(HOST + "/portal");
        // CommunityUrl appends "=<32 hex guid>&l=<lang>&s=<checksum+score>".
        b.utf("communityURL").utf(HOST + "/community?guid");
        // The "demo" key keeps the 5-minute demo in force; its value is not read.
        b.utf("demo").utf("on");
        b.utf("demoMsg__en").utf("The demo time is over. Get the full game to play on.");
        b.utf("demoMsg__de").utf("Die Demozeit ist abgelaufen. Hol dir das ganze Spiel, um weiterzuspielen.");
        b.utf("demoURL__en").utf(HOST + "/demo");
        b.utf("demoURL__de").utf(HOST + "/demo");
        b.save("lang");
    }

    // ------------------------------------------------------------------------------------------
    // /text__<lang>.txt: short n + n UTF (Localization.texts), then exactly 317 blocks, each
    // short m + m UTF (Localization.textBlocks). Block k is TextResource 55 + k.

    static final int BLOCKS = 317;
    static String lang;

    /** Picks the English or German text for the language being written. */
    static String t(String en, String de) {
        // lang is set by writeTexts, so t() may only run inside it. Called earlier, lang is null
        // and equals throws.
        return lang.equals("de") ? de : en;
    }

    static void writeTexts(String language) throws IOException {
        // Every t() call made by texts() and textBlocks() reads this value.
        lang = language;
        Bin b = new Bin();
        b.strings(texts());
        String[][] blocks = textBlocks();
        for (String[] block : blocks) {
            b.strings(block);
        }
        b.save("text__" + language + ".txt");
    }

    /** Localization.texts, by index. */
    static String[] texts() {
        return new String[] {
            t("Play with sound?", "Mit Ton spielen?"),                       // 0 sound question (1002)
            t("Yes", "Ja"),                                                    // 1 left soft key
            t("No", "Nein"),                                                   // 2 right soft key
            t("Loading...", "Lade..."),                                        // 3 loading bar caption
            t("Back", "Zurück"),                                               // 4 portal screen, right key
            t("Open", "Öffnen"),                                               // 5 portal screen left key; demo-over "open demo URL"
            t("Portal", "Portal"),                                             // 6 main menu portal entry
            t("Visit the portal for more games.", "Besuche das Portal für mehr Spiele."), // 7 portal page ('#' field 0)
            t("Score", "Punkte"),                                              // 8 score screen label
            t("Submit with the left soft key or fire.", "Senden mit linker Softtaste oder Feuer."), // 9 submit hint
            t("Submit", "Senden"),                                             // 10 soft key 8 (submit)
            t("Play", "Spielen"),                                              // 11 demo intro, left soft key
            "",                                                                // 12 not read
            t("More", "Mehr"),                                                 // 13 demo intro, right soft key
            "",                                                                // 14 not read
            t("More games are waiting for you.", "Weitere Spiele warten auf dich."), // 15 more-games page
        };
    }

    static String[][] textBlocks() {
        String[][] b = new String[BLOCKS][];
        // Every block starts empty so an unset id still writes a short 0 count. writeTexts must
        // emit exactly BLOCKS blocks, and a null entry would fail in strings().
        for (int k = 0; k < BLOCKS; k++) {
            b[k] = new String[0];
        }
        // res 55: main UI, '#'-separated fields, by index
        block(b, 55,
            t("Play#Mini games#Options#Portal#Score#Help#About#Exit",
              "Spielen#Minispiele#Optionen#Portal#Punkte#Hilfe#Info#Ende"),   // 0 main menu (8)
            t("Continue#New game", "Weiter#Neues Spiel"),                      // 1 mode menu
            "", "",                                                            // 2, 3 not read
            t("Sound on#Sound off#Language", "Ton an#Ton aus#Sprache"),        // 4 settings rows
            t("Select#Yes#Back#Status#Menu#Skip#Exit#No",
              "Wählen#Ja#Zurück#Status#Menü#Weiter#Ende#Nein"),                // 5 soft keys 0..7 (3: board status menu)
            "",                                                                // 6 not read
            t("Press any key", "Drücke eine Taste"),                           // 7 title prompt
            "", "",                                                            // 8, 9 not read
            t("Start a new game? The saved game will be lost.",
              "Neues Spiel beginnen? Der Spielstand geht verloren."),          // 10 overwrite confirm
            t("Do you really want to quit?", "Willst du wirklich aufhören?"),  // 11 exit confirm
            t("Item lost#Done!#New item#Bonus", "Gegenstand weg#Geschafft!#Neuer Gegenstand#Bonus"), // 12 script captions
            t("Resume#Sound#Help#Quit", "Weiter#Ton#Hilfe#Beenden"),           // 13 pause rows
            t("Pause#Sound", "Pause#Ton"),                                     // 14 pause titles
            t("Walk with the arrow keys. Press fire to talk. Mini games: hit the arrows in time, remember the boosters.",
              "Laufe mit den Pfeiltasten. Feuer zum Reden. Minispiele: Pfeile im Takt treffen, Booster merken."), // 15 help
            t("A small test build|#|Made from placeholder data.",
              "Eine kleine Testversion|#|Aus Platzhalter-Daten gebaut."),     // 16 about (field 0, version, field 1)
            "",                                                                // 17 not read
            t("Score: ", "Punkte: "),                                           // 18 score label
            t("Back to the main menu? Your progress is saved.",
              "Zurück zum Hauptmenü? Dein Fortschritt wird gespeichert."),     // 19 quit confirm
            t("Dance#Memory#Records", "Tanz#Gedächtnis#Rekorde"),              // 20 level menu
            t("Easy#Normal#Hard", "Leicht#Normal#Schwer"),                     // 21 difficulties (<= 4)
            t("New record!", "Neuer Rekord!"));                                // 22 new record
        String[] maps = new String[MAP_COUNT];                                 // res 56: map names, one per map
        for (int m = 0; m < MAP_COUNT; m++) {
            // Gives "Room 0" .. "Room 14", one per Stage.
            maps[m] = t("Room ", "Raum ") + m;
        }
        block(b, 56, maps);
        block(b, 57,                                                           // res 57: side descriptions
            t("Mia: a quiet girl who loves to dance.", "Mia: ein stilles Mädchen, das gern tanzt."),
            t("Leo: a curious boy with a good memory.", "Leo: ein neugieriger Junge mit gutem Gedächtnis."));
        block(b, 59, t("Coins", "Münzen"), t("Notes", "Noten"), t("Stars", "Sterne"));   // counterLabels (Actor.counters)
        block(b, 60, t("Focus", "Fokus"), t("Memory", "Gedächtnis"), t("Logic", "Logik"),
            t("Calm", "Ruhe"), t("Rhythm", "Rhythmus"), t("Grace", "Anmut"));          // stat names: puzzle 0..3, rhythm 4..5
        block(b, 61, "Mia", "Leo", "Ada", "Tom");                              // characters (0 = side 0, 1 = side 1)
        block(b, 62, "-",                                                      // config: [0] unused field count
            t("Letter#Photo", "Brief#Foto"),                                   // [1] countA fields
            t("Ticket#Badge#Key", "Ticket#Abzeichen#Schlüssel"));              // [2] countB fields (Actor.itemFlags, icons 452)
        block(b, 134, t("Garden", "Garten"), t("Hall", "Halle"), t("Roof", "Dach")); // boardNames (boardMarks)
        block(b, 155, t("Night falls. Mia sleeps until morning.", "Es wird Nacht. Mia schläft bis zum Morgen."),
                      t("Night falls. Leo sleeps until morning.", "Es wird Nacht. Leo schläft bis zum Morgen.")); // infoTexts: night text by side (MapScreen)
        block(b, 330,                                                          // puzzle questions
            t("Which booster was in the marked cell?", "Welcher Booster war im markierten Feld?"),
            t("How many", "Wie viele"),
            t("Which booster was not shown?", "Welcher Booster wurde nicht gezeigt?"),
            t("Which booster was shown most often?", "Welcher Booster kam am häufigsten vor?"),
            t("were shown?", "wurden gezeigt?"));
        block(b, 366, t("Talk to everyone.", "Sprich mit allen."), t("Talk to everyone.", "Sprich mit allen.")); // hintTexts by side (not read yet)
        block(b, 367, "Mia", "Leo", "Ada", "Tom");                             // display names (by side or unit id)
        // Indices 315 and 316 would be res 370 and 371, which the main package uses for booster
        // sheets. These two blocks are therefore set by index rather than through block(), and
        // they have no TextResource record.
        b[315] = new String[] {t("Miss", "Daneben"), t("Good", "Gut"), t("Perfect", "Perfekt")}; // rhythm judge texts
        b[316] = new String[] {t("This is the demo. You can play for 5 minutes.",
                                 "Dies ist die Demo. Du kannst 5 Minuten spielen.")};            // demo intro
        storyBlocks(b);
        return b;
    }

    /** Sets the block of TextResource id res (block res - 55). */
    static void block(String[][] b, int res, String... lines) {
        // The index is res - 55, so res must lie in 55..371. A later call for the same res
        // replaces the earlier lines.
        b[res - 55] = lines;
    }

    /**
     * STORY DIALOGUE. Opcodes 7, 8 and 21 read TextResource 55 + N; opcode 7 entries are
     * "speakerId#text" (speaker == side: the player speaks). Free TextResource ids: 66..133,
     * 135..154, 156..329 and 331..365; a map's Stage must list the ids its events read (mapTexts).
     */
    static void storyBlocks(String[][] b) {
        // side 1 (Leo): map 0, then map 1
        block(b, 63, t("2#Hi Leo! Nice day for a walk.", "2#Hallo Leo! Schöner Tag für einen Spaziergang."),
                     t("1#Hello Ada!", "1#Hallo Ada!"));                          // map 0: talk to Ada
        block(b, 66, t("-#-#-#-#A new day begins in the garden.", "-#-#-#-#Ein neuer Tag beginnt im Garten."));  // op 21
        block(b, 67, t("2#Leo, I lost the key to the hall.", "2#Leo, ich habe den Hallenschlüssel verloren."));
        block(b, 68, t("2#Will you help me?", "2#Hilfst du mir?"), t("Yes", "Ja"), t("No", "Nein"));      // op 8
        block(b, 69, t("2#Thank you! Here is a spare key.", "2#Danke! Hier ist ein Ersatzschlüssel."),
                     t("1#The hall door is to the east.", "1#Die Hallentür ist im Osten."));
        block(b, 70, t("2#Maybe later, then.", "2#Dann vielleicht später."));
        block(b, 71, t("2#You are back! What a day.", "2#Du bist zurück! Was für ein Tag."),
                     t("1#See you tomorrow, Ada.", "1#Bis morgen, Ada."));            // ending
        block(b, 72, t("3#Welcome to the hall, Leo!", "3#Willkommen in der Halle, Leo!"),
                     t("3#Come and talk to me when you are ready.", "3#Sprich mich an, wenn du bereit bist."));
        block(b, 73, t("3#Let's dance!", "3#Lass uns tanzen!"));
        block(b, 74, t("3#Now a memory game.", "3#Jetzt ein Gedächtnisspiel."));
        block(b, 75, t("-#-#-#-#You help in the hall until late.", "-#-#-#-#Du hilfst bis spät in der Halle."));
        // side 0 (Mia): map 14, then map 11
        block(b, 65, t("2#Welcome to the hall, Mia.", "2#Willkommen in der Halle, Mia."),
                     t("0#Thanks, Ada! Where is Tom?", "0#Danke, Ada! Wo ist Tom?"),
                     t("2#In the garden room.", "2#Im Gartenraum."));                // map 14
        block(b, 64, t("3#Hello Mia! Ready to dance?", "3#Hallo Mia! Bereit zum Tanzen?"),
                     t("0#Always, Tom!", "0#Immer, Tom!"));                       // map 11: the end
    }

    // ------------------------------------------------------------------------------------------
    // /font: short n, then n x (int offset, byte face, byte style, byte size). Unused by drawing.

    static void writeFont() throws IOException {
        Bin b = new Bin();
        // One entry: offset 0, face 0, style 0, size 8.
        b.s(1).i(0).b(0).b(0).b(8);
        b.save("font");
    }

    // ------------------------------------------------------------------------------------------
    // /snd: short count, then per entry: byte type 4, short len, len bytes of media + 1 byte MIME
    // index (0 = audio/midi), short k, k bytes sound ids (0..3), short 0.
    // Sound ids: playTrack(mode) plays id 2, 3, 0, 1 for mode 0..3; Game uses mode 2 (menu) and 3 (board).

    static void writeSounds() throws IOException {
        Bin b = new Bin();
        // Must equal the number of sound() calls below.
        b.s(2);
        // playTrack mode 2 plays id 0 and mode 3 plays id 1. The menu tune therefore serves Game's
        // menu mode and the board tune its board mode.
        sound(b, midi(new int[] {60, 64, 67, 72, 67, 64}), 0, 2);   // menu tune: ids 0 and 2
        sound(b, midi(new int[] {57, 60, 64, 62, 60, 55}), 1, 3);   // board tune: ids 1 and 3
        b.save("snd");
    }

    static void sound(Bin b, byte[] media, int... ids) {
        // Entry type 4, the media length as a short, the MIDI bytes, then MIME index 0.
        b.b(4).s(media.length).raw(media).b(0);
        b.s(ids.length);
        for (int id : ids) {
            b.b(id);
        }
        b.s(0);
    }

    /** A format-0 MIDI file playing the notes as quarter notes on a piano. */
    static byte[] midi(int[] notes) {
        Bin track = new Bin();
        // 0x07A120 = 500000 microseconds per quarter note, which is 120 beats per minute.
        track.raw(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});  // tempo 500000 us
        track.raw(new byte[] {0, (byte) 0xC0, 0});                                  // program 0
        for (int n : notes) {
            track.raw(new byte[] {0, (byte) 0x90, (byte) n, 96});
            // Delta 0x60 = 96 ticks, one quarter note at the header's division of 96. Note-off is
            // 0x80 with velocity 0.
            track.raw(new byte[] {0x60, (byte) 0x80, (byte) n, 0});                 // 96 ticks later
        }
        // The track must end with this end-of-track meta event.
        track.raw(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        byte[] body = track.bytes();
        Bin m = new Bin();
        // Header length 6, format 0, one track, 96 ticks per quarter. Changing the division
        // changes every note length.
        m.raw("MThd".getBytes()).i(6).s(0).s(1).s(96);
        // The track length must count the whole body, including the end-of-track event.
        m.raw("MTrk".getBytes()).i(body.length).raw(body);
        return m.bytes();
    }

    // ------------------------------------------------------------------------------------------
    // Loose images: language list, title, settings arrows.

    static void writeImages() throws IOException {
        save("right_wrong.png", png(48, 16, 0x2E8B57));
        save("lArrow.png", png(8, 10, 0xFFFFFF));
        save("rArrow.png", png(8, 10, 0xFFFFFF));
        int[] colours = {0x3366CC, 0xCC3333};
        for (int i = 0; i < LANGS.length; i++) {
            byte[] label = png(60, 14, colours[i]);
            Bin b = new Bin();
            // The label length goes out as a short before the PNG bytes.
            b.s(label.length).raw(label);                      // /lp__<code>: 2-byte length + PNG
            b.save("lp__" + LANGS[i]);
            save("spl__" + LANGS[i] + ".png", png(240, 120, colours[i]));   // title image
        }
    }

    // ------------------------------------------------------------------------------------------
    // Packages. A descriptor <name>.bin is: int L, then L bytes = int packageCount, int size per
    // package, int resourceCount, int offset per resource (into the joined packages). A record is
    // one type byte followed by its body. Records requested while loading (sprite images named
    // by a SpriteLayer, a Stage's event table and texts) must have higher ids than the requester.

    // Loader slots (main: Game.initLoaders; logo: only 1, 2 and 7 exist)
    static final int SEQUENCE = 0, FRAMES = 1, IMAGE = 2, EVENT_LAYER = 3, PNG = 4, STAGE = 5,
                     OBJECTS = 6, TEXT = 7, GRID = 8;

    /**
     * Logo package: 0 demo-screen texts (entries 0 and 2 are replaced at run time), 1 unused text,
     * 2 loading text + exit confirm, 3 logo animation (35 frames), 4 unused, 5 the logo image
     * (inline PNG: SpriteImage.useResourceNames is false for logo packages).
     */
    static void writeLogoPackage() throws IOException {
        // Records 0..4 are fixed, so the logo image becomes id 5, above FrameSet 3, which names
        // it.
        Pkg p = new Pkg(false, 5);
        p.put(0, TEXT, texts("(demo intro)", "-", "(demo over)"));
        p.put(1, TEXT, texts("-"));
        p.put(2, TEXT, texts("Loading...", "Quit the game?"));
        int logo = p.image(120, 40, 0xFFFFFF);
        // Offset -60, -20 is half of the 120 x 40 logo, which centres it on the draw point.
        p.put(3, FRAMES, frameSet(anim(35, logo, -60, -20)));
        p.put(4, FRAMES, frameSet());
        p.write("logo_d", "logo_r");
    }

    // --- main package id layout -----------------------------------------------------------------
    static final int MAP_COUNT = 15;        // maps 0..14 = Stage 1..15; side 1 starts on 0, side 0 on 11 (intro on 14)
    static final int EVENTS = 23;           // ObjectLoader 23 + map: each map's event table
    static final int SLOT_COUNT = 2;        // slot 0 belongs to side 1, slot 1 to side 0 (slotStart 1)
    static final int SLOT_START = 1;        // ObjectLoader 23 + MAP_COUNT + slot: global event tables
    static final int CHARACTERS = 4;        // = entries of res 61
    static final int IMAGES = 910;          // SpriteImage records (and /<id>.png) from here up

    /**
     * Main package (d.bin + r0.bin). Ids not declared here get an empty FrameSet.
     */
    static void writeMainPackage() throws IOException {
        // Image ids start at 910, above every fixed id (the grids end at 909). This keeps each
        // SpriteImage above the FrameSet or EventLayer that requests it.
        Pkg p = new Pkg(true, IMAGES);
        p.put(0, SEQUENCE, sequenceTable());
        for (int map = 0; map < MAP_COUNT; map++) {
            p.put(1 + map, STAGE, stage(map));
            // Event table id 23 + map must match the short that stage() writes first. Stage ids
            // 1..15 stay below every event table and text they request.
            p.put(EVENTS + map, OBJECTS, objects(mapEvents(map)));
        }
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // Slots take ids 38 and 39, right after the 15 map tables.
            p.put(EVENTS + MAP_COUNT + slot, OBJECTS, objects(slotEvents(slot)));
        }
        // Texts: a TextResource >= 55 shows textBlocks[id - 55]; the stored strings are dropped.
        for (int id = 55; id <= 369; id++) {
            p.put(id, TEXT, texts(""));
        }
        sprites(p);
        grids(p);
        p.write("d", "r");
    }

    /**
     * Resource 0: one KeyTable per TileData length (0 IntPair, 1 Cell, 2 Item, 3 MovingUnit).
     * Each is keyed on value 0 and gives (FrameSet id, animation):
     * IntPair kind 0 floor, 1 wall, 2 obstacle -> 411 anim 0..2; Cell/Item first 0..15 -> 439 anim first
     * (first < CHARACTERS are the characters); MovingUnit -> 411 anim 3 (door marker).
     */
    static byte[] sequenceTable() {
        Bin b = new Bin();
        // Four tables in TileData length order 0..3, matching the record kinds of the stage()
        // layers.
        b.s(4);
        keyTable(b, 3, 411, 0, 1);
        // Cell and Item share this table, so the first 4 entries of 439 draw the characters.
        keyTable(b, 16, 439, 0, 1);
        keyTable(b, 16, 439, 0, 1);
        keyTable(b, 16, 411, 3, 0);
        return b.bytes();
    }

    /** KeyTable: u8 key count, keys, short entry count, entries (compact frameSet, compact anim). */
    static void keyTable(Bin b, int values, int frameSet, int firstAnim, int animStep) {
        // One key, then `values` entries; entry v points at frameSet with animation firstAnim + v
        // * animStep. Example: 3 values on 411 from 0 step 1 give anims 0, 1, 2, and 16 values on
        // 411 from 3 step 0 give anim 3 for all.
        b.b(1).s(values).s(values);
        for (int v = 0; v < values; v++) {
            b.compact(frameSet).compact(firstAnim + v * animStep);
        }
    }

    /** Placeholder FrameSets and EventLayers for every sprite id the code draws. */
    static void sprites(Pkg p) {
        // puzzle: 370..373 booster sheets (rows 0..5 = booster types), 374 board pieces
        int[] boosterColours = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0x00ACC1};
        byte[][] boosters = new byte[6][];
        for (int i = 0; i < 6; i++) {
            boosters[i] = anim(1, p.image(24, 24, boosterColours[i]), 2, 2);
        }
        for (int id = 370; id <= 373; id++) {
            p.put(id, FRAMES, frameSet(boosters));
        }
        p.put(374, FRAMES, frameSet(
            anim(1, p.image(28, 28, 0xD7CCC8), 0, 0),     // 0 cell
            anim(1, p.image(28, 3, 0xFFFFFF), 0, 25),     // 1 cursor
            anim(1, p.image(28, 4, 0x00C853), 0, 24),     // 2 correct
            anim(1, p.image(28, 4, 0xD50000), 0, 24),     // 3 wrong
            anim(0, 0, 0, 0),                             // 4 not drawn
            anim(1, p.image(40, 10, 0xECEFF1), 0, 0),     // 5 clouds
            anim(1, p.image(48, 16, 0x558B2F), 0, 0),     // 6 hills
            anim(1, p.image(16, 16, 0x795548), 0, 0),     // 7 ground tile
            anim(0, 0, 0, 0),                             // 8 not drawn
            anim(1, p.image(8, 8, 0x5D4037), -8, 0)));    // 9 right-edge piece

        // rhythm: 375 hit markers (row = lane, frame = press age), 376/377 notes (rows 0..4 heads,
        // row 10 hold body), 378 frame pieces (row 0) and lane highlight (row 2, centred), 571/572 stage
        byte[][] markers = new byte[5][];
        for (int lane = 0; lane < 5; lane++) {
            // Offsets are half of 24 x 8, which centres each marker.
            markers[lane] = anim(3, p.image(24, 8, 0x90A4AE), -12, -4);
        }
        p.put(375, FRAMES, frameSet(markers));
        for (int set = 0; set < 2; set++) {
            byte[][] notes = new byte[11][];
            for (int row = 0; row < 11; row++) {
                // Rows 5..9 stay empty animations so that row 10 keeps its index.
                notes[row] = row < 5 ? anim(1, p.image(16, 16, set == 0 ? 0xFF7043 : 0x7E57C2), -8, 0)
                           : row == 10 ? anim(1, p.image(6, 20, 0xFFCC80), -3, 0) : anim(0, 0, 0, 0);
            }
            p.put(376 + set, FRAMES, frameSet(notes));
        }
        p.put(378, FRAMES, frameSet(
            anim(2, p.image(18, 45, 0x455A64), 0, 0),
            anim(0, 0, 0, 0),
            anim(3, p.image(30, 6, 0xFFEB3B), -15, 0)));
        for (int side = 0; side < 2; side++) {
            p.put(571 + side, FRAMES, frameSet(
                anim(4, p.image(20, 40, SIDE_COLOURS[side]), -10, -40),   // 0 dancer
                anim(1, p.image(120, 50, 0x263238), -60, -45)));         // 1 backdrop
        }

        // menus and UI
        int deco = p.image(16, 16, 0xFFB300);
        p.put(436, FRAMES, frameSet(                  // decorations 0..8, offsets fit their draw points
            anim(1, deco, -8, 0), anim(1, deco, 0, -8), anim(1, deco, -16, 0),
            anim(1, deco, 0, -16), anim(1, deco, -16, -16), anim(1, deco, -16, -16),
            anim(1, deco, 0, 0), anim(1, deco, -16, 0), anim(1, deco, 0, 0)));
        byte[][] splash = new byte[7][];              // 435 title sprites; row 6 gives the frame size
        for (int i = 0; i < 7; i++) {
            splash[i] = anim(1, p.image(60, 40, 0x4FC3F7), 0, 0);
        }
        p.put(435, FRAMES, frameSet(splash));
        byte[][] arrows = new byte[18][];             // 441: 12 up, 13 down, 17 "more" (animated)
        for (int i = 0; i < 18; i++) {
            arrows[i] = i == 12 || i == 13 ? anim(1, p.image(10, 6, 0xFFFFFF), -5, -3)
                      : i == 17 ? anim(2, p.image(8, 8, 0xFFFFFF), -8, -8) : anim(0, 0, 0, 0);
        }
        p.put(441, FRAMES, frameSet(arrows));
        byte[][] icons = new byte[8][];               // 452/453: item and counter icons by index
        for (int i = 0; i < 8; i++) {
            // The red byte rises by 0x10 per icon, so i = 7 gives 0x96A69A. The value stays below
            // 0x1000000, a plain RGB, and eight distinct colours make eight images.
            icons[i] = anim(1, p.image(16, 16, 0x26A69A + i * 0x100000), -8, -8);
        }
        p.put(452, FRAMES, frameSet(icons));
        p.put(453, FRAMES, frameSet(icons));
        // One animation whose two frames are the side 0 and side 1 cards.
        p.put(454, FRAMES, frameSet(new byte[][] {frames(p.image(80, 97, SIDE_COLOURS[0]), p.image(80, 97, SIDE_COLOURS[1]))})); // side cards
        p.put(433, FRAMES, frameSet(anim(2, p.image(10, 14, 0xFFFFFF), -5, 0)));  // "!" bubble
        p.put(434, FRAMES, frameSet(anim(4, p.image(64, 64, SIDE_COLOURS[1]), -32, 0)));   // side 1 intro
        p.put(573, FRAMES, frameSet(anim(4, p.image(64, 64, SIDE_COLOURS[0]), -32, 0)));   // side 0 intro

        // board: 411 ground (0 floor, 1 wall, 2 obstacle, 3 door), 439 people/objects by id, 403..410 per-map extras
        p.put(411, FRAMES, frameSet(
            anim(1, p.image(32, 16, 0x9CCC65), -16, -8),
            anim(1, p.image(32, 32, 0x6D4C41), -16, -24),
            anim(1, p.image(32, 24, 0x8D6E63), -16, -16),
            anim(1, p.image(16, 16, 0x3E2723), -8, -12)));
        byte[][] people = new byte[16][];
        for (int i = 0; i < 16; i++) {
            // Indices 4..15 share one colour and size, so image() returns one id for all of them.
            people[i] = anim(2, p.image(12, 30, i < CHARACTERS ? CHARACTER_COLOURS[i] : 0xA1887F), -6, -30);
        }
        p.put(439, FRAMES, frameSet(people));
        for (int id = 403; id <= 410; id++) {
            p.put(id, FRAMES, frameSet(anim(1, p.image(16, 16, 0xBDBDBD), -8, -8)));
        }

        // player parts: 3 rows (idle, moving, touching); drawn at the part origin, body first
        actorParts(p, 1, 455, 518, 16, new int[] {455, 456, 466, 470}, 576);
        // Side 0 ids 519..570 with block 13 put bodies at 519, 532, 545 and 558; its limbs
        // 584..591 follow side 1's without overlap.
        actorParts(p, 0, 519, 570, 13, new int[] {519, 520, 530, 531}, 584);
    }

    static final int[] SIDE_COLOURS = {0xEC407A, 0x42A5F5};
    static final int[] CHARACTER_COLOURS = {0xEC407A, 0x42A5F5, 0xFFA726, 0x66BB6A};

    /**
     * One side's player sprites: ids first..last (body = first + k*block for the 4 facings, other
     * parts small), the recolourable ones (recolour[] and limbs..limbs+7) as EventLayers.
     */
    static void actorParts(Pkg p, int side, int first, int last, int block, int[] recolour, int limbs) {
        int body = p.image(24, 50, SIDE_COLOURS[side]);
        int part = p.image(8, 8, 0xFFE0B2);
        // Eight rows of one colour each. eventLayer takes the column count from row 0, so all rows
        // must have the same length.
        int[][] palette = {{SIDE_COLOURS[side]}, {0xFFFFFF}, {0x000000}, {0xFF0000}, {0x00FF00},
                           {0x0000FF}, {0xFFFF00}, {0x00FFFF}};
        for (int id = first; id <= last; id++) {
            boolean isBody = (id - first) % block == 0;
            // Rows 0..2 are idle, moving (two frames) and touching. Bodies draw at the part
            // origin, small parts at (8, 4).
            byte[] body3 = isBody ? frameSet(anim(1, body, 0, 0), anim(2, body, 0, 0), anim(1, body, 0, 0))
                                  : frameSet(anim(1, part, 8, 4), anim(2, part, 8, 4), anim(1, part, 8, 4));
            boolean layer = false;
            for (int r : recolour) {
                layer |= r == id;
            }
            // Recoloured ids become EventLayers instead of FrameSets.
            if (layer) {
                p.put(id, EVENT_LAYER, eventLayer(palette, body3));
            } else {
                p.put(id, FRAMES, body3);
            }
        }
        for (int id = limbs; id < limbs + 8; id++) {
            p.put(id, EVENT_LAYER, eventLayer(palette, frameSet(anim(1, part, 8, 20))));
        }
    }

    /** GridLoader bodies: short rows, per row short length + shorts. */
    static void grids(Pkg p) {
        p.put(894, GRID, grid(new int[] {0}));                           // levelData (unused by Game)
        // characters {map, x, y, dir} per side; the player's own row has map -1 (the board places
        // every character whose map is loaded; the start event places the player)
        p.put(895, GRID, grid(                                           // side 0 (player = character 0)
            new int[] {-1, 0, 0, 0}, new int[] {0, 6, 8, 0}, new int[] {14, 4, 4, 1}, new int[] {11, 8, 4, 1}));
        p.put(896, GRID, grid(                                           // side 1 (player = character 1)
            new int[] {11, 6, 8, 0}, new int[] {-1, 0, 0, 0}, new int[] {0, 4, 4, 1}, new int[] {11, 8, 4, 1}));
        p.put(897, GRID, grid(new int[] {0}));                           // stageLayoutA (unused by Game)
        p.put(898, GRID, grid(                                           // stats: start row, max row per side
            new int[] {40, 40, 40, 40, 40, 40}, new int[] {100, 100, 100, 100, 100, 100},
            new int[] {40, 40, 40, 40, 40, 40}, new int[] {100, 100, 100, 100, 100, 100}));
        // Two event slots, with side 0's starting at slot 1; must match SLOT_COUNT and SLOT_START.
        p.put(899, GRID, grid(new int[] {SLOT_COUNT, SLOT_START}));       // slot count, first side-0 slot
        p.put(900, GRID, grid(new int[] {4, 3, 3}, new int[] {3, 3, 3})); // head/accessory/effect unlock rows per side
        p.put(901, GRID, grid(new int[] {11}, new int[] {0}));           // map that needs 403+i, per side
        // rhythm patterns 902..908 (speed 0..6): rows = variants, value = kind*10 + lane
        // (kind 0 tap, 1 hold, 2 double tap; lanes 0..4)
        p.put(902, GRID, grid(new int[] {2, 2, 2}, new int[] {0, 4}, new int[] {1, 3}));
        p.put(903, GRID, grid(new int[] {0, 2, 4}, new int[] {1, 2, 3}, new int[] {12, 2}));
        p.put(904, GRID, grid(new int[] {0, 1, 2, 3}, new int[] {4, 3, 2, 1}, new int[] {10, 4}));
        p.put(905, GRID, grid(new int[] {0, 2, 4, 2}, new int[] {21, 3, 1}, new int[] {14, 0, 2}));
        p.put(906, GRID, grid(new int[] {0, 1, 2, 3, 4}, new int[] {20, 24, 2}, new int[] {11, 13, 2}));
        p.put(907, GRID, grid(new int[] {4, 3, 2, 1, 0}, new int[] {22, 10, 14}, new int[] {0, 4, 20, 24}));
        p.put(908, GRID, grid(new int[] {0, 2, 4, 1, 3, 2}, new int[] {21, 23, 12}, new int[] {20, 22, 24, 12}));
        p.put(909, GRID, grid(new int[] {0, 20, 20, 20}, new int[] {20, 0, 20, 20})); // start levels with each character
    }

    // ------------------------------------------------------------------------------------------
    // Maps. Stage body: short event-table id, u8 A (x extent), u8 B (y extent), u8 0 (no plane
    // bytes), u8 layer count, then per layer, a < A, b < B: u8 record kind (0x7F empty; 0 IntPair,
    // 1 Cell, 2 Item, 3 MovingUnit) + that record's shorts, then u8 M + M resource ids to request.
    // Layer 0: IntPair {kind, 0} with kind 0 floor, 1 wall (walled rooms). Layer 1: objects.
    // Item shorts: first (character or object id), extra, facing, flag, value (0 = shown).
    // MovingUnit shorts: first, extra, flag, variantA..D.

    static final int SIZE = 12;

    static byte[] stage(int map) {
        Bin b = new Bin();
        // Header: event table id, 12 x 12 extent, no plane bytes, two layers.
        b.s(EVENTS + map).b(SIZE).b(SIZE).b(0).b(2);
        // Layer loops go x outer, y inner. The cheat save's per-map object bytes follow this
        // order, so moving an object here changes its position there.
        for (int x = 0; x < SIZE; x++) {                 // layer 0: walled room
            for (int y = 0; y < SIZE; y++) {
                // Border cells are walls, except x = 0, y = 9..10 on map 0, which leaves a
                // two-cell opening.
                boolean wall = (x == 0 || y == 0 || x == SIZE - 1 || y == SIZE - 1)
                               && !(map == 0 && x == 0 && y >= 9 && y <= 10);   // map 0: a gap to the map's edge
                b.b(0).s(wall ? 1 : 0).s(0);
            }
        }
        int[] npc = mapCharacter(map);                   // layer 1: one character and one walker
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                // Item: five shorts, namely character, extra 0, facing, flag 0 and value 0
                // (shown).
                if (npc != null && x == npc[1] && y == npc[2]) {
                    b.b(2).s(npc[0]).s(0).s(npc[3]).s(0).s(0);
                } else if (npc != null && x == 6 && y == 1) {
                    b.b(3).s(0).s(0).s(0).s(0).s(0).s(0).s(0);
                } else if (map == 0 && (x == 8 && y == 3 || x == 9 && y == 6)) {
                    // objects {first, extra, facing, flag, value}: the gift (8,3) is hidden until
                    // op 5 shows flag 1; the hall door (9,6) blocks until op 6 hides flag 2
                    b.b(2).s(x == 8 ? 5 : 6).s(0).s(0).s(x == 8 ? 1 : 2).s(x == 8 ? 1 : 0);
                } else {
                    b.b(0x7F);
                }
            }
        }
        int[] texts = mapTexts(map);
        // M is one byte, so a map can request at most 255 texts.
        b.b(texts.length);
        for (int id : texts) {
            b.s(id);
        }
        return b.bytes();
    }

    /**
     * STORY: {character, x, y, facing} of the map's character Item, or null for an empty room.
     * Must match the character's row in grids 895/896 (TALK conditions and NPC moves use those).
     */
    static int[] mapCharacter(int map) {
        switch (map) {
            case 0: return new int[] {2, 4, 4, 1};       // side 1 start
            case 11: return new int[] {3, 8, 4, 1};      // side 0 start
            case 14: return new int[] {2, 4, 4, 1};      // side 0 intro map
            default: return null;
        }
    }

    /** STORY: TextResource ids (> 1 + map) the map's events read; requested with the Stage. */
    static int[] mapTexts(int map) {
        switch (map) {
            // Map 0 lists 63 and 66..71, every block its SAY, CHOICE and op 21 rows read.
            case 0: return new int[] {63, 66, 67, 68, 69, 70, 71};
            case 1: return new int[] {72, 73, 74, 75};
            case 11: return new int[] {64};
            case 14: return new int[] {65};
            default: return new int[0];
        }
    }

    /**
     * STORY: the map's event entries (ObjectLoader 23 + map); flags[0] is the story step, flags[1]
     * the answer to Ada's question. Side 1: map 0 (intro, Ada's request, the key, the door), map 1
     * (Tom, queue, dance, memory, work until night), back on map 0 the end (op 36 unlocks the
     * extras, op 22 ends). Side 0: map 14 (intro, Ada), map 11 (Tom, the end).
     */
    static byte[][] mapEvents(int map) {
        switch (map) {
            // Text operands are block indices, id - 55. For example, SAY 67 - 55 = 12 reads
            // TextResource 67, which mapTexts(0) must list. The SET_VAR 0 steps run 0 to 3 on map
            // 0 and 3 to 7 on map 1, and step 7 back on map 0 runs the ending.
            case 0: return new byte[][] {
                event(false, rows(row(FLAG, 0, 0, 0)), rows(row(SET_VAR, 0, 1), row(14), row(26, 2),
                      row(MAP, 0, 1, 6, 8, 1, 1), row(15), row(29, 5), row(21, 66 - 55), row(20), row(24))),
                event(true, rows(row(TALK, 2), row(FLAG, 0, 0, 1)),
                      rows(row(SAY, 67 - 55), row(CHOICE, 68 - 55, 1), row(SET_VAR, 0, 2))),
                event(false, rows(row(FLAG, 0, 0, 2), row(FLAG, 1, 0, 1)),
                      rows(row(SAY, 69 - 55), row(3, 2), row(5, 1), row(16, 0, 10), row(18, 2, 5), row(SET_VAR, 0, 3))),
                event(true, rows(row(FLAG, 0, 0, 2), row(FLAG, 1, 1, 1)), rows(row(SAY, 70 - 55), row(SET_VAR, 0, 1))),
                event(false, rows(row(AREA, 0, 8, 5, 8, 7), row(KEY), row(ITEM, 2, 1)),
                      rows(row(4, 2), row(6, 2), row(9, 1, 1), row(WALK, 9, 6, 1, 1), row(MAP, 1, 0, 2, 6, 1, 1))),
                event(false, rows(row(FLAG, 0, 0, 7)), rows(row(SAY, 71 - 55), row(36), row(22))),
                event(true, rows(row(TALK, 2)), rows(row(SAY, 63 - 55)))};
            case 1: return new byte[][] {
                event(false, rows(row(FLAG, 0, 0, 3)), rows(row(27, 3, 1, 8, 6, 0), row(25), row(SAY, 72 - 55),
                      row(31, 0), row(30, 0), row(33, 1, 1), row(17, 1, 50), row(19, 3, 30), row(INC_VAR, 2, 1), row(SET_VAR, 0, 4))),
                event(false, rows(row(QUEUE, 1, 1), row(TALK, 3)), rows(row(SAY, 73 - 55), row(34, 1), row(SET_VAR, 0, 5), row(12))),
                event(false, rows(row(FLAG, 0, 0, 5)), rows(row(SAY, 74 - 55), row(SET_VAR, 0, 6), row(13))),
                event(false, rows(row(FLAG, 0, 0, 6), row(AREA, 1, 1, 1, 10, 10), row(KEY), row(DAILY, 0), row(TIME, 28, 91)),
                      rows(row(21, 75 - 55), row(SET_VAR, 0, 7), row(26, 26)))};
            case 14: return new byte[][] {
                event(false, rows(row(FLAG, 0, 0, 0)), rows(row(SET_VAR, 0, 1), row(SAY, 65 - 55), row(MAP, 11, 0, 6, 8, 1, 1)))};
            case 11: return new byte[][] {
                event(false, rows(row(TALK, 3), row(FLAG, 0, 0, 1)), rows(row(SAY, 64 - 55), row(22)))};
            default: return new byte[0][];
        }
    }

    /** STORY: global event entries of slot (ObjectLoader 23 + MAP_COUNT + slot). None. */
    static byte[][] slotEvents(int slot) {
        return new byte[0][];
    }

    // Event scripts. Operand counts mirror ObjectLoader.CONDITION_LENGTHS / COMMAND_LENGTHS.
    static final int[] CONDITION_OPERANDS = {5, 0, 1, 3, 2, 2, 2, 1};
    static final int[] COMMAND_OPERANDS = {
        2, 6, 4, 1, 1, 1, 1, 1, 2, 2,   // 0..9
        0, 0, 0, 0, 0, 0, 2, 2, 2, 2,   // 10..19
        0, 1, 0, 0, 0, 0, 1, 5, 2, 1,   // 20..29
        1, 1, 0, 2, 1, 0, 0};           // 30..36
    // condition types
    static final int AREA = 0, KEY = 1, TALK = 2, FLAG = 3, TIME = 4, ITEM = 5, QUEUE = 6, DAILY = 7;
    // a few opcodes
    static final int SET_VAR = 0, MAP = 1, WALK = 2, SAY = 7, CHOICE = 8, INC_VAR = 28;   // SAY = TEXT

    static int[] row(int... typeAndOperands) {
        return typeAndOperands;
    }

    static int[][] rows(int[]... rows) {
        return rows;
    }

    /** One ShortTables entry: u8 repeatable, then the condition rows and the command rows, each
     *  table a u8 row count and per row u8 type + its operands as shorts. */
    static byte[] event(boolean repeatable, int[][] conditions, int[][] commands) {
        Bin b = new Bin();
        b.b(repeatable ? 1 : 0);
        table(b, conditions, CONDITION_OPERANDS);
        table(b, commands, COMMAND_OPERANDS);
        return b.bytes();
    }

    static void table(Bin b, int[][] rows, int[] operands) {
        // Row counts and types are single bytes. Operands are shorts, so each value keeps only its
        // low 16 bits.
        b.b(rows.length);
        for (int[] r : rows) {
            // A row whose length disagrees with the operand table would shift every later byte for
            // the reader, so the build stops here instead. An unknown type or an empty row fails
            // on the array index.
            if (r.length != 1 + operands[r[0]]) {
                throw new IllegalArgumentException("type " + r[0] + " takes " + operands[r[0]] + " operands");
            }
            b.b(r[0]);
            for (int k = 1; k < r.length; k++) {
                b.s(r[k]);
            }
        }
    }

    /** ObjectLoader body: u8 entry count, then the entries. */
    static byte[] objects(byte[][] entries) {
        Bin b = new Bin();
        // The entry count is one byte, so at most 255 entries per table.
        b.b(entries.length);
        for (byte[] e : entries) {
            b.raw(e);
        }
        return b.bytes();
    }

    // ------------------------------------------------------------------------------------------
    // /saves: the cheat preset saves ("#450N" loads preset N), each 5010 bytes = SaveState buffers
    // 0..3 (5000 + 3 + 4 + 3 bytes). Only presets 1 and 2 exist; "#4503".."#4508" find no record
    // and leave the game as it is.

    static void writeCheatSaves() throws IOException {
        Bin b = new Bin();
        // Presets are stored back to back in preset order, 5010 bytes each, so /saves is 10020
        // bytes.
        for (int n = 0; n < 2; n++) {
            b.raw(cheatSave(n));
        }
        b.save("saves");
    }

    /**
     * CHEAT PRESET n + 1, side 1, in SaveState.save's order (values as the story leaves them).
     * Preset 1: map 0, story step 3 (Ada's key owned, the gift shown, Focus 50, Ada's level 25).
     * Preset 2: map 1, step 6 (through the door, Tom came over, dance and memory game played; the
     * work event is next). Buffer 1 sets the session flag so Continue starts from it; buffer 2
     * holds no records; buffer 3 keeps the demo timer flag set with 0 seconds: the running game
     * stores its own remaining time over it, so a preset never hands out a fresh demo allowance.
     */
    static byte[] cheatSave(int n) {
        boolean later = n == 1;
        Bin b = new Bin();
        b.b(later ? 67 : 58).b(later ? 1 : 0);                       // timer (time of day), levelCode
        byte[] flags = new byte[128];
        flags[0] = (byte) (later ? 6 : 3);                          // story step
        flags[1] = 1;                                               // Ada's question answered "Yes"
        flags[2] = (byte) (later ? 1 : 0);                          // op 28 on map 1
        b.raw(flags);
        for (int c = 0; c < CHARACTERS; c++) {                      // sprites: extra, value, facing
            // && binds tighter than ||, so character 2 gets 1 in both presets and character 3 only
            // in preset 1.
            b.b(0).b(0).b(c == 2 || c == 3 && !later ? 1 : 0);
        }
        b.b(1).b(1).b(0).b(0).b(0);                                 // player: dirX, dirY, pose, poseAlt, effectFrame
        b.i(later ? 114 : 84).i(later ? 100 : 84);                  // position: by Tom (7, 6) / by Ada (5, 5)
        b.b(0).b(0).b(later ? 0 : 1);                               // items (res 62 [2]): the key (2)
        for (int v : new int[] {later ? 51 : 50, later ? 50 : 40, 40, 40, 40, 40}) {
            b.s(v);                                                 // stats (res 60)
        }
        for (int v : new int[] {20, 0, 25, later ? 30 : 20}) {
            b.s(v);                                                 // levels with each character (res 61)
        }
        b.b(later ? 1 : 0).b(0).b(0);                               // counters (res 59)
        byte[] map0 = new byte[100];                                // object states of map 0 (Stage order):
        map0[2] = (byte) (later ? 1 : 0);                           // walker (value, depth), gift (extra, facing,
        map0[7] = (byte) (later ? 1 : 0);                           // value: shown), door (extra, facing, value)
        // Map 0's 100 bytes, then 14 x 100 = 1400 zero bytes for maps 1..14.
        b.raw(map0).raw(new byte[(MAP_COUNT - 1) * 100]);           // cellFlags: 100 B per map
        // Map 0 is always visited and map 1 only in preset 2; 13 zero bytes bring the total to 15.
        b.b(1).b(later ? 1 : 0).raw(new byte[MAP_COUNT - 2]);       // visited maps
        // Five bytes per character, because res 62 [1] has two fields and [2] has three; 4
        // characters give 20 bytes.
        b.raw(new byte[CHARACTERS * 5]);                            // cellStates: res 62 [1] + [2] fields
        // Row lengths 7 and 4 equal the event counts of maps 0 and 1. The other 15 of the
        // MAP_COUNT + SLOT_COUNT = 17 rows write a zero length.
        int[][] started = {later ? new int[] {1, 1, 1, 0, 1, 0, 0} : new int[] {1, 1, 1, 0, 0, 0, 0},
                           later ? new int[] {1, 1, 1, 0} : null};  // finished events per map (StateCache)
        for (int row = 0; row < MAP_COUNT + SLOT_COUNT; row++) {
            int[] r = row < started.length ? started[row] : null;
            b.b(r == null ? 0 : r.length);
            for (int i = 0; r != null && i < r.length; i++) {
                b.b(r[i]);
            }
        }
        b.b(later ? 0 : 1).b(1).b(1);                               // boardMarks (res 134): op 30 on map 1
        // Same rows as grids 895 and 896, except that preset 2 moves Tom to {1, 8, 6, 0}, the
        // operands of row(27, 3, 1, 8, 6, 0) on map 1.
        for (int[] c : new int[][] {{-1, 0, 0, 0}, {0, 6, 8, 0}, {14, 4, 4, 1}, {11, 8, 4, 1},     // grid 895
                                    {11, 6, 8, 0}, {-1, 0, 0, 0}, {0, 4, 4, 1}, later ? new int[] {1, 8, 6, 0} : new int[] {11, 8, 4, 1}}) {
            for (int v : c) {                                       // stageTiles: side 0, side 1 (Tom moved)
                b.s(v);
            }
        }
        b.b(0).b(0).b(0).b(0);                                      // pendingEvents, queuedMoves, progress, curtain open
        for (int i = 0; i < 9; i++) {
            b.b(1);                                                 // tileState: 3 rows of grid 900 side 1 {3, 3, 3}
        }
        // b(-1) writes 0xFF.
        b.b(-1).b(MAP_COUNT);                                       // slot 0 group: no active event, its row, no events
        b.b(-1).b(later ? 1 : 0);                                   // the map's group: no active event, its row,
        // One step byte per event of the current map: 7 for map 0, 4 for map 1.
        for (int v : later ? new int[] {0, 0, 0, 0} : new int[] {0, 3, 6, 0, 0, 0, 0}) {
            b.b(v);                                                 // each event's step
        }
        // Pads buffer 0 to exactly 5000 bytes. If the data grows past 5000, the negative array
        // size throws and the build stops. Each preset is then 5000 + 3 + 4 + 3 = 5010 bytes.
        b.raw(new byte[5000 - b.size()]);
        b.b(1).b(1).b(0);                                           // buffer 1: session flag, side 1, story finished
        b.raw(new byte[4]);                                         // buffer 2: best scores
        return b.b(1).s(0).bytes();                                 // buffer 3: timer flag, demo seconds
    }

    // ------------------------------------------------------------------------------------------
    // Record bodies

    /** TextResource body: signed byte count (1..127), then UTF strings. */
    static byte[] texts(String... lines) {
        Bin b = new Bin();
        // The count is one signed byte, so at most 127 strings per record.
        b.b(lines.length);
        for (String s : lines) {
            b.utf(s);
        }
        return b.bytes();
    }

    /** FrameSet body: u8 animation count, then the animations. */
    static byte[] frameSet(byte[]... anims) {
        Bin b = new Bin();
        // The animation count is one byte.
        b.b(anims.length);
        for (byte[] a : anims) {
            b.raw(a);
        }
        return b.bytes();
    }

    /**
     * Animation: u8 frame count, then per frame a SpriteLayer (short n, n x (short sprite id, x, y)).
     * Here every frame shows one image at offset (dx, dy) from the draw point.
     */
    static byte[] anim(int frameCount, int image, int dx, int dy) {
        Bin b = new Bin();
        b.b(frameCount);
        for (int f = 0; f < frameCount; f++) {
            // Each frame is a one-entry SpriteLayer at (dx, dy).
            b.s(1).s(image).s(coord(dx)).s(coord(dy));
        }
        return b.bytes();
    }

    /** Animation whose frame i shows images[i] at the draw point. */
    static byte[] frames(int... images) {
        Bin b = new Bin();
        b.b(images.length);
        for (int image : images) {
            b.s(1).s(image).s(0).s(0);
        }
        return b.bytes();
    }

    /**
     * SpriteLayer coordinate: bit 15 sign, bits 13-14 transform flags, bits 0-12 value. A
     * negative value is stored with bits 13-14 clear (no transform); the reader sets them back.
     */
    static int coord(int v) {
        // Example: dx = -8 is 0xFFFFFFF8, and masking with 0x9FFF keeps the sign bit and bits
        // 0-12, giving 0x9FF8; the reader sets bits 13-14 back to get 0xFFF8 again. A non-negative
        // value goes out unmasked, so it must stay below 0x2000 or it would set transform flags.
        return v < 0 ? (v & 0x9FFF) : v;
    }

    /** EventLayer body: s8 rows, s8 columns, rows x columns ints 0x00RRGGBB, then a FrameSet body. */
    static byte[] eventLayer(int[][] palette, byte[] frameSet) {
        Bin b = new Bin();
        // Rows and columns are one byte each.
        b.b(palette.length).b(palette[0].length);
        for (int[] row : palette) {
            for (int c : row) {
                b.i(c);
            }
        }
        return b.raw(frameSet).bytes();
    }

    /** GridLoader body. */
    static byte[] grid(int[]... rows) {
        Bin b = new Bin();
        b.s(rows.length);
        for (int[] row : rows) {
            b.s(row.length);
            for (int v : row) {
                b.s(v);
            }
        }
        return b.bytes();
    }

    // ------------------------------------------------------------------------------------------
    // Package writer

    static class Pkg {
        final TreeMap<Integer, byte[]> records = new TreeMap<>();
        final Map<String, Integer> images = new LinkedHashMap<>();
        final boolean imageNames;
        int nextImage;

        /** imageNames: SpriteImage records hold a short id naming /<id>.png (else inline PNG bytes). */
        Pkg(boolean imageNames, int firstImageId) {
            this.imageNames = imageNames;
            this.nextImage = firstImageId;
        }

        void put(int id, int type, byte[] body) {
            // A record is the type byte followed by the body. TreeMap.put replaces an earlier
            // record with the same id, so with overlapping ids the last put wins.
            byte[] r = new byte[body.length + 1];
            r[0] = (byte) type;
            System.arraycopy(body, 0, r, 1, body.length);
            records.put(id, r);
        }

        /** Id of a SpriteImage record showing a w x h image of one colour (shared by equal images). */
        int image(int w, int h, int rgb) {
            // Equal size and colour map to one id. Ids are handed out in call order from
            // firstImageId, so reordering image() calls renumbers the SpriteImage records and the
            // /<id>.png files.
            String key = w + "x" + h + "#" + rgb;
            Integer id = images.get(key);
            if (id == null) {
                id = nextImage++;
                images.put(key, id);
                byte[] png = png(w, h, rgb);
                if (imageNames) {
                    // The record holds only the short id; the PNG itself goes out as /<id>.png.
                    put(id, IMAGE, new Bin().s(id).bytes());
                    try {
                        save(id + ".png", png);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    put(id, IMAGE, png);
                }
            }
            return id;
        }

        /** Writes <descriptor>.bin and one package <prefix>0.bin; gaps get an empty FrameSet. */
        void write(String descriptor, String prefix) throws IOException {
            // The id range runs from 0 to the highest record id. lastKey() throws on an empty
            // package, so write() needs at least one put().
            int count = records.lastKey() + 1;
            Bin pack = new Bin();
            int[] offsets = new int[count];
            for (int id = 0; id < count; id++) {
                offsets[id] = pack.size();
                // Every gap becomes the two-byte record {FRAMES, 0}, an empty FrameSet. This keeps
                // the offsets dense and lets every id up to count - 1 resolve.
                pack.raw(records.getOrDefault(id, new byte[] {FRAMES, 0}));
            }
            Bin d = new Bin();
            // One package, its byte size, then the resource count; the offsets that follow index
            // into that single package.
            d.i(1).i(pack.size()).i(count);
            for (int o : offsets) {
                d.i(o);
            }
            byte[] body = d.bytes();
            // The descriptor is prefixed with its own length L.
            new Bin().i(body.length).raw(body).save(descriptor + ".bin");
            pack.save(prefix + "0.bin");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Byte helpers

    static class Bin {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * Each writer keeps only the low bits: b(-1) stores 0xFF, and s(70000) keeps 70000 &
         * 0xFFFF.
         */
        Bin b(int v) { return run(() -> out.writeByte(v)); }
        Bin s(int v) { return run(() -> out.writeShort(v)); }
        Bin i(int v) { return run(() -> out.writeInt(v)); }
        Bin utf(String v) { return run(() -> out.writeUTF(v)); }
        Bin raw(byte[] v) { return run(() -> out.write(v)); }

        Bin strings(String[] v) {
            s(v.length);
            for (String x : v) {
                utf(x);
            }
            return this;
        }

        /** KeyTable compact short: 0..127 in one byte, up to 0x3FFF in two (0x80 | high, low). */
        Bin compact(int v) {
            // Example: 411 = 0x19B is written as 0x81, 0x9B, while 3 stays the single byte 0x03. A
            // value above 0x3FFF would spill into bit 6 of the first byte, and negative values
            // have no encoding.
            return v < 128 ? b(v) : b(0x80 | (v >> 8)).b(v & 0xFF);
        }

        int size() { return bytes.size(); }
        byte[] bytes() { return bytes.toByteArray(); }
        void save(String name) throws IOException { DataBuilder.save(name, bytes()); }

        interface Write { void run() throws IOException; }

        /**
         * Lets the write methods chain. Writes to a ByteArrayOutputStream do not throw
         * IOException, so the wrapper only meets the checked signature.
         */
        Bin run(Write w) {
            try {
                w.run();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }
    }

    static void save(String name, byte[] data) throws IOException {
        // Overwrites any existing file of the same name in the output directory.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /** A w x h PNG of one colour: 1-bit palette image (PLTE can be recoloured by PngImage). */
    static byte[] png(int w, int h, int rgb) {
        // One bit per pixel, so a row takes (w + 7) / 8 bytes. For example, w = 60 gives 8, and a
        // 60 x 14 image needs 9 x 14 = 126 raw bytes with filter bytes.
        int rowBytes = (w + 7) / 8;
        // Every pixel is palette index 0, so the whole image takes the single PLTE colour.
        byte[] raw = new byte[(rowBytes + 1) * h];         // filter byte 0 + zero pixels per row
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        // A single deflate() call must hold the whole stream. The 64 extra bytes leave room for
        // the zlib header and checksum on small inputs.
        byte[] buf = new byte[raw.length + 64];
        int len = z.deflate(buf);
        z.end();
        byte[] idat = new byte[len];
        System.arraycopy(buf, 0, idat, 0, len);
        Bin b = new Bin();
        b.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Bit depth 1, colour type 3 (indexed), default compression and filter, no interlace.
        chunk(b, "IHDR", new Bin().i(w).i(h).b(1).b(3).b(0).b(0).b(0).bytes());
        // One palette entry; the casts keep the red, green and blue bytes of rgb.
        chunk(b, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        chunk(b, "IDAT", idat);
        chunk(b, "IEND", new byte[0]);
        return b.bytes();
    }

    static void chunk(Bin b, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        // The CRC covers the type and data, not the length; the int cast keeps its 32-bit value.
        b.i(data.length).raw(type.getBytes()).raw(data).i((int) crc.getValue());
    }
}
