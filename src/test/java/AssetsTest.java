/*
 * Checks, on the emulator that EmulatorSetup starts, that the game's texts, config and packs load
 * as the game expects. Most tests load a FrameStrip, wrap it in an Animation, drive it with
 * advance or paint it, and release it at the end so the shared strip cache holds nothing after the
 * test. The particle test works on ParticleSystem's static pool, so it calls reset on entry and
 * exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packs, texts and config the game reads, and the strips Animation plays from them.
 */
public class AssetsTest
{
    @BeforeClass
    public static void setUp()
    {
        // init returns at once after its first call, so every test class can call it. It has to
        // run before any text, config or asset lookup.
        EmulatorSetup.init();
    }

    @Test
    public void textsAndConfigComeFromTheirFiles()
    {
        assertEquals("失落丛林", GameCanvas2.getText(MainGame.worldTitleIds[0]));
        assertEquals("第10关", GameCanvas2.getText(MainGame.stageTitleIds[9]));
        assertNull(GameCanvas2.getText(2));
        assertEquals(3, GameMenu.loadLinks().length);
        assertTrue(GameCanvas2.getConfigValue(16) != null);
        assertEquals("(左软键)", GameCanvas2.getSoftKeyText(2));
    }

    @Test
    public void onePassStopsOnTheLastFrame()
    {
        // The removal flash has 4 frames of 80 ms; a new Animation drops leftover time, so each
        // call moves one frame at most.
        Animation flash = new Animation(Assets.load(65801), false);
        flash.advance(250);
        assertEquals(80, flash.getCurrentPosition());
        flash.advance(100);
        flash.advance(100);
        assertTrue(!flash.isFinished());
        flash.advance(100);
        assertTrue(flash.isFinished());
        // A pass stops on its last millisecond: 4 frames of 80 ms make 320 ms, so the position is
        // 319.
        assertEquals(319, flash.getCurrentPosition());
        flash.release();
    }

    @Test
    public void mapPlacesComeFromBackgroundParts()
    {
        Animation map = new Animation(Assets.load(131116), true);
        assertEquals(70, map.getFrame(0).getX());
        assertEquals(330, map.getFrame(0).getY());
        // Stage 1 of world 1 sits 34 below its world; the 100 stages are followed by the art.
        assertEquals(364, map.getFrame(10).getY());
        assertEquals(352, map.getFrame(110).getWidth());
        assertNull(map.getFrame(111));
        map.release();
    }

    @Test
    public void heldStripsSurviveUnloadAll()
    {
        FrameStrip strip = Assets.load(65803);
        Animation a = new Animation(strip, false);
        Animation b = new Animation(strip, false);
        a.release();
        // b still holds the strip, so loading it again gives back the same object.
        assertSame(strip, Assets.load(65803));
        b.release();
        // Once the last holder releases it, the next load builds a new strip.
        assertNotSame(strip, Assets.load(65803));
    }

    @Test
    public void missingIdGivesAnEmptyStrip()
    {
        Animation none = new Animation(Assets.loadFrames(new int[] { -1, -1 }), false);
        none.advance(1000);
        // An empty strip must not throw when it is advanced or painted.
        none.paintAt(Image.createImage(8, 8).getGraphics(), 4, 4);
        assertEquals(0, none.getWidth());
        none.release();
    }

    @Test
    public void logoFadesInBetweenFrames()
    {
        Animation logo = new Animation(Assets.load(131283), false);
        logo.advance(150);
        // Halfway from alpha 16 to 56.
        assertEquals(0x24808080, logo.getCurrentValue());
        logo.release();
    }

    @Test
    public void quarterTurnStandsABlockUpright()
    {
        // A 28 x 14 block drawn round its centre, as LevelScreen draws rotated blocks.
        Animation block = new Animation(Assets.load(65695), false);
        // Centred on (40, 40), the unturned 28 x 14 block covers x 26..54 and y 33..47. So (50,
        // 40) is inside it and (40, 50) is not. After a quarter turn (16384) it covers x 33..47
        // and y 26..54, and the two points swap.
        int color = pixel(block, 0, 50, 40) & 0xFFFFFF;
        assertEquals(0xFFFFFF, pixel(block, 0, 40, 50) & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixel(block, 16384, 50, 40) & 0xFFFFFF);
        assertEquals(color, pixel(block, 16384, 40, 50) & 0xFFFFFF);
        assertTrue(color != 0xFFFFFF);
        block.release();
    }

    private static int pixel(Animation block, int turn, int x, int y)
    {
        Image image = Image.createImage(80, 80);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 80, 80);
        block.paint(g, 40, 40, turn);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void burstParticlesFlyAndDie() {
        ParticleSystem.reset();
        ParticleSystem.setFade(100);
        // A 4x4 red rectangle at (10, 20) moving right 1 px per 10 ms, living 200 ms.
        ParticleSystem.spawnParticle(null, 0xFF0000, 10, 20, 1000, 0, 0, 200, 0, 4, 4);
        // vx 1000 is 0.1 px per ms, so 100 ms moves the particle 10 px to (20, 20). Its fade has
        // not begun (200 ms left against a 100 ms fade), so it still draws at the full 4 x 4.
        ParticleSystem.update(100);
        assertEquals(0xFF0000, pixelAfterPaint(20, 20));
        assertEquals("it has moved on", 0xFFFFFF, pixelAfterPaint(10, 20));
        // Its age is now 400 ms, which passes life + fade = 300, so update frees the slot.
        ParticleSystem.update(300);
        assertEquals("it is gone after its life and fade", 0xFFFFFF, pixelAfterPaint(40, 20));
        ParticleSystem.reset();
    }

    private static int pixelAfterPaint(int x, int y) {
        // A new mutable image starts white, which is why the empty pixels read 0xFFFFFF.
        Image img = Image.createImage(64, 64);
        ParticleSystem.paint(img.getGraphics(), 0, 0);
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so only the rgb is compared.
        return rgb[0] & 0xFFFFFF;
    }
}
