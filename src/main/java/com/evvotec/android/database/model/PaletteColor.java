package com.evvotec.android.database.model;

/**
 * A colour saved in a favourites palette, as a row of the color table.
 */
public class PaletteColor {

    public int pallateId;
    public String name;
    public String code;
    public String rgb;
    public Integer colorId;
    public double lrv = 0;
    public double labL = 0;
    public double labA = 0;
    public double labB = 0;
    public double cmykC = 0;
    public double cmykM = 0;
    public double cmykY = 0;
    public double cmykK = 0;
    public String stripe;
    public Integer fandeckId;
    public String fandeck;
    public boolean custom = false;
}
