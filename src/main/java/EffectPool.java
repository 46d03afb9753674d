/*
 * Keeps a fixed pool of short-lived screen effects: each slot is a row of int fields and may have
 * its own sprite animation. spawn and spawnWith claim the first slot whose remaining time (field
 * 8) is not positive, then set its type, position, size, lifetime and parameter. update counts
 * each active slot's time down and moves type 11 toward the point given by setTargetPosition.
 * render works out the path of the other types from the share of lifetime spent, then draws the
 * slot. Sway motion reads the shared sine table, which the constructor builds before any drawing.
 */
import javax.microedition.lcdui.Graphics;

public class EffectPool {

    /**
     * One row per slot. Fields 0 and 1 are the current or base position, 2 and 3 the start
     * position, 4 and 5 the target, 6 and 7 the width and height, 8 the remaining milliseconds
     * (the slot is active while this is above 0), 9 the full lifetime, 10 a type parameter and 11
     * the effect type.
     */
    protected int[][] particles;
    /**
     * Parallel to particles, one animation per slot. It stays null when the pool is built with
     * RES_NONE, and then render draws a small square instead.
     */
    private Animation[] sprites = null;
    /**
     * Spawn and motion area taken from setBounds. Until that call all four are 0, so area-based
     * types spawn at the origin and travel no distance.
     */
    private int emitterX, emitterY, areaWidth, areaHeight;
    /**
     * Shared by every pool and built only once. Values are sine scaled by 1024, and 256 entries
     * make one turn.
     */
    public static short[] sinTable = null;

    public EffectPool(int imageId, int maxEffects) {

        particles = new int[maxEffects][17];

        if (imageId != GameCanvas2.RES_NONE) {
            sprites = new Animation[maxEffects];
            for (int i = 0; i < sprites.length; ++i) {
                // Each slot loads its own animation, so each slot's frame timing advances on its
                // own.
                sprites[i] = new Animation(Assets.load(imageId), false);
                sprites[i].setFrameSet(0, -1, true);
                particles[i][8] = 0;
            }
        }
        // sin() reads this table, so it must exist before the first render.
        initSinTable();
        setTargetPosition(0, 0);
    }

    // 像素宽度 --- areaWidth；像素高度 --- areaHeight；区域左上角坐标 --- (emitterX, emitterY)
    public void setBounds(int emitterX, int emitterY, int areaWidth, int areaHeight) {
        this.emitterX = emitterX;
        this.emitterY = emitterY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }

