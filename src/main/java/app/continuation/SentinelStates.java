/*
 * Two shared s_2 constants, created once at class load, differing only by their string argument.
 */
package app.continuation;

import B1.s_2;

public abstract class SentinelStates {
   public static final s_2 NONE;
   public static final s_2 PENDING;

   static {
      NONE = new s_2("NONE", 0);
      PENDING = new s_2("PENDING", 0);
   }
}
