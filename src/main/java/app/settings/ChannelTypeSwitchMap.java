/*
 * Builds a table that turns a ChannelType ordinal into a case number for switch statements. Each
 * slot is set in its own try block that catches NoSuchFieldError, so a slot whose block fails
 * stays at zero.
 */
package app.settings;

import app.model.ChannelType;
import app.model.ChannelTypeCompanion;

// Maps ChannelType ordinals to switch case numbers.
public abstract class ChannelTypeSwitchMap {
   public static final int[] $EnumSwitchMapping$0;

   static {
      // There is one slot per ChannelType constant. Any slot not set below stays 0, which matches
      // none of the case numbers 1 to 6.
      int[] mapping = new int[ChannelType.values().length];
      try {
         ChannelTypeCompanion companion = ChannelType.companion;
         // Ordinal 2 maps to case 1. The blocks below follow the same pattern, so ordinal 0, for
         // example, maps to case 4.
         mapping[2] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         ChannelTypeCompanion companion = ChannelType.companion;
         mapping[3] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         ChannelTypeCompanion companion = ChannelType.companion;
         mapping[1] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         ChannelTypeCompanion companion = ChannelType.companion;
         mapping[0] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         ChannelTypeCompanion companion = ChannelType.companion;
         mapping[4] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         ChannelTypeCompanion companion = ChannelType.companion;
         mapping[5] = 6;
      } catch (NoSuchFieldError e) {}
      $EnumSwitchMapping$0 = mapping;
   }
}
