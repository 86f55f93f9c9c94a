/*
 * Static degree helpers: turn wraps current + delta into 0..359 (0 − 90 → 270), and systemDegrees
 * adjusts a manual rotation according to the display's shape.
 */
package com.qualetro.hybridplayer;

/**
 * Modulo arithmetic for manual screen rotation.
 */
final class DisplayRotation {
    private DisplayRotation() {}

    static int turn(int current, int delta) {
        return Math.floorMod(current + delta, 360);
    }

    static int systemDegrees(int manualDegrees, int displayWidth, int displayHeight) {
        int degrees = Math.floorMod(manualDegrees, 360);
        boolean displayLandscape = degrees == 90 || degrees == 270 ? displayWidth > displayHeight
                : displayHeight > displayWidth;
        // Example: manual 90 on a wider display gives 0, and manual 0 on a taller display gives
        // 90.
        return displayLandscape ? Math.floorMod(90 - degrees, 360) : degrees;
    }
}
