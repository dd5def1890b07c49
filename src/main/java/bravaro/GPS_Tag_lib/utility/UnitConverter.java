package bravaro.GPS_Tag_lib.utility;

import android.content.Context;

import java.text.DecimalFormat;

import bravaro.GPS_Tag_lib.R;

/**
 * Formats speeds and distances stored in metric units, converted to US units (mph, ft) when
 * asked.
 */
public class UnitConverter {

    private static final float MILES_PER_KILOMETER = 0.621371f;
    private static final float FEET_PER_METER = 3.28084f;

    /** The unit in which a value is stored. */
    public enum Units {
        kilometersPerHour,
        meter
    }

    /**
     * Returns the value with at most one decimal, in US units when isUs, followed by the unit
     * name when withUnit (e.g. "36.5 kph", "120 ft").
     */
    public static String getFormattedValueWithUnit(Context ctx, Units unit, boolean isUs, float value, boolean withUnit) {
        int unitName;
        switch (unit) {
            case kilometersPerHour:
                if (isUs)
                    value *= MILES_PER_KILOMETER;
                unitName = isUs ? R.string.mph : R.string.kph;
                break;
            default:
                if (isUs)
                    value *= FEET_PER_METER;
                unitName = isUs ? R.string.ft : R.string.m;
                break;
        }
        String text = new DecimalFormat("0.#").format(value);
        return withUnit ? text + " " + ctx.getString(unitName) : text;
    }
}
