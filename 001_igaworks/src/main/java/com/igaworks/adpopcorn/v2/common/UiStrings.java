/*
 * Plain public fields with English defaults; each new instance starts from them, and the app may
 * overwrite any field.
 */
package com.igaworks.adpopcorn.v2.common;

/**
 * Texts of the offer list; the app may replace them.
 */
public class UiStrings {

    public String participatedText = "Participated";
    public String participatedActionText = "Participated, action pending";
    public String rewardPrefix = "+";
}
