/*
 * These calls do nothing here; on Nokia phones they drive the backlight and the vibra motor.
 */
package com.nokia.mid.ui;

/**
 * A stand-in for Nokia's device API (com.nokia.mid.ui.DeviceControl), which no package
 * registry serves. Only the calls the game makes are here, and they do nothing, because the
 * emulator has no lights or vibra motor.
 */
public class DeviceControl
{
    private DeviceControl ()
    {
    }

    public static void setLights (int num, int level)
    {
    }

    public static void startVibra (int freq, long duration)
    {
    }

    public static void stopVibra ()
    {
    }
}
