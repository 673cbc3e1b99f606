/*
 * Exposes the app's two custom permission names as string constants under a nested permission
 * class.
 */
package net.daum.android.air;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "net.daum.android.air.permission.C2D_MESSAGE";
    public static final String AOM_MESSAGE = "net.daum.android.air.permission.AOM_MESSAGE";
  }
}
