package com.zenvetra.nixsensor_lib;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This holds one spectral scan, with 31 channels and a status bitmap decoded by the helpers below.
 */
public class NixScannedSpectralData
{

    /**
     * Spectral scan status bitmap
     */
    public byte status;

    /**
     * Spectral scan mode
     */
    public byte scanMode;

    /**
     * Indicates whether or not temperature compensation is enabled
     */
    public boolean temperatureCompensationEnabled;

    /**
     * Indicates whether or not the white tile is enabled during the scan
     */
    public boolean whiteTileEnabled;

    // setting spectral array sizes to 31, which corresponds to total number of spectral channels
    /**
     * Array of temperature(s) sensed by the device
     */
    public float[] temperature;

    /**
     * Array of spectral data reflectance values from which XYZ and Lab are derived (default: 400 - 700nm, 10nm step)
     */
    public float[] reflectance = new float[31];

    /**
     * Array of spectral data wavelength (lambda) values corresponding to reflectance array (default: 400 - 700nm, 10nm step)
     */
    public short[] lambda = new short[31];

    /**
     * Spectral data interval (e.g. 10 for 10nm, default)
     */
    public final static short SPECTRAL_INTERVAL = 10;

    /**
     * Spectral data minimum wavelength (default: 400nm)
     */
    public final static short SPECTRAL_LAMBDA_MIN = 400;

    /**
     * Spectral data channels count (default: 31)
     */
    public final static short SPECTRAL_DATA_COUNT = 31;

    /**
     * Nix scanned data constructor
     */
    public NixScannedSpectralData()
    {
        // populate lambda values
        for (int i = 0; i < SPECTRAL_DATA_COUNT; i++)
        {
            // This gives 400 + 10·i nm. i = 0 gives 400 and i = 30 gives 700.
            this.lambda[i] = (short)(i * NixScannedSpectralData.SPECTRAL_INTERVAL + NixScannedSpectralData.SPECTRAL_LAMBDA_MIN);
        }
    }

    /**
     * Status bit manipulation functions
     */

    /**
     * Checks if ambient light was detected during the scan.
     *
     * @param status The status bitmap containing the result of the last scan.
     * @return A boolean indicating whether or not ambient light was detected during the last scan.
     */
    public static boolean isAmbientLightDetected(byte status)
    {
        // Status bits: bit 0 means the scan completed, bit 1 analog LED saturation, bit 2 digital
        // LED saturation, bit 3 pixel saturation, and bit 4 (0x10) ambient light.
        return (status & (0x01 << 4)) != 0;
    }

    /**
     * Checks if the LED measurement was saturated during an analog scan.
     *
     * @param status The status bitmap containing the result of the last scan.
     * @return A boolean indicating whether or not the LED measurement was saturated during an analog scan.
     */
    public static boolean isLedMeasurementSaturatedAnalog(byte status)
    {
        return (status & (0x01 << 1)) != 0;
    }

    /**
     * Checks if the LED measurement was saturated during an digital scan.
     *
     * @param status The status bitmap containing the result of the last scan.
     * @return A boolean indicating whether or not the LED measurement was saturated during an digital scan.
     */
    public static boolean isLedMeasurementSaturatedDigital(byte status)
    {
        return (status & (0x01 << 2)) != 0;
    }

    /**
     * Checks if the sensor pixel measurement was saturated during an analog or digital scan.
     *
     * @param status The status bitmap containing the result of the last scan.
     * @return A boolean indicating whether or not the sensor pixel measurement was saturated during an analog or digital scan.
     */
    public static boolean isPixelMeasurementSaturated(byte status)
    {
        return (status & (0x01 << 3)) != 0;
    }

    /**
     * Checks if the last spectral scan was completed.
     *
     * @param status The spectral scan status bitmap.
     * @return A boolean indicating whether or not the last scan was completed.
     */
    public static boolean wasScanCompleted(byte status)
    {
        // Only bit 0 matters here. A status of 0x1F counts as completed even with saturation or
        // ambient flags set.
        if ((status & 0x01) == 0)
            return false;
        return true;
    }

    /**
     *  Checks if ambient light was detected during the scan.
     *
     * @return A boolean indicating whether or not ambient light was detected during the last scan.
     */
    public boolean isAmbientLightDetected()
    {
        return NixScannedSpectralData.isAmbientLightDetected(this.status);
    }

    /**
     * Checks if the LED measurement was saturated during an analog scan.
     *
     * @return A boolean indicating whether or not the LED measurement was saturated during an analog scan.
     */
    public boolean isLedMeasurementSaturatedAnalog()
    {
        return NixScannedSpectralData.isLedMeasurementSaturatedAnalog(this.status);
    }

    /**
     * Checks if the LED measurement was saturated during an digital scan.
     *
     * @return A boolean indicating whether or not the LED measurement was saturated during an digital scan.
     */
    public boolean isLedMeasurementSaturatedDigital()
    {
        return NixScannedSpectralData.isLedMeasurementSaturatedDigital(this.status);
    }

