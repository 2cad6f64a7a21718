/*
 * Writes the current location into a photo's EXIF GPS tags, logs a fixed set of tags from a photo,
 * and copies tags from one image file to another, all through android.media.ExifInterface. The GPS
 * path runs from the app's LocationManager wrapper through DMSconv, which turns each coordinate
 * into the degree, minute and second rationals the latitude and longitude tags take, while the
 * sign goes into separate reference tags. Each method opens its own ExifInterface on a file path,
 * and only the writing paths call saveAttributes, which puts changes back into the file. I/O
 * failures are caught and logged inside, so callers get no error signal.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;

import com.torrodor.lib.DebugLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 实用工具EXIF
 **/

@SuppressLint("DefaultLocale")
@SuppressWarnings("deprecation")
public class ExifUtil {

    /**
     * Each of these instance fields holds the key string of the ExifInterface tag it is named
     * after; the static and instance methods below pass the ExifInterface constants directly.
     */
    String fNumber = ExifInterface.TAG_F_NUMBER;
    String dateTime = ExifInterface.TAG_DATETIME;
    String exposureTime = ExifInterface.TAG_EXPOSURE_TIME;
    String flash = ExifInterface.TAG_FLASH;
    String focalLength = ExifInterface.TAG_FOCAL_LENGTH;
    String gpsAltitude = ExifInterface.TAG_GPS_ALTITUDE;
    String gpsAltitudeRef = ExifInterface.TAG_GPS_ALTITUDE_REF;

    String gpsDateStamp = ExifInterface.TAG_GPS_DATESTAMP;
    String gpsLatitude = ExifInterface.TAG_GPS_LATITUDE;
    String gpsLatitudeRef = ExifInterface.TAG_GPS_LATITUDE_REF;
    String gpsLongitude = ExifInterface.TAG_GPS_LONGITUDE;
    String gpsLongitudeRef = ExifInterface.TAG_GPS_LONGITUDE_REF;
    String gpsProcessingMethod = ExifInterface.TAG_GPS_PROCESSING_METHOD;
    String gpsTimeStamp = ExifInterface.TAG_GPS_TIMESTAMP;
    String imageLength = ExifInterface.TAG_IMAGE_LENGTH;
    String imageWidth = ExifInterface.TAG_IMAGE_WIDTH;
    String isoSpeedRatings = ExifInterface.TAG_ISO_SPEED_RATINGS;
    String make = ExifInterface.TAG_MAKE;
    String model = ExifInterface.TAG_MODEL;
    String orientation = ExifInterface.TAG_ORIENTATION;
    String whiteBalance = ExifInterface.TAG_WHITE_BALANCE;

    // 将格式转换为标准位置
    public static String DMSconv(double decimal) {
        // 如果纬度不为正则换转为正数
        if (!(decimal > 0))
            decimal = decimal * (-1);

        // 度
        String dms = Integer.toString((int) decimal);
        // Output has the form D/1,M/1,S/100 with the sign already dropped, so callers must put the
        // hemisphere in the matching ref tag. Worked example: -12.5625 becomes 12.5625 and gives
        // 12 degrees, then 0.5625 * 60 = 33.75 gives 33 minutes, then 0.75 * 6000 = 4500, so the
        // result is 12/1,33/1,4500/100, that is 12 degrees 33 minutes 45.00 seconds.
        dms += "/1,";

        // 分秒
        decimal = decimal % 1;
        // The fractional degree is scaled to minutes, and the int cast below truncates rather than
        // rounds, so the leftover fraction carries on into the seconds.
        decimal *= 60;
        dms += Integer.toString((int) decimal);
        dms += "/1,";

        // 秒Seconds
        decimal = decimal % 1;
        // Multiplying the leftover minute fraction by 6000 instead of 60 gives seconds in
        // hundredths, which the /100 denominator turns back into seconds with two decimals;
        // truncation drops anything finer, and floating-point error in the % steps can cost one
        // hundredth.
        decimal *= 6000;
        dms += Integer.toString((int) decimal);
        dms += "/100";

        return dms;
    }

