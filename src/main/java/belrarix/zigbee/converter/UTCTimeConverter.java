package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.UTCTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Converter to convert between UTCTime text represantation and AZigBeeType
 */

public class UTCTimeConverter implements ZigBeeConverter {

    // list of valid date formats
    private List<DateFormat> dateFormats = new ArrayList<>();

    /**
     * Formats are tried in list order and the first that parses wins. SimpleDateFormat instances
     * are lenient by default and not thread-safe, so one converter should not be shared across
     * threads.
     */
    public UTCTimeConverter() {
        // add readable formats
        dateFormats.add(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy"));
        // This is the first pattern without the leading weekday name.
        dateFormats.add(new SimpleDateFormat("MMM dd HH:mm:ss zzz yyyy"));
        // This is an ISO-style timestamp with milliseconds and a numeric zone offset such as
        // +0100.
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        // The date-only patterns carry no time or zone, so they resolve to midnight in the JVM
        // default time zone.
        dateFormats.add(new SimpleDateFormat("MMM dd yyyy"));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd"));
    }

    /**
     * return human readable string of the AZigBeeType representation
     * @param value AnyType the holds the AZigBeeType value
     * @return String representing the value 
     */
    @Override
    public String getHumanReadableValue(AnyType value) {

        //get the the AZigBeeType from the AnyType
        AZigBeeType aZigBeeType = value.getValue();

        //check if value is valid
        if (aZigBeeType != null) {
            //return the toString version
            return aZigBeeType.toString();
        }
        // return empty string is value is null
        return "";
    }

    /**
     * convert string to the AZigBeeType representing
     * @param value String date value
     * @return AnyType tha holds the AZigBeeType
     */
    @Override
    public AnyType getZigBeeValue(String value) {
        //parse the input to a dat object
        Date date = parseDateInput(value);

        //check if we suyccessfully parsed the date object
        if (date == null) {
            // Unparseable text throws here rather than returning null as IntegerConverter does.
            throw new IllegalArgumentException("Unable to parse date input '" + value + "'");
        }

        // return utctime object on AnyType
        return new AnyType(new UTCTime(date));
    }

    /**
     * Method will try to parse the input against the configured date formats in the 
     * DateFormat List. On first succesfull match a date object is returned.
     * 
     * If the date could not be parsed null is returned
     * @param value the text to parse as date
     * @return a Date object when parsed with success null otherwise
     */
    private Date parseDateInput(String value) {
        // DateFormat.parse(String) reads from the start and need not consume all the text, so an
        // earlier pattern can match a prefix of longer input.
        for (DateFormat df : dateFormats) {
            try {
                //try to parse input
                Date date = df.parse(value);
                //on success return result
                return date;
            } catch (ParseException e) {
                //unable to parse input 
            }
        }
        // return null on no parse result
        return null;
    }
}