    /**
     * Only slots already of type 11 take the new target. A slot spawned later keeps whatever
     * fields 4 and 5 last held until this is called again.
     */
    public void setTargetPosition(int x, int y) {
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i][11] == 11) {
                particles[i][4] = x;
                particles[i][5] = y;
            }
        }
    }

    public void render(Graphics g, int x, int y, int screenWidth, int screenHeight) {
        int effectX, effectY;
        int progress, effectType;
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i][8] > 0) {
                effectX = particles[i][0];
                effectY = particles[i][1];

                // Share of lifetime spent, on a 0-255 scale. For example, a lifetime of 1000 with
                // 250 left gives 255 * 750 / 1000 = 191.
                progress = 255 * (particles[i][9] - particles[i][8]) / particles[i][9];
                effectType = particles[i][11];
                switch (effectType) {
                    // rises straight up
                    case 0:
                        effectX = particles[i][0];
                        // Over the whole lifetime the effect rises a quarter of the screen height:
                        // 80 px when the height is 320.
                        effectY = particles[i][1] - (screenHeight >> 2) * progress / 255;
                        break;
                    // falls while drifting sideways with a sway
                    case 1:
                    case 2:
                        progress = 255 * (particles[i][9] - particles[i][8]) / particles[i][9];
                        // Unpacks the bytes that spawnWith packed into field 10: bits 8-15 widen
                        // the drift, bits 16-23 set the sway speed and bits 24-31 set the sway
                        // size.
                        int xOffset = (particles[i][10] >> 8) & 0xff;
                        int swayFactor = (particles[i][10] >> 16) & 0xff;
                        int swayAmount = (particles[i][10] >> 24) & 0xff;
                        int snowRange = (areaWidth >> 2) + xOffset;
                        // The drift runs opposite to the quarter-width shift applied at spawn, so
                        // a type 1 effect placed right of its random x drifts back left.
                        int direction = (effectType == 1) ? -1 : 1;

                        effectY = particles[i][1] + areaHeight * progress / 255;
                        // For example, with areaWidth 240 and xOffset 10 the drift is 60 + 10 = 70
                        // px at full progress. swayAmount is at most 2 and sin is at most 1024, so
                        // after >> 10 the sway adds only about 2 px either way.
                        effectX = particles[i][0] + direction * (snowRange * progress / 255)
                                + ((swayAmount * sin(swayFactor * progress) >> 10));
                        break;
                    // falls down, type 4 slanting to the left
                    case 3:
                    case 4:
                        // Type 4 slides left by a quarter of the area height over its life; with
                        // areaHeight 320 it ends 80 px left of its start.
                        int rainDirection = (effectType == 4) ? (areaHeight >> 2) : 0;
                        effectY = particles[i][1] + areaHeight * progress / 255;
                        effectX = particles[i][0] - rainDirection * progress / 255;
                        break;
                    // falls down with a sway
                    case 5:
                    case 6:
                        int expirationTime = particles[i][8];
                        progress = 255 * (particles[i][9] - expirationTime) / particles[i][9];
                        // Falls the area height plus 50 px, so it ends below the area.
                        int interval = areaHeight + 50;
                        // With areaHeight 320, type 5 sways 40 / 2 = 20 px and type 6 sways 20 / 2
                        // = 10 px.
                        int leafSway = (effectType == 6) ? (areaHeight >> 4) : (areaHeight >> 3);
                        leafSway = leafSway / 2;

                        effectY = particles[i][1] + interval * progress / 255;
                        int progressX = progress;
                        int expirationX = expirationTime;
                        if (effectType == 6) {
                            progressX *= 2;
                            expirationX *= 2;
                        }
                        // Progress 0-255 covers one sine period for type 5. Doubling it gives type
                        // 6 two periods, because sin() wraps its index.
                        effectX = particles[i][0] + ((leafSway * sin(progressX) >> 10));
                        break;
                    // rises with a sway
                    case 7:
                        int bubbleSway = screenWidth / 25;
                        int bubbleAmplitude = screenHeight / 10;

                        effectY = particles[i][1] - bubbleAmplitude * progress / 255;
                        // Scaling progress up to 1000 runs the sine index through about 3.9
                        // periods while the effect rises.
                        int frequency = 1000 * progress / 255;
                        effectX = particles[i][0] + ((bubbleSway * sin(frequency) >> 10));
                        break;
                    // ends once the sprite animation has played through
                    case 9:
                        // This type ignores the given lifetime and frees its slot once the elapsed
                        // time reaches the animation length. It is still drawn on this frame.
                        if (particles[i][9] - particles[i][8] >= sprites[i].getTotalTime()) {
                            particles[i][8] = 0;
                        }
                        break;
                    // moves in one of eight directions given by particles[i][10]
                    case 10:
                        if (particles[i][9] - particles[i][8] < sprites[i].getTotalTime()) {
                            progress = 255 * (particles[i][9] - particles[i][8]) / particles[i][9];
                            int sizeFactor = screenWidth / 6;
                            int verticalSizeFactor = screenHeight / 6;

                            // Directions 3, 4 and 5 move left and 1, 6 and 7 move right. Below, 2,
                            // 4 and 6 move up and 0, 5 and 7 move down. The full travel is a sixth
                            // of the screen, and it happens only while the animation is still
                            // running.
                            if (particles[i][10] == 3 || particles[i][10] == 4 || particles[i][10] == 5) {
                                effectX -= sizeFactor * progress / 255;
                            } else if (particles[i][10] == 1 || particles[i][10] == 6 || particles[i][10] == 7) {
                                effectX += sizeFactor * progress / 255;
                            }

                            if (particles[i][10] == 2 || particles[i][10] == 4 || particles[i][10] == 6) {
                                effectY -= verticalSizeFactor * progress / 255;
                            } else if (particles[i][10] == 0 || particles[i][10] == 5 || particles[i][10] == 7) {
                                effectY += verticalSizeFactor * progress / 255;
                            }
                        }
                        break;
                    default:
                        break;

                }

                // The computed position is shifted by the caller's x and y. The fallback square is
                // 4 by 4 and centred on that point.
                if (sprites != null) {
                    sprites[i].paintAt(g, effectX + x, effectY + y);
                } else {
                    g.setColor(0xFF0000); // 红色
                    g.fillRect(effectX + x - 2, effectY + y - 2, 4, 4);
                }
            }
        }
    }

    /**
     * Returns the index of the last slot that was already inactive when this call began, or -1 if
     * every slot was active. A slot whose time runs out during this call counts as free only on
     * the next call.
     */
    public int update(int elapsed) {

        int bestSlot = -1;
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i][8] > 0) {

                if (sprites != null) {
                    // The animation moves by the same elapsed time that is taken off the remaining
                    // time, which keeps type 9 and type 10 in step with their sprite.
                    sprites[i].advance(elapsed);
                }
                particles[i][8] -= elapsed;

                switch (particles[i][11]) {
                    case 11:
                        int passed = particles[i][9] - particles[i][8];
                        int steps = (particles[i][9] >> 1);

                        // Linear move from the start (fields 2 and 3) to the target (fields 4 and
                        // 5). For example, start 0, target 100, lifetime 1000 and 250 ms passed
                        // give 0 + 100 * 250 / 1000 = 25.
                        particles[i][0] = particles[i][2] + (particles[i][4] - particles[i][2]) * (passed) / particles[i][9];
                        particles[i][1] = particles[i][3] + (particles[i][5] - particles[i][3]) * (particles[i][9] - particles[i][8]) / particles[i][9];

                        break;
                    default:
                        break;
                }
            } else {
                bestSlot = i;
            }
        }
        return bestSlot;
    }

    public boolean isFinished() {
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i][8] > 0) {
                return false;
            }
        }
        return true;
    }

    public void spawn(int type, int x, int y) {
        // 0x80000000 means the value was not given: the lifetime falls back to the animation
        // length, and for types placed directly param becomes field 10.
        spawnWith(type, x, y, 0x8000_0000, 0x8000_0000);
    }

    /**
     * Claims only the first free slot. If every slot is active the request is dropped without
     * notice. heightRange is a twelfth of the smaller screen side, for example 20 px on a 240 by
     * 320 screen.
     */
    public void spawnWith(int type, int tx, int ty, int param, int lifetime) {
        int heightRange = GameCanvas2.getScreenWidth() > GameCanvas2.getScreenHeight()
                ? GameCanvas2.getScreenHeight() / 12 : GameCanvas2.getScreenWidth() / 12;
        boolean found = false;
        for (int i = 0; i < particles.length && found == false; ++i) {
            if (particles[i][8] <= 0) {
                found = true;
                particles[i][11] = type;
                if (sprites != null) {
                    // Size comes from the slot's own sprite, or is 4 by 4 when there are no
                    // sprites, to match the square drawn in render.
                    particles[i][6] = sprites[i].getWidth();
                    particles[i][7] = sprites[i].getHeight();
                } else {
                    particles[i][6] = 4;
                    particles[i][7] = 4;
                }
                // The sentinel selects the animation length as the lifetime, or 10000 ms without
                // sprites. A lifetime of 0 or less leaves the slot inactive, so nothing is shown.
                if (lifetime == 0x8000_0000) {
                    if (sprites != null) {
                        particles[i][8] = sprites[i].getTotalTime();
                    } else {
                        particles[i][8] = 10000;
                    }
                } else {
                    particles[i][8] = lifetime;
                }
                // Field 9 keeps the full lifetime so that render and update can compute progress
                // as field 8 counts down.
                particles[i][9] = particles[i][8];

                switch (particles[i][11]) {
                    case 1:
                    case 2:
                        int direction = particles[i][11] == 1 ? 1 : -1;

                        // The start x is a random point in the area, shifted a quarter width right
                        // for type 1 and left for type 2, one band of heightRange deep.
                        particles[i][0] = emitterX + BaseScreen.randomInt(areaWidth) + direction * (areaWidth >> 2);
                        particles[i][1] = emitterY + BaseScreen.randomInt(heightRange);
                        // Packs random values into field 10: bit 0 is 0-1, bits 8-15 are below
                        // areaWidth and masked to a byte, bits 16-23 are 0-7 and bits 24-31 are
                        // 0-2.
                        particles[i][10] = BaseScreen.randomInt(2) | ((BaseScreen.randomInt(areaWidth) & 0xff) << 8)
                                | BaseScreen.randomInt(8) << 16 | BaseScreen.randomInt(3) << 24;
                        break;
                    case 3:
                    case 4:
                        particles[i][0] = emitterX + BaseScreen.randomInt(areaWidth);
                        // Types 3 to 6 start up to heightRange above emitterY, so they fall into
                        // view.
                        particles[i][1] = emitterY - BaseScreen.randomInt(heightRange);
                        break;
                    case 5:
                    case 6:
                        particles[i][0] = emitterX + BaseScreen.randomInt(areaWidth);
                        particles[i][1] = emitterY - BaseScreen.randomInt(heightRange);
                        particles[i][10] = BaseScreen.randomInt(3);
                        break;
                    default:
                        // Other types are placed at the given point and keep param as their
                        // parameter, for example the direction read by type 10.
                        particles[i][0] = tx;
                        particles[i][1] = ty;
                        particles[i][10] = param;
                        break;
                }
                // The start copy is what type 11 interpolates from in update.
                particles[i][2] = particles[i][0];
                particles[i][3] = particles[i][1];
            }
        }
    }

    /**
     * Marks every slot inactive. Fields other than the remaining time are overwritten when a slot
     * is next spawned.
     */
    public void clear() {
        for (int i = 0; i < particles.length; ++i) {
            particles[i][8] = 0;
        }
    }

    // 256-entry sine table scaled by 1024, built by incremental rotation
    public static void initSinTable() {

        if (sinTable == null) {

            int sine, cosine, step;
            // Each step turns by 25/1024 rad, so 256 steps make 6.25 rad, close to a full turn.
            // Index 64 (1.5625 rad) falls near the peak of 1024.
            step = 25;
            sine = 0;
            cosine = 1024;

            sinTable = new short[256];
            for (int i = 0; i < 256; ++i) {

                sinTable[i] = (short) sine;
                cosine -= sine * step >> 10;  // cosine -= sine * step / 1024
                // Sine is updated from the already updated cosine, which keeps the rotation from
                // spiralling outward over the 256 steps.
                sine += cosine * step >> 10;  // sine += cosine * step / 1024
            }
        }
    }

    public static int sin(int angle) {

        // The mask wraps any angle, negatives included, into 0-255; for example -1 reads entry
        // 255.
        return sinTable[angle & 0xFF];
    }
}