    /**
     * Opens the file at path, fills GPS tags from the fix that gpsFinder holds, and saves.
     * getCurrentLocation returns null while recording is off or before any fix, and the method
     * then writes 0 into the latitude and longitude tags rather than leaving them as they were. An
     * IOException from opening or saving is printed and swallowed.
     */
    public static void setPhotoExifGps(LocationManager gpsFinder, String path) {
        Location currentLoc = gpsFinder.getCurrentLocation();
        try {
            ExifInterface exif_new = new ExifInterface(path);
            if (currentLoc != null) {
                double latitude = currentLoc.getLatitude();
                double longtitude = currentLoc.getLongitude();
                // A fix at exactly 0,0 counts as no location, the same rule ProviderListener uses
                // to drop updates; any other value, including a point on the equator or the prime
                // meridian, is written.
                boolean location_set = (latitude != 0.0) || (longtitude != 0.0);
                if (location_set) {
                    // 设置Exif写入的位置
                    if (currentLoc.hasAltitude()) {
                        // Altitude goes in as the plain decimal text from Double.toString, for
                        // example 123.4; without altitude data the tag is still written, as 0.
                        exif_new.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
                                Double.toString(currentLoc.getAltitude()));
                    } else {
                        exif_new.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "0");
                    }
                    // 纬度
                    final String lat = DMSconv(latitude);
                    exif_new.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);

                    // The sign lost in DMSconv is kept here: a positive latitude gives N, and zero
                    // or negative gives S, so latitude 0 with a nonzero longitude is tagged S.
                    if (latitude > 0) {
                        exif_new.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                    } else {
                        exif_new.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                    }

                    // 经度
                    final String lon = DMSconv(longtitude);
                    exif_new.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
                    // Same rule for longitude: positive gives E, zero or negative gives W.
                    if (longtitude > 0) {
                        exif_new.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                    } else {
                        exif_new.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                    }
                    // The provider name of the fix, upper-cased with the default locale, fills the
                    // processing method tag, for example GPS or NETWORK.
                    exif_new.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD,
                            currentLoc.getProvider().toUpperCase());
                    if (currentLoc.getTime() != 0) {
                        // Fix time is in epoch milliseconds and is written as the UTC time of day,
                        // hh:mm:ss, which ExifInterface stores as hour/minute/second rationals. The
                        // tag is skipped when the time is 0.
                        SimpleDateFormat gpsTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                        gpsTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Example: a getTime() of 3661000 formats as 01:01:01. Only the time of
                        // day is written; the GPS date tag is left as it was.
                        exif_new.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,
                                gpsTimeFormat.format(new Date(currentLoc.getTime())));
                    }
                } else {
                    // Both branches without a usable fix overwrite latitude and longitude with 0
                    // but leave the ref, altitude, method and timestamp tags untouched.
                    exif_new.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0");
                    exif_new.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "0");
                }
            } else {
                exif_new.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0");
                exif_new.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "0");
            }

            // Nothing reaches the file until this call; every setAttribute above only changes the
            // in-memory copy.
            exif_new.saveAttributes();
            DebugLog.logShow("setPhotoExifGps");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads 19 tags from the file at path and logs each as name:value; getAttribute returns null
     * for a tag the file lacks, so such tags log as null. Nothing is returned or kept, and an
     * IOException while opening the file is printed and ends the method before any logging.
     */
    public static void getPhotoExifInfo(String path) {
        try {
            ExifInterface exif_new = new ExifInterface(path);

            String exif_aperture = exif_new.getAttribute(ExifInterface.TAG_F_NUMBER);
            String exif_datetime = exif_new.getAttribute(ExifInterface.TAG_DATETIME);
            String exif_exposure_time = exif_new.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            String exif_flash = exif_new.getAttribute(ExifInterface.TAG_FLASH);
            String exif_focal_length = exif_new.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            String exif_gps_altitude = exif_new.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
            String exif_gps_altitude_ref = exif_new.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
            String exif_gps_datestamp = exif_new.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            String exif_gps_latitude = exif_new.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String exif_gps_latitude_ref = exif_new.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String exif_gps_longitude = exif_new.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String exif_gps_longitude_ref = exif_new.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            String exif_gps_processing_method = exif_new
                    .getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
            String exif_gps_timestamp = exif_new.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
            String exif_iso = exif_new.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
            String exif_make = exif_new.getAttribute(ExifInterface.TAG_MAKE);
            String exif_model = exif_new.getAttribute(ExifInterface.TAG_MODEL);
            String exif_orientation = exif_new.getAttribute(ExifInterface.TAG_ORIENTATION);
            String exif_white_balance = exif_new.getAttribute(ExifInterface.TAG_WHITE_BALANCE);

            DebugLog.logShow("exif_aperture:" + exif_aperture);
            DebugLog.logShow("exif_datetime:" + exif_datetime);
            DebugLog.logShow("exif_exposure_time:" + exif_exposure_time);
            DebugLog.logShow("exif_flash:" + exif_flash);
            DebugLog.logShow("exif_focal_length:" + exif_focal_length);
            DebugLog.logShow("exif_gps_altitude:" + exif_gps_altitude);
            DebugLog.logShow("exif_gps_altitude_ref:" + exif_gps_altitude_ref);
            DebugLog.logShow("exif_gps_datestamp:" + exif_gps_datestamp);
            DebugLog.logShow("exif_gps_latitude:" + exif_gps_latitude);
            DebugLog.logShow("exif_gps_latitude_ref:" + exif_gps_latitude_ref);
            DebugLog.logShow("exif_gps_longitude:" + exif_gps_longitude);
            DebugLog.logShow("exif_gps_longitude_ref:" + exif_gps_longitude_ref);
            DebugLog.logShow("exif_gps_processing_method:" + exif_gps_processing_method);
            DebugLog.logShow("exif_gps_timestamp:" + exif_gps_timestamp);
            DebugLog.logShow("exif_iso:" + exif_iso);
            DebugLog.logShow("exif_make:" + exif_make);
            DebugLog.logShow("exif_model:" + exif_model);
            DebugLog.logShow("exif_orientation:" + exif_orientation);
            DebugLog.logShow("exif_white_balance:" + exif_white_balance);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 图片EXIF信息
     */
    public void copyOldExif(String oldPath, String photoPath) {
        // Values are read from oldexif, the original at oldPath, and set on newexif, the resized
        // copy at photoPath. Only newexif is saved.
        try {
            // Both files are opened before any tag is read, so an unreadable file at either path
            // lands in the catch below before saveAttributes is reached.
            ExifInterface oldexif = new ExifInterface(oldPath);
            ExifInterface newexif = new ExifInterface(photoPath);

            // 部分标签只在较新的API级别上复制
            final int version = Build.VERSION.SDK_INT;
            // Three gates on Build.VERSION.SDK_INT group the tags: aperture, exposure time and ISO
            // need level 11, the altitude pair 9, and focal length plus the GPS date, time and
            // processing method 8; the rest are copied on any level. On a level 10 device, for
            // example, everything except the first group is copied.
            if (version >= 11) {
                // Each tag is copied only when the source has it, so a tag absent from oldPath
                // keeps whatever value photoPath already had instead of being cleared.
                if (oldexif.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
                    newexif.setAttribute(ExifInterface.TAG_F_NUMBER,
                            oldexif.getAttribute(ExifInterface.TAG_F_NUMBER));
                }
                if (oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
                    newexif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME,
                            oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                }
                if (oldexif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null) {
                    newexif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS,
                            oldexif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
                }
            }
            if (version >= 9) {
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
                    newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
                            oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                }
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) {
                    newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,
                            oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
                }
            }
            if (version >= 8) {
                if (oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
                    newexif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,
                            oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                }
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
                    newexif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,
                            oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                }
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) {
                    newexif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD,
                            oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
                }
                if (oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
                    newexif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,
                            "" + oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
                }
            }
            if (oldexif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                newexif.setAttribute(ExifInterface.TAG_DATETIME,
                        oldexif.getAttribute(ExifInterface.TAG_DATETIME));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_FLASH) != null) {
                newexif.setAttribute(ExifInterface.TAG_FLASH,
                        oldexif.getAttribute(ExifInterface.TAG_FLASH));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                        oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
                newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                        oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
                newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                        oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
                newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
                        oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_MAKE) != null) {
                newexif.setAttribute(ExifInterface.TAG_MAKE,
                        oldexif.getAttribute(ExifInterface.TAG_MAKE));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_MODEL) != null) {
                newexif.setAttribute(ExifInterface.TAG_MODEL,
                        oldexif.getAttribute(ExifInterface.TAG_MODEL));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
                newexif.setAttribute(ExifInterface.TAG_ORIENTATION,
                        oldexif.getAttribute(ExifInterface.TAG_ORIENTATION));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
                newexif.setAttribute(ExifInterface.TAG_WHITE_BALANCE,
                        oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            }

            newexif.saveAttributes();
            // This message is logged after any save that does not throw, even when the source had
            // none of the tags to copy.
            DebugLog.logShow("Image resized & saved successfully");

        } catch (Exception e) {
            // Any exception type is caught here, not just IOException, and only its message is
            // logged, so the stack trace is lost and callers cannot tell that the copy failed.
            DebugLog.logShow(e.getMessage());
        }
    }
}
