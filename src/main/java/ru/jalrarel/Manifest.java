/*
 * Holds the names of two app-specific permissions as string constants for other code to reference.
 */
package ru.jalrarel;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ru.jalrarel.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="ru.jalrarel.permission.MAPS_RECEIVE";
  }
}
