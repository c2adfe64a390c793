/*
 * Drives the running game through the canvas's keyPressed and keyReleased and by setting Game
 * fields directly, then checks the scene, panels, units, gold and save record that result. Tests
 * run in name order (a, b, c, r, z prefixes), so every test shares the one MIDlet started in
 * startMidlet and the exit test runs last. toMainMenu puts the shared Game back on the main menu
 * before each test. The helpers pace input and poll for the expected scene instead of expecting it
 * the moment a key returns.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the real MIDlet headless in MicroEmulator and drives it with keys, as the host does.
 * The last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Key codes handed to keyPressed; the names give the role each test uses them for.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CONFIRM = -6, BACK = -7;
    /**
     * Shared by all tests and taken once the first DialogPanel is shown.
     */
    static Game game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // A 240 by 320 device with the system class loader, so the statics this test reads
        // (Scene.manager, DialogPanel.game) belong to the MIDlet's own classes.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
        // Waits up to 20 seconds for the canvas to exist and show a DialogPanel; past the deadline
        // the assert fails the whole class.
        long end = System.currentTimeMillis() + 20000;
        while (Scene.manager == null || !(Scene.manager.scene instanceof DialogPanel)) {
            assertTrue("main menu shown", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        game = DialogPanel.game;
    }

    @Before
    public void toMainMenu() throws Exception {
        // Clears map, waves, enemy choice and animation left by a previous test, and puts the menu
        // selection back at 0, which menu() counts from.
        game.terrain = null;
        game.leftWave = game.rightWave = null;
        game.enemyIndex = -1;
        game.animation = false;
        game.mainMenu.count = 0;
        Scene.manager.setCurrent(game.mainMenu);
        // Gives the canvas time to take the new scene before the first key arrives.
        Thread.sleep(150);
    }

    /**
     * Holds each key 150 ms and waits 100 ms after release; b01 holds RIGHT much longer to see it
     * repeat.
     */
    static void key(int code) throws Exception {
        Scene.manager.keyPressed(code);
        Thread.sleep(150);
        Scene.manager.keyReleased(code);
        Thread.sleep(100);
    }

    /**
     * Polls 100 times at 50 ms, about 5 seconds; fail throws, so the return after it is never
     * reached.
     */
    static DialogPanel waitForPanel(int kind) throws Exception {
        for (int i = 0; i < 100; i++) {
            Scene scene = Scene.manager.scene;
            if (scene instanceof DialogPanel && ((DialogPanel) scene).kind == kind) {
                return (DialogPanel) scene;
            }
            Thread.sleep(50);
        }
        fail("no panel of kind " + kind + ", current: " + Scene.manager.scene);
        return null;
    }

    static void waitFor(Scene scene) throws Exception {
        // Up to 200 polls of 50 ms; assertSame then reports the scene actually shown.
        for (int i = 0; i < 200 && Scene.manager.scene != scene; i++) {
            Thread.sleep(50);
        }
        assertSame(scene, Scene.manager.scene);
    }

    /** Level 0 on the map: own infantry at 1,8 and archers at 2,7, the enemy's at 7,1 and 8,2. */
    static void level() throws Exception {
        game.startLevel(0);
        // Animation is cleared again after startLevel so attacks in the b and r tests change hp at
        // once instead of playing waves.
        game.animation = false;
        waitFor(game);
    }

    static Unit at(int col, int row) {
        return game.unitAt(col, row, (byte) 0);
    }

    static void cursor(int col, int row) throws Exception {
        game.cursorX = col;
        game.cursorY = row;
        Thread.sleep(100);
    }

    /**
     * Steps right from entry 0, checks the selection landed on entry, then confirms it.
     */
    static void menu(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            key(RIGHT);
        }
        assertEquals(entry, game.mainMenu.count);
        key(CONFIRM);
    }

    @Test
    public void a01StartShowsMainMenu() {
        assertSame(game.mainMenu, Scene.manager.scene);
        assertEquals(6, game.mainMenu.lines.length);
    }

    @Test
    public void a02MainMenuCyclesBothWays() throws Exception {
        key(RIGHT);
        assertEquals(1, game.mainMenu.count);
        key(LEFT);
        key(LEFT);
        // From 0, one RIGHT gives 1 and two LEFTs give 5, so stepping below 0 wraps to the last of
        // the six entries.
        assertEquals(5, game.mainMenu.count);
    }

    @Test
    public void a03NewGameChoosesHeroThenCampaignStoryAndLevel() throws Exception {
        menu(0);
        waitForPanel(6);
        key(CONFIRM);
        waitForPanel(9);
        // After the first choice the save's first byte is 0, and the story icon below matches it.
        assertEquals(0, GameCanvas.loadRecord("save", 0)[0]);
        key(CONFIRM);
        DialogPanel story = waitForPanel(7);
        assertEquals(0, story.iconIndex);
        // Pages through the story with DOWN until it gives way to the map, which starts with four
        // units and 300 gold.
        while (Scene.manager.scene == story) {
            key(DOWN);
        }
        waitFor(game);
        assertEquals(4, game.units.size());
        assertEquals(300, game.gold[0]);
    }

    @Test
    public void a04ContinueWithoutSaveShowsMessageThenMenu() throws Exception {
        try {
            // Removes any save0 store and ignores the exception when none exists, so Continue
            // finds no save.
            RecordStore.deleteRecordStore("save0");
        } catch (Exception e) {
        }
        menu(1);
        assertTrue(waitForPanel(10).countdown > 0);
        waitFor(game.mainMenu);
    }

    @Test
    public void a05ContinueReadsProgress() throws Exception {
        // Bytes 3, 1, 1 come back as conqueredCities, heroChoice and heroUnlocked, and the story
        // then opens at icon 3.
        GameCanvas.saveRecord("save", 0, new byte[]{3, 1, 1});
        menu(1);
        waitForPanel(9);
        assertEquals(3, game.conqueredCities);
        assertEquals(1, game.heroChoice);
        assertEquals(1, game.heroUnlocked);
        key(CONFIRM);
        assertEquals(3, waitForPanel(7).iconIndex);
    }

    @Test
    public void a06SettingsTurnsBattleAnimationOn() throws Exception {
        menu(2);
        DialogPanel page = waitForPanel(15);
        key(RIGHT);
        assertTrue(game.animation);
        key(CONFIRM);
        waitFor(game.mainMenu);
        // RIGHT set animation on and the page's second child keeps selection 1 after returning to
        // the menu.
        assertEquals(1, ((DialogPanel) page.children.elementAt(1)).selected);
    }

    @Test
    public void a07HelpScrollsAndGoesBack() throws Exception {
        menu(3);
        DialogPanel help = waitForPanel(10);
        assertTrue(help.needsScroll);
        assertTrue(help.subLines.length > 0);
        key(DOWN);
        assertEquals(1, help.scrollOffset);
        key(BACK);
        waitFor(game.mainMenu);
    }

    @Test
    public void a08HidingPausesAndStarResumes() throws Exception {
        // While paused RIGHT is ignored, so the selection stays 0; 42 is the '*' key code, which
        // resumes.
        Scene.manager.hideNotify();
        assertTrue(GameCanvas.paused);
        key(RIGHT);
        assertEquals(0, game.mainMenu.count);
        key(42);
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void b01CursorMovesAndRepeatsWhileHeld() throws Exception {
        level();
        cursor(0, 0);
        key(RIGHT);
        key(DOWN);
        assertEquals(1, game.cursorX);
        assertEquals(1, game.cursorY);
        Scene.manager.keyPressed(RIGHT);
        // Held 700 ms from column 1, RIGHT must move past column 3, which only key repeat can do.
        Thread.sleep(700);
        Scene.manager.keyReleased(RIGHT);
        assertTrue(game.cursorX > 3);
    }

    @Test
    public void b02ActionStripMovesUnitWithinRange() throws Exception {
        level();
        cursor(1, 8);
        key(CONFIRM);
        waitForPanel(13);
        // Confirm takes the strip's first action, which puts the map in mode 1.
        key(CONFIRM);
        waitFor(game);
        assertEquals(1, game.mode);
        // Infantry has move range 3: column 5 is four cells from 1,8 and stays empty, column 4 is
        // three away and takes the unit.
        cursor(5, 8);
        key(CONFIRM);
        assertNull("out of range", at(5, 8));
        cursor(4, 8);
        key(CONFIRM);
        Unit unit = at(4, 8);
        assertNotNull(unit);
        assertTrue(unit.acted);
        // Confirming on the unit that has acted opens its card panel instead of the strip.
        key(CONFIRM);
        waitForPanel(5);
    }

    @Test
    public void b03UnitCardShowsEnemyUnderCursor() throws Exception {
        level();
        cursor(7, 1);
        key(CONFIRM);
        DialogPanel card = waitForPanel(5);
        assertSame(at(7, 1), card.unit);
        key(BACK);
        waitFor(game);
    }

    @Test
    public void b04BuyingOnCastle() throws Exception {
        level();
        // The start castle; r02 finds defense bonus 5 there.
        cursor(0, 9);
        key(CONFIRM);
        DialogPanel shop = waitForPanel(3);
        key(RIGHT);
        assertSame(shop.units[1], shop.subPanel.unit);
        key(CONFIRM);
        waitFor(game);
        assertEquals(1, at(0, 9).type);
        // Infantry costs 100, so gold goes from 300 to 200.
        assertEquals(300 - Unit.stats[1][3], game.gold[0]);
        // Moving the bought unit off frees the castle; 50 gold is below every price (100, 120,
        // 160), so the second buy ends in a message and nothing is placed.
        at(0, 9).col = 5;
        game.gold[0] = 50;
        key(CONFIRM);
        waitForPanel(3);
        key(CONFIRM);
        waitForPanel(10);
        assertNull(at(0, 9));
        assertEquals(50, game.gold[0]);
    }

    @Test
    public void b05GameMenuOverviewAndMainMenu() throws Exception {
        level();
        key(BACK);
        waitForPanel(11);
        key(DOWN);
        key(CONFIRM);
        DialogPanel overview = waitForPanel(8);
        assertSame(game.units, overview.events);
        key(BACK);
        waitFor(game);
        key(BACK);
        waitForPanel(11);
        // The fifth game menu entry, four DOWNs from the first, returns to the main menu.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(CONFIRM);
        waitFor(game.mainMenu);
    }

    @Test
    public void b06EndTurnEnemiesAttackOrStepThenIncomeAndBanner() throws Exception {
        level();
        // Moves the enemy from 7,1 to 2,1 and then to 2,6, next to the archer at 2,7.
        at(7, 1).col = 2;
        at(2, 1).row = 6;
        Unit attacked = at(2, 7);
        Unit walker = at(8, 2);
        int gold = game.gold[0];
        key(BACK);
        waitForPanel(11);
        key(CONFIRM);
        DialogPanel banner = waitForPanel(10);
        // The end-turn banner names turn 2.
        assertTrue(banner.lines[0].indexOf("2") > 0);
        assertTrue(attacked.hp < 100);
        // The enemy at 8,2 starts 6 + 5 = 11 cells from 2,7 and must end closer.
        assertTrue(Math.abs(walker.col - 2) + Math.abs(walker.row - 7) < 11);
        // 100 a turn and 50 for each castle or town held: one castle, one town
        assertEquals(gold + 200, game.gold[0]);
    }

    @Test
    public void b07AttackHurtsGainsExperienceKillsAndWinsCity() throws Exception {
        level();
        game.conqueredCities = 2;
        // Same setup as b06, with the second enemy removed so killing this one empties the enemy
        // side.
        at(7, 1).col = 2;
        at(2, 1).row = 6;
        game.units.removeElement(at(8, 2));
        Unit archer = at(2, 7);
        Unit enemy = at(2, 6);
        cursor(2, 7);
        key(CONFIRM);
        waitForPanel(13);
        // RIGHT moves the strip to its second action, the attack.
        key(RIGHT);
        key(CONFIRM);
        waitFor(game);
        cursor(2, 6);
        key(CONFIRM);
        // Experience gained equals the hp the blow took.
        assertEquals(100 - enemy.hp, archer.experience);
        enemy.hp = 1;
        archer.acted = false;
        // One point short of the 60 needed at level 1, so any hit raises the level to 2.
        archer.experience = archer.maxExperience() - 1;
        game.attack(archer, enemy);
        assertEquals(2, archer.level);
        assertFalse(game.units.contains(enemy));
        // Winning with 2 cities saves 3 in the first byte.
        assertEquals(3, GameCanvas.loadRecord("save", 0)[0]);
        waitForPanel(10);
        waitForPanel(9);
    }

    @Test
    public void b08LosingTheLastUnitIsDefeat() throws Exception {
        level();
        // With the infantry gone and the archer at 1 hp, the enemy's hit removes the last own
        // unit.
        game.units.removeElement(at(1, 8));
        Unit last = at(2, 7);
        last.hp = 1;
        game.attack(at(7, 1), last);
        waitForPanel(10);
        waitFor(game.mainMenu);
    }

    @Test
    public void b09SeventhCityUnlocksSecondHero() throws Exception {
        level();
        // Winning the seventh city sets the save's third byte to 1.
        game.conqueredCities = 6;
        game.heroUnlocked = 0;
        game.units.removeElement(at(8, 2));
        Unit enemy = at(7, 1);
        enemy.hp = 1;
        game.attack(at(1, 8), enemy);
        assertEquals(1, GameCanvas.loadRecord("save", 0)[2]);
        waitForPanel(10);
        waitFor(game.mainMenu);
    }

    @Test
    public void c01AnimatedAttackPlaysBothWavesThenApplies() throws Exception {
        for (int type = 0; type < 3; type++) {
            level();
            game.animation = true;
            // Each type attacks the next type in turn (0 on 1, 1 on 2, 2 on 0), from 7,2 onto 6,2.
            Unit defender = new Unit((type + 1) % 3, 1, 6, 2);
            Unit attacker = new Unit(type, 0, 7, 2);
            game.units.addElement(defender);
            game.units.addElement(attacker);
            game.attack(attacker, defender);
            Wave left = game.leftWave;
            // drawn lower by an origin, the tiles still start right under the background
            Image image = Image.createImage(game.screenWidth, game.screenHeight + 24);
            left.drawGrid(image.getGraphics(), 0, 24);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 1, 24 + left.topOffset + 1, 1, 1);
            assertFalse("tile drawn", pixel[0] == 0xffffffff);
            assertEquals(game.resultHp, left.goal);
            // Same rounding as Level.getUnitCount: resultHp 40 against an archer formation of 6
            // gives (240 + 99) / 100 = 3.
            assertEquals((game.resultHp * Level.waveUnits[defender.type].length + 99) / 100, left.survivorCount);
            assertSame(left, game.rightWave.parent);
            // The defender keeps 100 hp until the waves finish; the loop allows 15 seconds for
            // rightWave to clear.
            assertEquals(100, defender.hp);
            for (int i = 0; i < 300 && game.rightWave != null; i++) {
                Thread.sleep(50);
            }
            assertNull("battle over", game.rightWave);
            assertEquals(left.goal, left.progress);
            assertEquals(game.resultHp, defender.hp);
        }
    }

    @Test
    public void r01DamageStaysWithinRollAndBonusesAndAtLeastOne() throws Exception {
        level();
        Scene.manager.setCurrent(game.mainMenu);
        Unit attacker = at(1, 8);
        Unit defender = at(2, 7);
        for (int i = 0; i < 200; i++) {
            // Infantry 22..32 against archer defense 4 keeps each roll within 18..28.
            int damage = game.damage(attacker, defender);
            assertTrue(damage >= attacker.minAttack - defender.defense);
            assertTrue(damage <= attacker.maxAttack - defender.defense);
        }
        defender.defense = 500;
        // Defense far above any attack still costs 1 hp.
        assertEquals(1, game.damage(attacker, defender));
    }

    @Test
    public void r02TerrainBonusesComeFromTheUnitsCell() throws Exception {
        level();
        Scene.manager.setCurrent(game.mainMenu);
        Unit unit = at(2, 7);
        assertEquals(0, unit.defenseBonus(null));
        unit.col = 2;
        unit.row = 1;
        // Each expected value matches the bonus table: defense 3 is woods or town, attack 3 only
        // hill, defense 5 castle, attack -2 only bridge.
        assertEquals(3, unit.defenseBonus(null));
        unit.col = 4;
        assertEquals(3, unit.attackBonus(null));
        unit.col = 0;
        unit.row = 9;
        assertEquals(5, unit.defenseBonus(null));
        unit.col = 2;
        unit.row = 3;
        assertEquals(-2, unit.attackBonus(null));
    }

    @Test
    public void r03MoveRangeStopsAtWaterAndUnits() throws Exception {
        level();
        Scene.manager.setCurrent(game.mainMenu);
        int[][] steps = game.distances(1, 4, 3, true);
        // From 1,4 with range 3, a 0 marks a cell the move does not reach.
        assertEquals(0, steps[1][3]);
        assertEquals(3, steps[2][3]);
        assertEquals(4, steps[2][2]);
        assertEquals(0, steps[1][1]);
        steps = game.distances(2, 8, 3, true);
        // From 2,8 the cells holding units, 1,8 and 2,7, read 0.
        assertEquals(0, steps[1][8]);
        assertEquals(0, steps[2][7]);
        assertEquals(0, steps[1][7]);
        assertEquals(3, steps[3][7]);
    }

    @Test
    public void r04ExperienceRaisesLevelAndStats() {
        Unit unit = new Unit(2, 0, 0, 0);
        // Cavalry at level 1 needs 60: 59 is not enough, 5 more makes 64, leaving 4 after the
        // level-up.
        assertFalse(unit.gainExperience(unit.maxExperience() - 1));
        assertTrue(unit.gainExperience(5));
        assertEquals(2, unit.level);
        assertEquals(4, unit.experience);
        assertEquals(Unit.stats[2][0] + 2, unit.minAttack);
        assertEquals(Unit.stats[2][2] + 1, unit.defense);
    }

    @Test
    public void r05FiguresFollowHp() {
        Unit unit = new Unit(0, 0, 0, 0);
        Level level = new Level(unit);
        // Archers stand 6: hp 50 gives (300 + 99) / 100 = 3, hp 1 still shows 1, hp 0 shows none.
        assertEquals(6, level.getUnitCount());
        level.number = 50;
        assertEquals(3, level.getUnitCount());
        level.number = 1;
        assertEquals(1, level.getUnitCount());
        level.number = 0;
        assertEquals(0, level.getUnitCount());
    }

    @Test
    public void r06WrapBreaksBetweenCharactersAndAtNewline() {
        javax.microedition.lcdui.Font font = GameCanvas.plainFont;
        // Two characters fill the width, so the third starts a line, the newline closes it and the
        // last character forms its own line.
        String[] lines = Scene.wrapText("\u4e00\u4e00\u4e00\n\u4e00", font.charWidth('\u4e00') * 2, font);
        assertArrayEquals(new String[]{"\u4e00\u4e00", "\u4e00", "\u4e00"}, lines);
    }

    @Test
    public void z01ExitEndsTheMidlet() throws Exception {
        // Entry 5 exits; up to 5 seconds are allowed for the emulator's current MIDlet to change.
        menu(5);
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == GameMidlet.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(GameMidlet.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
