/*
 * Provides shared date parsing and formatting over static SimpleDateFormat instances, status
 * roll-ups for inspection items and codes, role labels, request parameter maps and names for
 * uploaded issue photos. Every method that touches a shared format is synchronized on the class,
 * because SimpleDateFormat keeps mutable state and is not safe for concurrent use. The parsers
 * turn failures, including null input, into a fallback value (now, null or an empty string)
 * instead of throwing.
 */
package app.inspection.util;

import android.content.Context;

import com.belroren.mcare.R;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Issue;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Class for utility functions used by the Inspection application.
 */
public class InspectionUtils {

    /**
     * Each format is built with the default locale and time zone in force when the class loads.
     */
    public static final Format dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final Format dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final Format compactDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HHmm");
    public static final Format hourDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
    public static final Format isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final Format isoTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Display formats put the day first.
     */
    public static final Format displayDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static final Format displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Parses yyyy-MM-dd and returns the current time when the text is null or does not match.
     */
    public static synchronized Date parseDateOrNow(String date) {
        Date result;
        try {
            result = (Date) dateFormat.parseObject(date);
        } catch (Exception e) {
            result = new Date();
        }
        return result;
    }

    /**
     * Same parse as above, but a failure yields null.
     */
    public static synchronized Date parseDateOrNull(String date) {
        Date result = null;
        try {
            result = (Date) dateFormat.parseObject(date);
        } catch (Exception e) {
            // Suppress
        }
        return result;
    }

    /**
     * Parses yyyy-MM-dd HH:mm; a date-only string fails here and yields the current time.
     */
    public static synchronized Date parseDateTimeOrNow(String date) {
        Date result;
        try {
            result = (Date) dateTimeFormat.parseObject(date);
        } catch (Exception e) {
            result = new Date();
        }
        return result;
    }

    /**
     * Tries three patterns from most to least precise: a date with a four-digit time, then a date
     * with an hour, then the date alone. It returns null when none match. Parsing needs only a
     * leading match, so text after the pattern is ignored.
     */
    public static synchronized Date parseDateLenient(String date) {
        Date result = null;
        try {
            result = (Date) compactDateTimeFormat.parseObject(date);
        } catch (Exception e) {
            try {
                result = (Date) hourDateFormat.parseObject(date);
            } catch (Exception e1) {
                try {
                    result = (Date) isoDateFormat.parseObject(date);
                } catch (Exception e2) {
                    // Ignore
                }
            }
        }
        return result;
    }

    /**
     * The time is shown only when the instant is not exactly hour zero, minute zero in the default
     * time zone: midnight gives dd/MM/yyyy, while 00:01 gives dd/MM/yyyy HH:mm. Seconds are not
     * checked.
     */
    public static synchronized String formatDisplayDate(long time) {
        Date date = new Date(time);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        boolean showTime = !((hourOfDay == 0) && (minute == 0));
        if (showTime) {
            return displayDateTimeFormat.format(date);
        } else {
            return displayDateFormat.format(date);
        }
    }

    public static synchronized String formatDateMillis(long time) {
        Date date = new Date(time);
        return displayDateFormat.format(date);
    }

    public static synchronized String formatDate(Date date) {
        return displayDateFormat.format(date);
    }

    /**
     * Gives the date, a T, the time with seconds and a numeric zone offset such as +0100.
     */
    public static synchronized String formatTimestamp(long time) {
        Date date = new Date(time);
        return isoTimestampFormat.format(date);
    }

