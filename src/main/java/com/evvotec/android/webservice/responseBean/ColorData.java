/*
 * Holds a colour value and the colour's name, both as strings.
 */
package com.evvotec.android.webservice.responseBean;

public class ColorData {

    public String color;
    public String colorName;
}
