/*
 * Animates a particle effect over the view, configured by a JSON spec that chooses snow, rain,
 * fire, embers, sparks, bubbles, smoke, fireworks or a default falling style. Each onDraw reads
 * the spec again and resizes the shared particle list to a target count set by intensity. It then
 * advances every particle with a clamped time step and draws it, and reset places new or expired
 * particles according to type. onAttachedToWindow sets the two clocks that onDraw and cycleVisible
 * read, and each onDraw that runs to the end posts the next frame.
 */
package com.qualetro.hybridplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public final class SceneEffectView extends View {

    private static final float STANDARD_SPEED_SCALE = 1.2564516f;

    /**
     * Particles are reused rather than reallocated. life and maxLife are seconds for the fading
     * types, and drawParticle scales alpha by life/maxLife.
     */
    private static final class Particle {
        float x, y, vx, vy, size, phase, alpha, maxLife, life;
        int color;
    }

    /**
     * Never null, because the constructor substitutes an empty object. With an empty spec,
     * "enabled" defaults to false and nothing is drawn.
     */
    private final JSONObject spec;
    private final ArrayList<Particle> particles = new ArrayList<>();
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * lastFrame is in nanoTime units for frame deltas. cycleStarted is in wall-clock milliseconds
     * for the show/hide cycle.
     */
    private long lastFrame;
    private long cycleStarted;

    public SceneEffectView(Context context, JSONObject raw) {
        super(context);
        spec = raw == null ? new JSONObject() : raw;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastFrame = System.nanoTime();
        cycleStarted = System.currentTimeMillis();
        // Starts the redraw loop, which continues only while onDraw gets past its enabled and type
        // checks.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returning here posts no further frame, so a disabled spec, or a "none" or "video" spec,
        // stops the animation loop.
        if (!spec.optBoolean("enabled", false)) return;
        String type = spec.optString("type", "none");
        if ("none".equals(type) || "video".equals(type)) return;

        long now = System.nanoTime();
        // The step is clamped to between 0.008 and 0.05 seconds. For example, a 200 ms stall
        // advances particles by only 50 ms, and a 4 ms frame still counts as 8 ms.
        float dt = Math.min(0.05f, Math.max(0.008f, (now - lastFrame) / 1_000_000_000f));
        lastFrame = now;

        // While the effect is hidden, particles stay frozen in place but frames keep being posted.
        // Because lastFrame was already updated, motion resumes smoothly.
        if (!cycleVisible()) {
            postInvalidateOnAnimation();
            return;
        }

        int intensity = spec.optInt("intensity", 55);
        // Example: snow has a base of 90, and the default intensity of 55 gives 90 × (0.25 +
        // 55/72) ≈ 91.25, which rounds to 91. Intensity 0 gives 23, and the result never drops
        // below 8. New particles are scattered over the whole view, and any surplus is trimmed
        // from the end of the list.
        int target = Math.max(8, Math.round(baseCount(type) * (0.25f + intensity / 72f)));
        while (particles.size() < target) particles.add(reset(new Particle(), true, type));
        while (particles.size() > target) particles.remove(particles.size() - 1);

        // Particles are drawn into an offscreen layer so the chosen blend mode acts within that
        // layer, which is then merged back by restoreToCount.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        paint.setXfermode(blend(spec.optString("blend_mode", "normal")));
        if ("fire".equals(type)) drawFireGlow(canvas);
        for (Particle particle : particles) {
            // Only the time step is scaled, so every velocity and the phase advance effectively
            // run STANDARD_SPEED_SCALE times faster.
            update(particle, dt * STANDARD_SPEED_SCALE, type);
            drawParticle(canvas, particle, type);
        }
        paint.setXfermode(null);
        canvas.restoreToCount(saved);
        postInvalidateOnAnimation();
    }

    private boolean cycleVisible() {
        // An interval of 0 keeps the effect always visible. Example: with a duration of 3 s and an
        // interval of 10 s, an elapsed time of 12 s gives 2000 < 3000 (visible), while 14 s gives
        // 4000 (hidden). A duration longer than the interval is capped at the interval, so the
        // effect stays visible.
        long elapsed = Math.max(0, System.currentTimeMillis() - cycleStarted);
        int duration = Math.max(1, spec.optInt("duration_seconds", 3)) * 1000;
        int interval = Math.max(0, spec.optInt("interval_seconds", 0)) * 1000;
        return interval == 0 || elapsed % interval < Math.min(duration, interval);
    }

    private void update(Particle p, float dt, String type) {
        p.phase += dt;
        if ("snow".equals(type)) {
            p.y += p.vy * dt;
            // Snow sways sideways at up to 18 px/s, following a sine of its phase.
            p.x += (p.vx + (float) Math.sin(p.phase * 1.8f) * 18f) * dt;
            if (p.y > getHeight() + p.size || p.x < -40 || p.x > getWidth() + 40) reset(p, false, type);
        } else if ("rain".equals(type)) {
            p.y += p.vy * dt;
            p.x += p.vx * dt;
            if (p.y > getHeight() + 80) reset(p, false, type);
        } else if ("bubbles".equals(type) || "fire".equals(type) || "embers".equals(type)
                || "sparks".equals(type) || "smoke".equals(type)) {
            // Rising types count life down in seconds. They respawn when life runs out or when
            // they climb more than 80 px above riseTop.
            p.life -= dt;
            p.y -= p.vy * dt;
            p.x += p.vx * dt;
            if (p.life <= 0 || p.y < riseTop() - 80) reset(p, false, type);
        } else if ("fireworks".equals(type)) {
            // Fireworks fade at 0.62 of the time rate, so a life of 1.65 lasts about 2.66 scaled
            // seconds. Meanwhile, gravity of 48 px/s² bends each path downward.
            p.life -= dt * 0.62f;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.vy += 48f * dt;
            if (p.life <= 0) reset(p, false, type);
        } else {
            p.y += p.vy * dt;
            p.x += p.vx * dt;
            if (p.y > getHeight() + 30 || p.x < -30 || p.x > getWidth() + 30) reset(p, false, type);
        }
    }

    private void drawParticle(Canvas canvas, Particle p, String type) {
        // Opacity is a percentage clamped to 0–1. Example: a particle alpha of 0.8, opacity 25 and
        // half its life remaining give 0.1, which withAlpha turns into an alpha of 26.
        float opacity = Math.max(0f, Math.min(1f, spec.optInt("opacity", 25) / 100f));
        float life = p.maxLife > 0 ? Math.max(0f, Math.min(1f, p.life / p.maxLife)) : 1f;
        // The shader and style are reset for every particle because the paint is shared with
        // drawFireGlow.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(p.color, p.alpha * opacity * life));
        if ("rain".equals(type)) {
            paint.setStrokeWidth(Math.max(1f, p.size * 0.18f));
            // Draws a streak five sizes long, slanted by the horizontal velocity.
            canvas.drawLine(p.x, p.y, p.x + p.vx * 0.035f, p.y + p.size * 5f, paint);
        } else if ("confetti".equals(type)) {
            canvas.save();
            // Confetti spins 90° per unit of phase around its own centre. save/restore keeps the
            // rotation from affecting later particles.
            canvas.rotate(p.phase * 90f, p.x, p.y);
            canvas.drawRect(p.x - p.size, p.y - p.size * 0.4f, p.x + p.size, p.y + p.size * 0.4f, paint);
            canvas.restore();
        } else if ("stars".equals(type) || "glitter".equals(type)) {
            paint.setStrokeWidth(Math.max(1f, p.size * 0.28f));
            canvas.drawLine(p.x - p.size, p.y, p.x + p.size, p.y, paint);
            canvas.drawLine(p.x, p.y - p.size, p.x, p.y + p.size, paint);
        } else {
            canvas.drawCircle(p.x, p.y, Math.max(1f, p.size), paint);
        }
    }

    /**
     * anywhere=true scatters initial particles across the view, while false respawns them just
     * beyond the edge where they enter. The defaults of white and life 1/1 give non-fading types a
     * full life ratio.
     */
    private Particle reset(Particle p, boolean anywhere, String type) {
        p.phase = rand(0, 6.28f);
        p.alpha = rand(0.45f, 1f);
        p.color = Color.WHITE;
        p.maxLife = 1f;
        p.life = 1f;
        if ("snow".equals(type)) {
            p.x = rand(0, getWidth());
            p.y = anywhere ? rand(0, getHeight()) : -rand(8, 80);
            p.size = rand(2.2f, 8.5f);
            p.vy = rand(22f, 78f);
            p.vx = rand(-10f, 10f);
        } else if ("rain".equals(type)) {
            p.x = rand(0, getWidth());
            p.y = anywhere ? rand(0, getHeight()) : -rand(20, 180);
            p.size = rand(5f, 14f);
            p.vy = rand(520f, 980f);
            p.vx = rand(-95f, -30f);
            p.color = Color.rgb(190, 220, 255);
        } else if ("fire".equals(type)) {
            p.x = rand(0, getWidth());
            p.y = anywhere ? rand(riseTop(), getHeight() + 22) : getHeight() + rand(4, 34);
            p.size = rand(5f, 20f);
            p.vy = rand(80f, 260f);
            p.vx = rand(-45f, 45f);
            p.maxLife = p.life = rand(0.65f, 2.2f);
            // Chooses at random between two green levels, producing two flame shades.
            p.color = Color.rgb(255, random.nextBoolean() ? 75 : 178, 0);
        } else if ("embers".equals(type) || "sparks".equals(type)) {
            p.x = rand(0, getWidth());
            p.y = anywhere ? rand(riseTop(), getHeight() + 12) : getHeight() + rand(4, 24);
            p.size = rand(1.4f, 4.8f);
            p.vy = rand(90f, 340f);
            p.vx = rand(-95f, 95f);
            p.maxLife = p.life = rand(0.65f, 2.7f);
            p.color = Color.rgb(255, 150, 35);
        } else if ("bubbles".equals(type)) {
            p.x = rand(0, getWidth());
            p.y = anywhere ? rand(0, getHeight()) : getHeight() + 30;
            p.size = rand(5f, 18f);
            p.vy = rand(25f, 95f);
            p.vx = rand(-18f, 18f);
            p.maxLife = p.life = rand(2f, 7f);
            p.color = Color.rgb(185, 225, 255);
        } else if ("smoke".equals(type)) {
            p.x = rand(0, getWidth());
            p.y = anywhere ? rand(riseTop(), getHeight()) : getHeight() + 30;
            p.size = rand(12f, 42f);
            p.vy = rand(18f, 65f);
            p.vx = rand(-25f, 25f);
            p.maxLife = p.life = rand(2f, 6f);
            p.color = Color.rgb(180, 180, 180);
            p.alpha = rand(0.12f, 0.38f);
        } else if ("fireworks".equals(type)) {
            // Fireworks ignore anywhere. Each reset launches a new spark in a random direction
            // from the central band of the view.
            float angle = rand(0, 6.28f), speed = rand(70f, 330f);
            p.x = rand(getWidth() * 0.12f, getWidth() * 0.88f);
            p.y = rand(getHeight() * 0.1f, getHeight() * 0.64f);
            p.vx = (float) Math.cos(angle) * speed;
            p.vy = (float) Math.sin(angle) * speed;
            p.size = rand(1.4f, 4.2f);
            p.maxLife = p.life = rand(0.8f, 1.65f);
            p.color = Color.HSVToColor(new float[]{rand(0, 360), 0.72f, 1f});
        } else {
            p.x = rand(0, getWidth());
            p.y = anywhere ? rand(0, getHeight()) : -20;
            p.size = rand(2f, 8f);
            p.vy = rand(18f, 85f);
            p.vx = rand(-24f, 24f);
            p.color = Color.HSVToColor(new float[]{rand(0, 360), 0.7f, 1f});
        }
        return p;
    }

    private void drawFireGlow(Canvas canvas) {
        paint.setXfermode(blend(spec.optString("blend_mode", "normal")));
        // The gradient runs from transparent at riseTop to red-orange at the bottom, with alpha
        // equal to opacity/350. The default opacity of 25 gives an alpha of 18.
        paint.setShader(new LinearGradient(0, riseTop(), 0, getHeight(), 0,
                withAlpha(Color.rgb(255, 55, 0), spec.optInt("opacity", 25) / 350f),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, riseTop(), getWidth(), getHeight(), paint);
        paint.setShader(null);
    }

    private float riseTop() {
        // rise_percent is clamped to 10–100%. Example: with a height of 1000 and the default of
        // 65, riseTop is 350.
        float percent = Math.max(0.1f, Math.min(1f, spec.optInt("rise_percent", 65) / 100f));
        return getHeight() * (1f - percent);
    }

    private int baseCount(String type) {
        if ("snow".equals(type)) return 90;
        if ("fire".equals(type)) return 128;
        if ("rain".equals(type)) return 155;
        if ("bubbles".equals(type)) return 46;
        if ("smoke".equals(type)) return 58;
        if ("fireworks".equals(type)) return 120;
        // Embers, sparks, confetti and any other unlisted type all use 90.
        return 90;
    }

    /**
     * Returns a uniform value in [min, max).
     */
    private float rand(float min, float max) { return min + random.nextFloat() * (max - min); }

    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static PorterDuffXfermode blend(String mode) {
        if ("screen".equals(mode)) return new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
        if ("lighten".equals(mode)) return new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
        if ("multiply".equals(mode)) return new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
        if ("overlay".equals(mode)) return new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
        // "normal" and unknown names yield null, which clears the paint's xfermode so drawing uses
        // default compositing.
        return null;
    }
}