    /**
     * Rewrites a yyyy-MM-dd string as dd/MM/yyyy, or returns an empty string when it cannot be
     * parsed.
     */
    public static synchronized String parseDateToDisplay(String date) {
        String result = "";
        try {
            final Date parse = (Date) dateFormat.parseObject(date);

            result = displayDateFormat.format(parse);
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    /**
     * Failed outranks Subject To, which outranks Passed. The loop stops at the first Failed item,
     * and an empty list gives Passed. Items are matched against SubjectTo without a space, while
     * the result has one.
     */
    public static String inspectionStatus(List<InspectionItem> items) {
        String status = "Passed";

        for (InspectionItem item : items) {
            if ("SubjectTo".equals(item.status)) {
                status = "Subject To";
            } else if ("Failed".equals(item.status)) {
                status = "Failed";
                break;
            }
        }

        return status;
    }

    /**
     * Same precedence, applied over a set of codes. A code in both lists counts as subject,
     * because subjectCodes is checked first. Since Failed ends the loop, the set's order cannot
     * change the result.
     */
    public static String resolveStatus(HashSet<String> statusCodes, List<String> subjectCodes, List<String> failedCodes) {
        String status = "Passed";

        for (String statusCode : statusCodes) {
            if (subjectCodes.contains(statusCode)) {
                status = "Subject To";
            } else if (failedCodes.contains(statusCode)) {
                status = "Failed";
                break;
            }
        }
        return status;
    }

    /**
     * Maps a role code to its localized label, or to null for any other code.
     */
    public static String getRoleDescription(Context context, String role) {
        if (role.equals("OWNER")) {
            return context.getString(R.string.owner_description);
        } else if (role.equals("SMANAGER")) {
            return context.getString(R.string.site_manager_description);
        } else if (role.equals("SAMANAGER")) {
            return context.getString(R.string.sales_manager_description);
        } else if (role.equals("PURCHASER")) {
            return context.getString(R.string.purchaser_description);
        } else if (role.equals("TENANT")) {
            return context.getString(R.string.tenant_description);
        }
        return null;
    }

    /**
     * The reference key depends on the transaction type: hs_inspect uses hin_insref, hs_task uses
     * hta_ref, and any other type stores the reference under an empty key. contractCode is stored
     * as transactionID.
     */
    public static Map<String, String> buildSubmitParams(int kco, String transactionType, String reference, String externalReference, String contractCode) {
        androidx.collection.ArrayMap<String, String> parameters = new androidx.collection.ArrayMap<String, String>();
        parameters.put("kco", String.valueOf(kco));
        parameters.put(
                transactionType.equals("hs_inspect")
                        ? "hin_insref"
                        : transactionType.equals("hs_task")
                        ? "hta_ref"
                        : "", reference);
        parameters.put("externalRef", externalReference);
        parameters.put("transactionID", contractCode);
        return parameters;
    }

    /**
     * For vp_wbsdef the reference is ignored and the job number, phase code and phase fill three
     * keys. Other types put the reference under one type-specific key; for example, hs_issue with
     * R1 gives kco plus his_ref=R1. Unknown types use an empty key.
     */
    public static Map<String, String> buildReferenceParams(int kco, String referenceType, String reference, String jobNumber, String phaseCode, String phase) {
        androidx.collection.ArrayMap<String, String> params = new androidx.collection.ArrayMap<String, String>();
        params.put("kco", String.valueOf(kco));
        if (!referenceType.equals("vp_wbsdef")) {
            String type;
            switch (referenceType) {
                case "hs_inspect":
                    type = "hin_insref";
                    break;
                case "hs_issue":
                    type = "his_ref";
                    break;
                case "hs_task":
                    type = "hta_ref";
                    break;
                default:
                    type = "";
            }
            params.put(type, reference);
        } else {
            params.put("job_num", jobNumber);
            params.put("jph_phase", phaseCode);
            params.put("vwb_code", phase);
        }
        return params;
    }

    /**
     * Joins the optional reference, the location and the category with dashes and appends the
     * description when it is non-empty. Reference R1, location Hall, category Damp and description
     * crack give R1-Hall-Damp-crack; without a reference the result is Hall-Damp-crack.
     */
    public static String buildIssueDocName(String description, Issue issue) {
        String result = (issue.hasReference() ? issue.mReference + "-" : "") + issue.mLocation + "-" + issue.mCategory;
        return (description != null && !description.isEmpty()) ? result + "-" + description : result;
    }

    /**
     * Works like buildIssueDocName but places the photo tag between the reference and the
     * location.
     */
    public static String buildIssueDocNameWithTag(String photoDescription, String photoTag, Issue issue) {
        String name = (issue.hasReference() ? issue.mReference + "-" : "") + photoTag + "-" + issue.mLocation + "-" + issue.mCategory;
        return (photoDescription != null && !photoDescription.isEmpty()) ? name + "-" + photoDescription : name;
    }

}
