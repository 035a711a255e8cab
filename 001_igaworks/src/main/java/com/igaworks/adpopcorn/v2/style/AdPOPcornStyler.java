/*
 * themeStyle is one shared mutable instance, so a colour the app sets there is seen by every later
 * reader. The DEFAULT_ constants keep the starting colours, so a changed colour can be set back.
 */
package com.igaworks.adpopcorn.v2.style;

/**
 * Colours of the offer list that the app may change.
 */
public class AdPOPcornStyler {

    public static ThemeStyle themeStyle = new ThemeStyle();

    public static class ThemeStyle {
        public static final int DEFAULT_REWARD_THEME = 0xffeb4f23;
        public static final int DEFAULT_REWARD_CHECK_THEME = 0xff007aff;

        public int rewardThemeColor = DEFAULT_REWARD_THEME;
        public int rewardCheckThemeColor = DEFAULT_REWARD_CHECK_THEME;
    }
}
