/*
 * Chooses between a steady light and a blinking strobe.
 */
package com.torreza.ledflashlight.brightestflashlight;

/**
 * A steady light, or one that blinks through the StrobeController.
 */
public enum LightMode {
    FLASHLIGHT,
    STROBE
}
