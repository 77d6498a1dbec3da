package com.evvotec.android.screens.home.bean;

import java.io.Serializable;

/**
 * A paint colour as the screens pass it on. color_value is the colour as hex, such as "#D9C7A7".
 */
public class ColorPicker implements Serializable {

    public String color_name;
    public String color_code;
    public Integer color_id;
    public String color_value;
    public Integer fandeck_id;
    public String fandeck_name;
    public String strip_name;

    /**
     * A colour of no real fandeck, such as one measured with a sensor, has no fandeck id.
     */
    public boolean isFromVirtualFandeck() {
        return fandeck_id == null;
    }
}
