package com.siemens.mp.game;

/** Stand-in, not Siemens' code: the phone's display light, a device; it only keeps the light's state. */
public class Light {

  public static boolean on;

  public static void setLightOn() {
    on = true;
  }

  public static void setLightOff() {
    on = false;
  }
}
