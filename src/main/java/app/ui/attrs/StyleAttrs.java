package app.ui.attrs;

/**
 * Holds one constant array of twelve integer ids, in fixed order, and nothing else.
 */
public abstract class StyleAttrs {
   public static final int[] ATTRIBUTE_IDS = new int[]{16842948, 16842987, 16842993, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968964, 2130969201, 2130969260, 2130969271};
}