    /**
     * Checks if the sensor pixel measurement was saturated during an analog or digital scan.
     *
     * @return A boolean indicating whether or not the sensor pixel measurement was saturated during an analog or digital scan.
     */
    public boolean isPixelMeasurementSaturated()
    {
        return NixScannedSpectralData.isPixelMeasurementSaturated(this.status);
    }

    /**
     * Checks if the last spectral scan was completed.
     *
     * @return A boolean indicating whether or not the last scan was completed.
     */
    public boolean wasScanCompleted()
    {
        return NixScannedSpectralData.wasScanCompleted(this.status);
    }

    /**
     * Spectral color space conversions
     */

    /**
     * Retrieve the CIE XYZ color space value for the given reference white index.
     *
     * @param sampleIndex Reference white index passed to the spectral conversion
     * @return CIE XYZ value for the given reference white index
     */
    public double[] xyzValue(int sampleIndex)
    {
        // reflectance starts allocated but is a public field, so it can be null. A zero result
        // then stands in for the missing data.
        if (this.reflectance == null)
            return new double[] { 0D, 0D, 0D }; // no working values until SPECTRAL data is read
        return ColorUtils.spectral10ToXyz(this.lambda, this.reflectance, sampleIndex);
    }

    /**
     * Retrieve CIE Lab color space value corresponding to the given reference white index
     *
     * @param sampleIndex Reference white index used for the XYZ value and the Lab conversion
     * @return CIE Lab double array for the given reference white index
     */
    public double[] labValue(int sampleIndex)
    {
    	// The same sampleIndex selects both the XYZ conversion and the reference white, so the two
    	// stay consistent.
    	if (this.reflectance == null) return new double[] { 0D, 0D, 0D }; // no working values until SPECTRAL data is read
        return ColorUtils.xyzToLab(this.xyzValue(sampleIndex), ReferenceWhite.getReferenceValue(sampleIndex));
    }

    /**
     * Retrieve sRGB D65 2 degree value
     *
     * @return The sRGB D65 2 degree value as a short array.
     */
    public short[] sRgbValue()
    {
    	if (this.reflectance == null) return new short[] { 0, 0, 0 }; // no working values until SPECTRAL data is read
        // The white point is fixed to D65_2 here, while index 8 is passed to xyzValue. Changing
        // either one alone would mismatch the conversion.
        return ColorUtils.xyzTosRGB(this.xyzValue(8), ReferenceWhite.D65_2);
    }

    /**
     * Retrieve sRGB D65 2 degree value as a color integer, useful for UI display
     *
     * @return The sRGB value as a color integer.
     */
    public int toColorInt()
    {
        short[] rgbValue = this.sRgbValue();
        // Color.rgb expects each component in 0–255.
        return Color.rgb(rgbValue[0], rgbValue[1], rgbValue[2]);
    }

    /**
     * Data conversion functions
     */

    /**
     * Load reflectance array
     *
     * @param reflectanceSource Array of bytes representing the reflectance array
     * @return Boolean indicating if the array load SUCCEED
     */
    boolean loadReflectance(byte[] reflectanceSource)
    {
        // This requires exactly 124 bytes, which is 31 little-endian 32-bit floats. Any other
        // length is rejected and the current reflectance stays untouched.
        if (this.reflectance == null || reflectanceSource == null || reflectanceSource.length != 31 * 4)
            return false;
        ByteBuffer bb = ByteBuffer.wrap(reflectanceSource).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < NixScannedSpectralData.SPECTRAL_DATA_COUNT; i++)
            this.reflectance[i] = bb.getFloat();
        return true;
    }

    /**
     * Load the temperature array from signed little-endian 16 bit values.
     * The first value is divided by 4, all following values by 16.
     *
     * @param temperatureSource Array of bytes to be parsed
     * @return true if the temperature array was loaded
     */
    boolean loadTemperatures(byte[] temperatureSource)
    {
        // At least one 16-bit value is needed. With an odd length the trailing byte is ignored,
        // because length / 2 rounds down.
        if (temperatureSource == null || temperatureSource.length < 2)
            return false;
        ByteBuffer bb = ByteBuffer.wrap(temperatureSource).order(ByteOrder.LITTLE_ENDIAN);
        this.temperature = new float[(temperatureSource.length / 2)];
        // The values are signed. For example, {0x64, 0x00, 0x40, 0x01} gives 100 / 4 = 25.0 and
        // 320 / 16 = 20.0, and 0xFFFC as the first value gives -4 / 4 = -1.0.
        this.temperature[0] = ((float)bb.getShort() / 4f);
        for (int i = 1; i < this.temperature.length; i++)
            this.temperature[i] = ((float)bb.getShort() / 16f);
        return true;
    }
}
