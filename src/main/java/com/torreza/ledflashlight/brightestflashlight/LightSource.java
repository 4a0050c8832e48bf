/*
 * Says whether light comes from the camera LED or the screen.
 */
package com.torreza.ledflashlight.brightestflashlight;

/**
 * The camera LED, or the screen where the device has none.
 */
public enum LightSource {
    LED,
    SCREEN
}
