import javax.microedition.lcdui.Graphics;

/**
 * One shared pool of particles in screen coordinates. Positions are kept in 1/10000 px and speeds
 * in 1/10000 px per ms, so vx 3000 moves 0.3 px every ms. weight is added to vy every ms, so a
 * negative weight floats upward, and drag takes that many thousandths of the speed off every ms.
 * A particle lives life ms and then fades out over the fade time that setFade gave before it was
 * spawned: a sprite through its alpha, a rectangle by shrinking. A null sprite draws a width x
 * height rectangle in color; a sprite is tinted with the rgb of color, and -1 keeps its own.
 */
public class ParticleSystem
{
	private static final int maxParticles = 160;

	// per particle: x, y, vx, vy, drag, life, weight, width, height, color, age, fade
	private static int[][] particles = new int[maxParticles][12];
	private static Animation[] sprites = new Animation[maxParticles];
	private static int count;
	private static int fade;

	public static void setFade(int ms)
	{
		fade = ms;
	}

	/**
	 * When all slots are busy the particle is dropped.
	 */
	public static void spawnParticle(Animation sprite, int color, int x, int y, int vx, int vy, int drag, int life, int weight, int width, int height)
	{
		if(count >= maxParticles)
			return;

		int[] p = particles[count];
		p[0] = x * 10000;
		p[1] = y * 10000;
		p[2] = vx;
		p[3] = vy;
		p[4] = drag;
		p[5] = life;
		p[6] = weight;
		p[7] = width;
		p[8] = height;
		p[9] = color;
		p[10] = 0;
		p[11] = fade;
		sprites[count] = sprite;
		count++;
	}

	public static void update(int elapsed)
	{
		for(int i = 0; i < count; i++)
		{
			int[] p = particles[i];
			p[10] += elapsed;

			if(p[10] >= p[5] + p[11])
			{
				// The last live particle takes this slot, so the slot is visited again.
				count--;
				particles[i] = particles[count];
				particles[count] = p;
				sprites[i] = sprites[count];
				sprites[count] = null;
				i--;
				continue;
			}

			p[0] += p[2] * elapsed;
			p[1] += p[3] * elapsed + (p[6] * elapsed * elapsed >> 1);
			p[3] += p[6] * elapsed;
			p[2] -= p[2] * p[4] * elapsed / 1000;
			p[3] -= p[3] * p[4] * elapsed / 1000;
		}
	}

	public static void paint(Graphics g, int x, int y)
	{
		for(int i = 0; i < count; i++)
		{
			int[] p = particles[i];
			int px = x + p[0] / 10000;
			int py = y + p[1] / 10000;

			// 256 until the fade starts, then down to 0 at the end of the particle.
			int left = p[5] + p[11] - p[10];
			int level = left < p[11] ? left * 256 / p[11] : 256;

			if(sprites[i] == null)
			{
				int w = p[7] * level >> 8;
				int h = p[8] * level >> 8;
				if(w > 0 && h > 0)
				{
					g.setColor(p[9]);
					g.fillRect(px - (w >> 1), py - (h >> 1), w, h);
				}
			}
			else
			{
				int rgb = p[9] == -1 ? sprites[i].getCurrentValue() : p[9];
				int alpha = level * 255 >> 8;
				sprites[i].paintWith(g, null, 0, px, py, (alpha << 24) | (rgb & 0xFFFFFF), 0, 1024, 1024);
			}
		}
	}

	public static void reset()
	{
		for(int i = 0; i < count; i++)
			sprites[i] = null;
		count = 0;
	}
}
