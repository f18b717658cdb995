/*
 * Collects static helpers used by the forms and inspection code: JSON parsers and serializers that
 * move server rows into model objects and back, preference accessors for connection and session
 * settings, file and SQLite checks, Glide image requests, upload request builders, and the mapping
 * of API failures onto DataException types. Apart from three static fields it keeps no state.
 * sessionStarted and needsSessionReset link resetSession with applyProfileRestrictions, which
 * reads managed app restrictions and writes the domain, masterHost and connectionDetailsLocked
 * preferences that getDomain, getMasterHost and setMasterHost consult. The array parsers such as
 * parseSectionHeaders log and drop a bad entry, while the single-object parsers let JSONException
 * reach the caller. notifyContentChanged sends a local broadcast that carries a content Uri.
 */
package app.forms.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.StringUtils;
import app.m1x.submit.BufferConfig;
import app.m1x.submit.Identifiable;
import app.m1x.submit.WebServiceConsumer;
import app.m1x.submit.api.ApiException;
import app.m1x.submit.api.body.JsonBody;
import net.rentarex.UserAgentInterceptor;
import net.dortavo.Base64InputStream;
import app.inspection.submission.InspectionSubmitter;
import app.inspection.submission.IssueSubmitter;
import app.inspection.submission.PlotDefectSubmitter;
import app.inspection.submission.TaskSubmitter;
import app.inspection.util.ArrayUtils;
import app.inspection.util.InspectionUtils;
import app.resources.Strings;
import app.model.ValidationResult;
import app.support.AppUtilsKt;
import app.support.UploadHelper;
import app.logging.Logger;
import app.base.ui.AppConfig;
import app.tasks.model.Task;
import app.comm.session.MethodInvoker;
import app.comm.session.InvocationKey;
import app.comm.session.DataException;
import app.photo.DocumentImageLoader;
import app.photo.remote.FileModifiedKey;
import app.photo.remote.RemoteImageModel;
import app.res.ResDrawable;
import app.form.model.CheckList;
import app.form.model.FormDatabaseLink;
import app.form.model.IndexedValue;
import app.form.model.LabeledValue;
import app.form.model.PositionedItem;
import app.form.model.SectionRow;
import app.form.model.SequencedLabel;
import app.resources.IdRes;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.EmptySignature;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.belroren.comms.M1xRemoteDocument;
import com.belroren.mcare.model.ApplicableLocation;
import com.belroren.mcare.model.CancelationReason;
import com.belroren.mcare.model.Category;
import com.belroren.mcare.model.Checklist;
import com.belroren.mcare.model.ChecklistItem;
import com.belroren.mcare.model.Contact;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.InspectionHistory;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.InspectionType;
import com.belroren.mcare.model.InspectionTypeToChecklist;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcare.model.Priority;
import com.belroren.mcare.model.Signature;
import com.belroren.mcare.model.StandardIssueDescription;
import com.belroren.mcare.model.SubCategory;
import com.belroren.mcare.model.SubLocation;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.mforms.model.Workflow;
import com.belroren.mcommons.model.CoinsDocument;
import com.belroren.mcommons.model.Document;
import com.belroren.mcommons.service.CloudInstanceIdService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import okhttp3.OkHttpClient;

public final class MobileFormsUtils {
   /**
    * Shared between resetSession and applyProfileRestrictions. resetSession sets it to true when
    * there was no previous session and needsSessionReset is false. applyProfileRestrictions clears
    * it after resetting for a matching managed domain. As a plain static field it lasts only for
    * the life of the process.
    */
   public static boolean sessionStarted;
   /**
    * Within this class it is only read. While it is true, a resetSession call without a previous
    * session leaves sessionStarted untouched.
    */
   public static boolean needsSessionReset;
   public static BroadcastReceiver contentReceiver;

   /**
    * Uses &= rather than && so that every path is still tried after a failure. The result is true
    * only when each deleteFile call returned true, and an empty collection gives true. deleteFile
    * returns false for an empty path, so a single blank entry makes the whole result false.
    */
   public static boolean deleteAll(Collection<String> paths) {
      boolean deleted = true;
      for (String path : paths) {
         deleted &= deleteFile(path);
      }
      return deleted;
   }

   /**
    * Each entry must be an object holding smf_code and smg_seq. An entry that fails is logged
    * under MobileFormsParser and left out, so the list can be shorter than the array and its
    * positions need not match the array indexes. The initial size is only a capacity hint.
    */
   public static List<LabeledValue> parseSectionHeaders(JSONArray array) {
      ArrayList<LabeledValue> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
         try {
            JSONObject jsonObject = array.getJSONObject(i);
            String formCode = jsonObject.getString("smf_code");
            String groupSequence = jsonObject.getString("smg_seq");
            list.add(new LabeledValue(formCode, groupSequence));
         } catch (JSONException e) {
            Logger.error("MobileFormsParser", "Error in section headers", e);
         }
      }
      return list;
   }

   /**
    * Works depth-first: children are removed before their directory because File.delete does not
    * remove a directory that still has entries. Failures are not reported, and a file that cannot
    * be deleted leaves its parent directories in place too.
    */
   public static void deleteRecursively(File file) {
      if (file.isDirectory()) {
         File[] files = file.listFiles();
         for (File child : files) {
            deleteRecursively(child);
         }
      }
      deleteFile(file.getAbsolutePath());
   }

   /**
    * Like the other lookup parsers here except parseInspectionTypeToChecklist, it passes -1L as
    * the first constructor argument. optBoolean defaults coi_retired to false when the key is
    * absent or cannot be read as a boolean.
    */
   public static StandardIssueDescription parseStandardIssueDescription(int kco, JSONObject object) throws JSONException {
      return new StandardIssueDescription(-1L, kco, ArrayUtils.getStringOrEmpty(object, "coi_index1"), ArrayUtils.getStringOrEmpty(object, "coi_char__1"), ArrayUtils.getStringOrEmpty(object, "coi_char__2"), object.optBoolean("coi_retired"));
   }

   /**
    * Straight-line distance between two points. For (0,0) and (3,4) the squares are 16 and 9, and
    * the result is 5.0.
    */
   public static float distance(float x1, float y1, float x2, float y2) {
      float dx = x1 - x2;
      float dy = y1 - y2;
      return (float) Math.sqrt(dy * dy + dx * dx);
   }

   /**
    * Handles entries the same way as parseSectionHeaders, but smz_seq goes through getInt. A value
    * that is neither a number nor a numeric string drops that entry.
    */
   public static List<SequencedLabel> parseStatusHeaders(JSONArray array) {
      ArrayList<SequencedLabel> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
         try {
            JSONObject jsonObject = array.getJSONObject(i);
            String formCode = jsonObject.getString("smf_code");
            int statusSequence = jsonObject.getInt("smz_seq");
            list.add(new SequencedLabel(formCode, statusSequence));
         } catch (JSONException e) {
            Logger.error("MobileFormsParser", "Error in status headers", e);
         }
      }
      return list;
   }

   /**
    * Integer variant of distance: the differences are squared in int arithmetic, and only the
    * square root is taken in floating point. (1,1) to (4,5) gives sqrt(16 + 9) = 5.0.
    */
   public static float floatDistance(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      return (float) Math.sqrt(dy * dy + dx * dx);
   }

   /**
    * Reads a flat array of form identifiers. An index whose value cannot be read as a string is
    * logged and skipped, and the remaining entries are kept.
    */
   public static List<String> parseDeletedForms(JSONArray array) {
      ArrayList<String> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
         try {
            list.add(array.getString(i));
         } catch (JSONException e) {
            Logger.error("MobileFormsParser", "Error in form deleted array", e);
         }
      }
      return list;
   }

   /**
    * Writes the message and the details as two separate logcat entries at error level. It then
    * passes both to WebServiceConsumer.logMessage with the level string ERROR. logRequestError,
    * logResponseError and logOperationError all route through here.
    */
   public static void logError(String tag, String message, String details) {
      Log.e(tag, message);
      Log.e(tag, details);
      WebServiceConsumer.logMessage(tag, "ERROR", message, details);
   }

   /**
    * Reads the same four keys as parseSubLocation and builds the same argument list; only the
    * model type differs. A change to the coi_ key layout therefore has to be made in both.
    */
   public static SubCategory parseSubCategory(int kco, JSONObject object) throws JSONException {
      return new SubCategory(-1L, kco, ArrayUtils.getStringOrEmpty(object, "coi_index1"), ArrayUtils.getStringOrEmpty(object, "coi_index2"), ArrayUtils.getStringOrEmpty(object, "coi_char__1"), object.optBoolean("coi_retired"));
   }

   /**
    * Inverse of parseEpochDay for the same pattern: the day count is turned into a LocalDate
    * before formatting. Day 0 is the epoch date and day 1 the day after it. An unknown pattern
    * letter makes ofPattern throw IllegalArgumentException.
    */
   public static String formatDate(String pattern, long epochDay) {
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
      LocalDate date = LocalDate.ofEpochDay(epochDay);
      AppUtilsKt.requireNotNull(formatter, "formatter");
      return formatter.format(date);
   }

   public static SubLocation parseSubLocation(int kco, JSONObject object) throws JSONException {
      return new SubLocation(-1L, kco, ArrayUtils.getStringOrEmpty(object, "coi_index1"), ArrayUtils.getStringOrEmpty(object, "coi_index2"), ArrayUtils.getStringOrEmpty(object, "coi_char__1"), object.optBoolean("coi_retired"));
   }

   /**
    * Wraps the value in % wildcards after escaping the LIKE metacharacters with a backslash, so
    * "5%_a" becomes "%5\%\_a%". Backslashes are doubled first; if that step ran later, the escapes
    * added for % and _ would be doubled as well. SQLite honours these escapes only when the query
    * declares ESCAPE '\'.
    */
   public static String escapeForLike(String value) {
      return StringUtils.concat("%", value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"), "%");
   }

   /**
    * Returns an empty list when hs_issueRow is missing or JSON null. Unlike the header parsers, a
    * row without externalRef, his_ref or tableRowId throws JSONException out of the method, and
    * the rows already read are lost. Every TaskSubmitter gets the same hta_ref (null when the key
    * is absent) and the fixed table name hs_issue.
    */
   public static List<TaskSubmitter> parseIssueRowLinks(JSONObject object) throws JSONException {
      ArrayList<TaskSubmitter> list = new ArrayList<>();
      String taskRef = object.has("hta_ref") ? object.getString("hta_ref") : null;
      if (object.has("hs_issueRow") && !object.isNull("hs_issueRow")) {
         JSONArray jsonArray = object.getJSONArray("hs_issueRow");
         for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            list.add(new TaskSubmitter(taskRef, jsonObject.getString("externalRef"), jsonObject.getString("his_ref"), jsonObject.getString("tableRowId"), "hs_issue"));
         }
      }
      return list;
   }

   /**
    * Appends only the map's values, each followed by an underscore, in the map's own iteration
    * order. Table t with keys {a=1, b=2} in that order gives t_1_2_. Key names never appear, so
    * two maps with the same values in the same order give the same key, and an empty map gives t_.
    */
   public static final String buildTableKey(String tableName, Map<String, String> keys) {
      String key = tableName + "_";
      for (Map.Entry<String, String> entry : keys.entrySet()) {
         key = StringUtils.startBuilder(key).append(entry.getValue()).append('_').toString();
      }
      return key;
   }

   /**
    * Same shape as parseIssueRowLinks, but it reads the issue array, needs no tableRowId and
    * attaches no parent reference. A missing or JSON null issue key yields an empty list, and a
    * malformed row throws.
    */
   public static List<PlotDefectSubmitter> parseIssueLinks(JSONObject object) throws JSONException {
      ArrayList<PlotDefectSubmitter> list = new ArrayList<>();
      if (object.has("issue") && !object.isNull("issue")) {
         JSONArray jsonArray = object.getJSONArray("issue");
         for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            list.add(new PlotDefectSubmitter(jsonObject.getString("externalRef"), jsonObject.getString("his_ref"), "hs_issue"));
         }
      }
      return list;
   }

   /**
    * Writes one object per link, in the collection's iteration order. If a put throws, the loop
    * stops and the objects already added are still returned, so the array can be shorter than the
    * collection. A null key field is simply absent, because org.json's put removes a name whose
    * value is null.
    */
   public static JSONArray formLinksToJson(Collection<FormDatabaseLink> links) {
      JSONArray array = new JSONArray();
      try {
         for (FormDatabaseLink link : links) {
            JSONObject object = new JSONObject();
            object.put("sml_row", link.order);
            object.put("sml_table", link.table);
            object.put("smh_key1", link.key1);
            object.put("smh_key2", link.key2);
            object.put("smh_key3", link.key3);
            array.put(object);
         }
      } catch (JSONException e) {
         Logger.error("MobileFormsParser", "Error generating form links", e);
      }
      return array;
   }

   /**
    * Reads hs_issue rows into InspectionSubmitter instances. Each one gets the hin_insref read
    * once from the outer object, or null when that key is absent. A missing or JSON null hs_issue
    * gives an empty list, and a row lacking externalRef, his_ref or tableRowId throws.
    */
   public static List<IssueSubmitter> parseInspectionIssueLinks(JSONObject object) throws JSONException {
      ArrayList<IssueSubmitter> list = new ArrayList<>();
      String inspectionRef = object.has("hin_insref") ? object.getString("hin_insref") : null;
      if (object.has("hs_issue") && !object.isNull("hs_issue")) {
         JSONArray jsonArray = object.getJSONArray("hs_issue");
         for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            list.add(new InspectionSubmitter(inspectionRef, jsonObject.getString("externalRef"), jsonObject.getString("his_ref"), jsonObject.getString("tableRowId"), "hs_issue"));
         }
      }
      return list;
   }

   /**
    * Writes one object per location, using the kco passed in, the constant coi_type HS_APPLOC, and
    * the coi_ keys that parseApplicableLocation reads. A JSONException is printed and the partly
    * filled object is still appended, so the array always has one entry per location. An empty
    * list gives an empty array.
    */
   public static JSONArray applicableLocationsToJson(int kco, List<ApplicableLocation> locations) {
      JSONArray array = new JSONArray();
      if (locations.size() > 0) {
         for (ApplicableLocation location : locations) {
            JSONObject object = new JSONObject();
            try {
               object.put("kco", kco);
               object.put("coi_char__1", location.mLocationCode);
               object.put("coi_index1", location.mDevelopmentNumber);
               object.put("coi_index2", location.mDevelopmentPhase);
               object.put("coi_index3", location.mHouseType);
               object.put("coi_type", "HS_APPLOC");
            } catch (JSONException e) {
               e.printStackTrace();
            }
            array.put(object);
         }
      }
      return array;
   }

   /**
    * Passes each entry to Workflow.fromJson. An entry that is not an object, or for which fromJson
    * throws JSONException, is logged and skipped, and later workflows are still returned.
    */
   public static List<Workflow> parseWorkflows(JSONArray array) {
      ArrayList<Workflow> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
         try {
            list.add(Workflow.fromJson(array.getJSONObject(i)));
         } catch (JSONException e) {
            Logger.error("MobileFormsParser", "Error in updating workflow", e);
         }
      }
      return list;
   }

   public static boolean isAzureAdEnabled(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("azuread", false);
   }

   /**
    * For operation sync and an exception message timeout, the logged message is Error creating
    * request for operation 'sync' and the details are Details:'timeout'. A null message is printed
    * as the text null.
    */
   public static void logRequestError(String tag, String operation, Exception e) {
      String message = e.getMessage();
      logError(tag, StringUtils.concat("Error creating request for operation '", operation, "'"), "Details:'" + message + "'");
   }

   /**
    * Returns an empty string until a value has been stored under
    * CloudInstanceIdService.INSTANCE_KEY.
    */
   public static String getFirebaseToken(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(CloudInstanceIdService.INSTANCE_KEY, "");
   }

   /**
    * Same as logRequestError, but the details put TransactionIdRef:'id' on one line and
    * Details:'message' on the next.
    */
   public static void logResponseError(String tag, String transactionId, String operation, Exception e) {
      String message = e.getMessage();
      logError(tag, StringUtils.concat("Error parsing response for operation '", operation, "'"), "TransactionIdRef:'" + transactionId + "'\nDetails:'" + message + "'");
   }

   /**
    * Joins the locale's date pattern and time pattern with one space; the time pattern follows the
    * user's 12 or 24 hour setting. A new SimpleDateFormat is built on each call, which matters
    * because instances are not thread-safe. The casts assume both platform formats are
    * SimpleDateFormat instances; otherwise a ClassCastException is thrown.
    */
   public static DateFormat getDateTimeFormat(Context context) {
      return new SimpleDateFormat(StringUtils.concat(((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toPattern(), " ", ((SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context)).toPattern()), Locale.getDefault());
   }

   /**
    * Decides where the failure is logged. A status code of 400 or more, or the single tag and
    * source pair tested in the second branch, goes through logError to logcat and the remote log.
    * Anything else reaches logcat only, as one combined entry. The details list operation,
    * transaction id, message, source and throw location, in that order.
    */
   public static void logOperationError(String tag, String operation, String transactionId, ApiException exception) {
      int statusCode = exception.statusCode;
      String message = "Error calling " + tag + " operation '" + operation + "'";
      String details = StringUtils.joinToBuilder("Operation: ", operation, "\nTransactionId: ", transactionId, "\nMessage: ").append(exception.message).append("\nSource: ").append(exception.source).append("\nThrownAt: ").append(exception.thrownAt).toString();
      if (statusCode >= 400) {
         logError(tag, message, details);
      } else if ("M1xPassThrough".equals(tag) && "Coins".equals(exception.source)) {
         logError(tag, message, details);
      } else {
         Log.e(tag, message + "\n" + details);
      }
   }

   /**
    * When getExternalFilesDir returns null because shared storage is unavailable, the File
    * constructor treats the null parent as absent and the result is the relative path
    * document_templates.
    */
   public static final File getDocumentTemplatesDir(Context context) {
      return new File(context.getExternalFilesDir(null), "document_templates");
   }

   /**
    * Falls back to the mcm_preferences_default_domain string resource only when no domain is
    * stored; a stored empty string is returned as is. applyProfileRestrictions compares the
    * managed domain against this value.
    */
   public static String getDomain(Context context) {
      String domain = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("domain", null);
      return domain == null ? context.getString(Strings.mcm_preferences_default_domain) : domain;
   }

   /**
    * apply() updates the in-memory preferences at once and writes to disk in the background, so
    * isConnectionDetailsLocked sees the new value immediately. While the flag is true,
    * setMasterHost ignores changes.
    */
   public static void setConnectionDetailsLocked(Context context, boolean locked) {
      PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean("connectionDetailsLocked", locked).apply();
   }

   /**
    * Returns null for a null or empty list. That result cannot be told apart from a list whose
    * first element is null.
    */
   public static <T> T firstOrNull(List<T> list) {
      if (list != null && !list.isEmpty()) {
         return list.get(0);
      }
      return null;
   }

   public static void setLastVisibleTime(Context context, long time) {
      PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putLong("_lastVisibleTime", time).apply();
   }

   /**
    * Nulls drop out, because org.json's put removes a name given a null value. hii_insitem is
    * written only for a non-empty item code, and a null status is sent as NA. hs_issue appears
    * only when the item has issues, each built by issueToJson. A JSONException is printed and the
    * partly built object is still added.
    */
   public static JSONArray inspectionItemsToJson(List<InspectionItem> items) {
      JSONArray array = new JSONArray();
      for (InspectionItem item : items) {
         JSONObject object = new JSONObject();
         try {
            object.put("externalRef", item.mId);
            object.put("hii_seq", item.sequenceNum);
            object.put("hii_desc", item.description);
            if (item.item != null && !item.item.isEmpty()) {
               object.put("hii_insitem", item.item);
            }
            object.put("his_category", item.category);
            object.put("vlo_code", item.locationCode);
            object.put("his_subloc", item.sublocation);
            String status = item.status;
            if (status == null) {
               status = "NA";
            }
            object.put("hii_status", status);
            object.put("him_chkitem", item.checklistItem);
            object.put("M1x_ref", item.m1xRef);
            object.put("hii_notes", item.notes);
            List<Issue> issues = item.getIssues();
            if (issues.size() > 0) {
               JSONArray issueArray = new JSONArray();
               for (Issue issue : issues) {
                  issueArray.put(issueToJson(issue));
               }
               object.put("hs_issue", issueArray);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
         array.put(object);
      }
      return array;
   }

   /**
    * Does nothing while connection details are locked, so a host stored alongside a managed domain
    * cannot be replaced through this method. Otherwise the host is stored with apply().
    */
   public static void setMasterHost(Context context, String host) {
      if (isConnectionDetailsLocked(context)) {
         Logger.debug("Preferences", "Ignoring master host change");
         return;
      }
      PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("masterHost", host).apply();
   }

   /**
    * Throws IllegalArgumentException for a null issue instead of failing on the first field read.
    * Unlike taskIssueToJson, it sends no his_ref, no vlo_code and no hit_ fields. A JSONException
    * is printed and the partial object is returned.
    */
   public static JSONObject issueToJson(Issue issue) {
      if (issue == null) {
         throw new IllegalArgumentException("issue can't be null");
      }
      JSONObject object = new JSONObject();
      issue.toString();
      try {
         object.put("externalRef", issue.mId);
         object.put("his_employee", issue.mEmployee);
         object.put("his_desc", issue.getDescription());
         object.put("his_subloc", issue.mSubLocation);
         object.put("his_category", issue.mCategory);
         object.put("his_subcat", issue.mSubcategory);
         object.put("his_priority", issue.mPriority);
         object.put("M1x_ref", issue.mM1xRef);
         object.put("his_notes", issue.mNotes);
         object.put("his_raised", InspectionUtils.formatTimestamp(issue.mRaisedDate));
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   /**
    * Level 0 removes the key instead of storing zero, so a later read falls back to whatever
    * default it supplies.
    */
   public static void setPendingCleanLevel(Context context, int level) {
      if (level == 0) {
         PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove("_pendingCleanLevel").apply();
      } else {
         PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putInt("_pendingCleanLevel", level).apply();
      }
   }

   /**
    * Returns an empty string when nothing is stored. applyProfileRestrictions also stores an empty
    * host when it switches to a new managed domain, so after such a switch this stays empty until
    * a host is set.
    */
   public static String getMasterHost(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("masterHost", "");
   }

   /**
    * Returns an immutable empty list for null input. TextUtils.split treats its second argument as
    * a regular expression and returns an empty array for an empty string. Pieces are trimmed and
    * blank ones dropped, so "a, ,b," split on ',' gives [a, b].
    */
   public static List<String> splitAndTrim(String value, char separator) {
      if (value == null) {
         return Collections.emptyList();
      }
      String[] parts = TextUtils.split(value, String.valueOf(separator));
      ArrayList<String> list = new ArrayList<>(parts.length);
      for (String part : parts) {
         String trimmed = part.trim();
         if (!TextUtils.isEmpty(trimmed)) {
            list.add(trimmed);
         }
      }
      return list;
   }

   /**
    * Throws IllegalArgumentException for an empty list. Otherwise it folds every reading into one
    * object rather than one per reading. The meter code picks which numbered htr_ fields receive
    * the serial and reading, and a later reading with the same code overwrites the earlier values.
    * htr_date is overwritten on every pass, so the last reading's time wins.
    */
   public static JSONObject meterReadingsToJson(Inspection inspection, List<MeterReading> readings) {
      if (readings.size() == 0) {
         throw new IllegalArgumentException("meterReadings can't be null or empty");
      }
      JSONObject object = new JSONObject();
      try {
         // The comment starts with the inspection type and a newline, then adds each note followed
         // by "; ". Type T with notes a and b gives "T\na; b; ". A reading whose code matches none
         // of the five branches still adds its note and date.
         String comment = inspection.mInspectionType + "\n";
         for (MeterReading reading : readings) {
            comment = comment + reading.mNotes + "; ";
            object.put("htr_date", InspectionUtils.formatTimestamp(reading.mDatetime));
            if ("Gas".equals(reading.mMeterCode)) {
               object.put("htr_serial__1", reading.mSerialNumber);
               object.put("htr_meter__1", reading.mReading);
               object.put("htr_mprn", reading.mMprn);
            } else if ("Water".equals(reading.mMeterCode)) {
               object.put("htr_serial__2", reading.mSerialNumber);
               object.put("htr_meter__2", reading.mReading);
            } else if ("Electricity".equals(reading.mMeterCode)) {
               object.put("htr_serial__3", reading.mSerialNumber);
               object.put("htr_meter__3", reading.mReading);
               object.put("htr_meter__4", reading.mReading2);
               object.put("htr_mpan", reading.mMpan);
            } else if ("Exported Power".equals(reading.mMeterCode)) {
               object.put("htr_serial__6", reading.mSerialNumber);
               object.put("htr_meter__6", reading.mReading);
            } else if ("Heat".equals(reading.mMeterCode)) {
               object.put("htr_serial__5", reading.mSerialNumber);
               object.put("htr_meter__5", reading.mReading);
            }
         }
         object.put("htr_comment", comment);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   /**
    * Parses the text with the pattern and returns the number of days since the epoch. Text that
    * does not match throws DateTimeParseException. formatDate reverses it for the same pattern.
    */
   public static long parseEpochDay(String pattern, String value) {
      return LocalDate.parse(value, DateTimeFormatter.ofPattern(pattern)).toEpochDay();
   }

   // Number of width combinations that sort before the given element widths.
   public static int countPartitions(int[] widths, int maxWidth, boolean noNarrow) {
      // n starts as the sum of all widths and shrinks as each element is fixed. Worked case:
      // widths {2,1} with noNarrow false and a large maxWidth give n = 3. For element 0 the only
      // smaller width is 1, which leaves 2 for one element, so subVal = binomial(1, 0) = 1. The
      // result is 1: only {1,2} sorts before {2,1}. With {1,1} there is no smaller width and the
      // result is 0.
      int elements = widths.length;
      int n = 0;
      for (int width : widths) {
         n += width;
      }
      int bar = 0;
      int val = 0;
      int narrowMask = 0;
      // Walks the elements left to right and stops before the last one, whose width is whatever
      // remains of n. For each element it tries every width below the actual one and adds the
      // number of ways the remaining elements can fill the remaining width.
      while (true) {
         int lastBar = elements - 1;
         if (bar >= lastBar) {
            return val;
         }
         // The bit for this element is set before its inner loop and cleared after the first width
         // tried, so it stays set only when the element's actual width is 1. narrowMask is
         // therefore zero exactly when no element so far, including the width being tried, is 1.
         int mask = 1 << bar;
         narrowMask |= mask;
         int elementWidth = 1;
         while (elementWidth < widths[bar]) {
            int remaining = n - elementWidth;
            int remainingElements = elements - bar;
            int subElements = remainingElements - 2;
            // binomial(remaining - 1, remainingElements - 2) counts the ways to split remaining
            // into remainingElements - 1 positive widths. With remaining 5 over two elements it is
            // binomial(4, 1) = 4: the splits 1+4 through 4+1.
            int subVal = binomial(remaining - 1, subElements);
            // When noNarrow is set and no width-1 element has appeared yet, the combinations in
            // which every remaining element is at least 2 wide are subtracted. The inner test
            // skips this when the remaining width is too small to give each remaining element 2.
            if (noNarrow && narrowMask == 0) {
               int lastElements = remainingElements - 1;
               if (remaining - lastElements >= lastElements) {
                  subVal -= binomial(remaining - remainingElements, subElements);
               }
            }
            // When more than one element remains after this one, combinations in which some
            // element would exceed maxWidth are subtracted. For each too-wide width, binomial
            // counts the placements of the rest, multiplied by the lastBar - bar positions the
            // wide element could take. With one element left, its width is the whole remainder, so
            // a single combination is removed when that remainder exceeds maxWidth.
            if (remainingElements - 1 > 1) {
               int lessVal = 0;
               for (int widestElement = remaining - subElements; widestElement > maxWidth; widestElement--) {
                  lessVal += binomial(remaining - widestElement - 1, remainingElements - 3);
               }
               subVal -= (lastBar - bar) * lessVal;
            } else if (remaining > maxWidth) {
               subVal--;
            }
            val += subVal;
            elementWidth++;
            narrowMask &= ~mask;
         }
         n -= elementWidth;
         bar++;
      }
   }

   public static int parseIntOrZero(String value) {
      return parseIntOrDefault(value, 0);
   }

   /**
    * org.json's isNull is true both for JSON null and for a missing key, so both cases give an
    * empty string. Any other value goes through getString.
    */
   public static String getStringNullAsEmpty(JSONObject object, String key) throws JSONException {
      return object.isNull(key) ? "" : object.getString(key);
   }

   /**
    * Commas and dots are removed before parsing, so "1,234" gives 1234 and "12.5" gives 125,
    * because the fraction digits are kept. Text that still fails, such as "abc" or a value beyond
    * the int range, logs a debug line and returns defaultValue.
    */
   public static int parseIntOrDefault(String value, int defaultValue) {
      try {
         value = value.replaceAll(",", "");
         value = value.replaceAll("\\.", "");
         defaultValue = Integer.parseInt(value);
      } catch (NumberFormatException e) {
         Logger.debug("GenericUtils", "'" + value + "' is not a valid integer");
      }
      return defaultValue;
   }

   /**
    * A missing key and JSON null both return null, because isNull covers both. As a result,
    * parseElements keeps rows that lack a key, with null in that field.
    */
   public static String getStringOrNull(JSONObject object, String key) throws JSONException {
      return object.isNull(key) ? null : object.getString(key);
   }

   public static boolean columnExists(SQLiteDatabase database, String table, String column) {
      Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
      boolean exists = false;
      if (cursor != null) {
         int columnIndex = cursor.getColumnIndex("name");
         while (cursor.moveToNext()) {
            if (column.equalsIgnoreCase(cursor.getString(columnIndex))) {
               exists = true;
               break;
            }
         }
         cursor.close();
         return exists;
      }
      return exists;
   }

   /**
    * The issue must be a TaskInspectionIssue, or the cast throws ClassCastException. mNotes is
    * written under both his_notes and hit_comments, and a null mIssueIncomplete is sent as true.
    * his_ref and vlo_code are included here, whereas issueToJson leaves them out.
    */
   public static JSONObject taskIssueToJson(Issue issue) {
      if (issue == null) {
         throw new IllegalArgumentException("issue can't be null");
      }
      JSONObject object = new JSONObject();
      try {
         object.put("externalRef", issue.mId);
         object.put("his_category", issue.mCategory);
         object.put("his_desc", issue.getDescription());
         object.put("his_employee", issue.mEmployee);
         object.put("his_notes", issue.mNotes);
         object.put("his_priority", issue.mPriority);
         object.put("his_raised", InspectionUtils.formatTimestamp(issue.mRaisedDate));
         object.put("his_ref", issue.mReference);
         object.put("his_subcat", issue.mSubcategory);
         object.put("his_subloc", issue.mSubLocation);
         object.put("hit_comments", issue.mNotes);
         object.put("M1x_ref", issue.mM1xRef);
         Boolean issueIncomplete = ((TaskInspectionIssue) issue).mIssueIncomplete;
         object.put("hit_incomplete", issueIncomplete == null ? true : issueIncomplete.booleanValue());
         object.put("vlo_code", issue.mLocation);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return object;
   }

   /**
    * Looks the name up in sqlite_master through a bound parameter. sqlite_master lists indexes,
    * views and triggers as well as tables, and the = comparison is case-sensitive.
    */
   public static boolean tableExists(SQLiteDatabase database, String table) {
      boolean exists = false;
      Cursor cursor = database.rawQuery("SELECT 1 FROM sqlite_master WHERE name=?", new String[]{table});
      if (cursor != null) {
         exists = cursor.getCount() > 0;
         cursor.close();
      }
      return exists;
   }

   /**
    * Styles follow java.text.DateFormat (FULL 0, LONG 1, MEDIUM 2, SHORT 3), and any other value
    * throws IllegalArgumentException. FULL and LONG time both include the zone. The patterns are
    * fixed US forms rather than locale data: (3, 3) gives M/d/yy h:mm a, and (2, 2) gives MMM d,
    * yyyy h:mm:ss a.
    */
   public static DateFormat getUsDateTimeFormat(int dateStyle, int timeStyle) {
      StringBuilder builder = new StringBuilder();
      String datePattern;
      if (dateStyle != 0) {
         if (dateStyle != 1) {
            if (dateStyle != 2) {
               if (dateStyle != 3) {
                  throw new IllegalArgumentException(StringUtils.concatInt("Unknown DateFormat style: ", dateStyle));
               }
               datePattern = "M/d/yy";
            } else {
               datePattern = "MMM d, yyyy";
            }
         } else {
            datePattern = "MMMM d, yyyy";
         }
      } else {
         datePattern = "EEEE, MMMM d, yyyy";
      }
      StringBuilder dateBuilder = builder.append(datePattern).append(" ");
      String timePattern;
      if (timeStyle != 0 && timeStyle != 1) {
         if (timeStyle != 2) {
            if (timeStyle != 3) {
               throw new IllegalArgumentException(StringUtils.concatInt("Unknown DateFormat style: ", timeStyle));
            }
            timePattern = "h:mm a";
         } else {
            timePattern = "h:mm:ss a";
         }
      } else {
         timePattern = "h:mm:ss a z";
      }
      String pattern = dateBuilder.append(timePattern).toString();
      return new SimpleDateFormat(pattern, Locale.US);
   }

   /**
    * Returns false and shows a short toast when no activity can handle the capture intent.
    * Otherwise the result arrives in the fragment's onActivityResult under requestCode. An
    * IllegalArgumentException thrown by FileProvider inside buildCameraIntent is not caught here.
    */
   public static boolean dispatchTakePictureIntent(Fragment fragment, File file, int requestCode) {
      Intent intent = buildCameraIntent(fragment.getContext(), file);
      try {
         fragment.startActivityForResult(intent, requestCode);
         return true;
      } catch (ActivityNotFoundException e) {
         Toast.makeText(fragment.getContext(), Strings.no_camera_gallery_application, Toast.LENGTH_SHORT).show();
         return false;
      }
   }

   /**
    * The frequency is stored as a string, and the default comes from a string resource. A stored
    * value that is not an integer makes Integer.parseInt throw NumberFormatException.
    */
   public static int getUpdateFrequency(Context context) {
      String frequency = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("updateFrequency", null);
      return Integer.parseInt(frequency == null ? context.getString(Strings.mcm_preferences_default_update_frequency) : frequency);
   }

   // Trims whitespace, including non-breaking spaces, from both ends.
   public static CharSequence trim(CharSequence sequence) {
      int length = sequence.length();
      int start = 0;
      while (start < length) {
         char c = sequence.charAt(start);
         if (!Character.isWhitespace(c) && c != '\u00a0') {
            break;
         }
         start++;
      }
      while (length > start) {
         char c = sequence.charAt(length - 1);
         if (!Character.isWhitespace(c) && c != '\u00a0') {
            break;
         }
         length--;
      }
      return sequence.subSequence(start, length);
   }

   /**
    * Records an error of type 1 with no message key. addServiceError does the same with type 2.
    */
   public static void addSessionError(List<DataException> errors) {
      errors.add(new DataException(1, (InvocationKey) null));
   }

   /**
    * Throws IllegalArgumentException when no view has the id. The cast is unchecked, so a view of
    * the wrong class shows up as a ClassCastException where the result is assigned.
    */
   public static <T extends View> T requireActivityView(Activity activity, int id) {
      View view = activity.findViewById(id);
      if (view == null) {
         throw new IllegalArgumentException("View doesn't exist");
      }
      return (T) view;
   }

   public static void applyProfileRestrictions(Context context) {
      // When the service is null, the stored lock is left as it is.
      RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
      if (restrictionsManager == null) {
         return;
      }
      // Checks cases in order. Absent or empty restrictions, or the pending marker, unlock the
      // connection details, and so does an empty domain value. A domain equal to the stored one,
      // ignoring case, locks them and resets the session only if one was started. A different
      // domain resets the session, then stores the new domain, clears masterHost and locks, all in
      // one apply.
      Bundle restrictions = restrictionsManager.getApplicationRestrictions();
      if (restrictions != null && !restrictions.isEmpty()) {
         if (restrictions.containsKey("restrictions_pending")) {
            Logger.trace();
            setConnectionDetailsLocked(context, false);
         } else {
            Logger.trace();
            String domain = restrictions.getString("M1xDomain");
            if (TextUtils.isEmpty(domain)) {
               Logger.debug("ProfileRestrictions", "Domain value is empty");
               setConnectionDetailsLocked(context, false);
            } else if (domain.equalsIgnoreCase(getDomain(context))) {
               setConnectionDetailsLocked(context, true);
               // resetSession can itself set sessionStarted to true when there was no previous
               // session. Clearing the flag after the call leaves it false when this branch ends.
               if (sessionStarted) {
                  resetSession(context);
                  sessionStarted = false;
               }
            } else {
               resetSession(context);
               // The three values go into one editor, so they are applied together. The empty
               // masterHost means no host carries over from the old domain. Writing directly also
               // bypasses setMasterHost, which refuses changes while the lock is set.
               PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("domain", domain).putString("masterHost", "").putBoolean("connectionDetailsLocked", true).apply();
            }
         }
      } else {
         Logger.trace();
         setConnectionDetailsLocked(context, false);
      }
   }

   public static void addServiceError(List<DataException> errors) {
      errors.add(new DataException(2, (InvocationKey) null));
   }

   /**
    * Same check and unchecked cast as requireActivityView, but it searches under the given parent
    * view.
    */
   public static <T extends View> T requireView(View parent, int id) {
      View view = parent.findViewById(id);
      if (view == null) {
         throw new IllegalArgumentException("View doesn't exist");
      }
      return (T) view;
   }

   /**
    * Passes a null comment, so the builder's remoteKey stays null.
    */
   public static String uploadCoinsDocument(Identifiable requestContext, CoinsDocument document, int kco, Map<String, String> keys, String title, String description, String documentType, boolean overwrite) {
      return uploadCoinsDocumentWithComment(requestContext, document, kco, keys, title, description, documentType, overwrite, null);
   }

   /**
    * Type 8 is the only case that keeps the exception message in the DataException. Every other
    * type is stored with neither a message nor a key.
    */
   public static void addApiError(List<DataException> errors, ApiException exception) {
      int type = mapErrorType(exception);
      errors.add(type == 8 ? new DataException(8, exception.message) : new DataException(type, (InvocationKey) null));
   }

   /**
    * A null view is ignored. With force, flags 0 hide the keyboard however it was shown; without
    * it, HIDE_IMPLICIT_ONLY leaves a keyboard the user opened explicitly.
    */
   public static void hideKeyboard(Context context, View view, boolean force) {
      if (view != null) {
         ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), force ? 0 : InputMethodManager.HIDE_IMPLICIT_ONLY);
      }
   }

   /**
    * Copies name, extension and path from the document, then fills category, description and group
    * from title, description and documentType; the null assignments just before are overwritten.
    * linkType 0 is what separates this from updateCoinsDocument, which sends 2. The result is
    * whatever the builder's upload returns.
    */
   public static String uploadCoinsDocumentWithComment(Identifiable requestContext, CoinsDocument document, int kco, Map<String, String> keys, String title, String description, String documentType, boolean overwrite, String comment) {
      UploadHelper.UploadRequestBuilder builder = new UploadHelper.UploadRequestBuilder(requestContext);
      AppUtilsKt.checkNotNull(document);
      builder.originalFilename = document.name;
      builder.fileExtension = document.extension;
      builder.filePath = document.path;
      builder.category = null;
      builder.description = null;
      builder.group = null;
      builder.linkType = 0;
      builder.kco = kco;
      AppUtilsKt.checkNotNull(keys);
      builder.keys = keys;
      builder.category = title;
      builder.description = description;
      builder.group = documentType;
      builder.isSubmit = overwrite;
      builder.remoteKey = comment;
      return builder.upload();
   }

   /**
    * Uses the same type mapping as addApiError, but every entry also carries an InvocationKey
    * built from messageId, args and formatter. Type 8 also keeps the exception message.
    */
   public static void addApiErrorWithDetail(List<DataException> errors, ApiException exception, int messageId, Object[] args, MethodInvoker formatter) {
      int type = mapErrorType(exception);
      errors.add(type == 8 ? new DataException(8, exception.message, new InvocationKey(1, messageId, args, formatter)) : new DataException(type, new InvocationKey(1, messageId, args, formatter)));
   }

   /**
    * Returns false until something stores the flag.
    */
   public static boolean isConnectionDetailsLocked(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("connectionDetailsLocked", false);
   }

   /**
    * Fills the builder from a Document differently from the methods above: the parent folder goes
    * into category, the display name into description, and the thumbnail path into group. linkOnly
    * sets isPrivate, and remoteKey is null.
    */
   public static String uploadDocument(Identifiable requestContext, Document document, int kco, Map<String, String> keys, boolean overwrite, boolean linkOnly) {
      UploadHelper.UploadRequestBuilder builder = new UploadHelper.UploadRequestBuilder(requestContext);
      AppUtilsKt.checkNotNull(document);
      builder.originalFilename = document.getName();
      builder.fileExtension = document.getExtension();
      builder.filePath = document.localPath;
      builder.category = document.getParentFolder();
      builder.description = document.getDisplayName();
      builder.group = document.getThumbnailPath();
      builder.linkType = 0;
      builder.kco = kco;
      AppUtilsKt.checkNotNull(keys);
      builder.keys = keys;
      builder.isSubmit = overwrite;
      builder.isPrivate = linkOnly;
      builder.remoteKey = null;
      return builder.upload();
   }

   // Places the label and the value side by side, splitting the width by the given weight.
   public static void applyHorizontalFieldLayout(ConstraintLayout layout, float valueWeight, boolean useContainer) {
      // Starts from the layout's current constraints, so anything not rewired here keeps its
      // value. The label's end is tied to the value's start and the value's start back to the
      // label's end, which forms a horizontal chain. The weights take effect only inside that
      // chain, for views sized by constraints.
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(layout);
      int valueId;
      if (useContainer) {
         valueId = IdRes.mobile_forms_field_value_container;
      } else {
         valueId = IdRes.mobile_forms_field_value;
      }
      // ConstraintSet side constants: 3 is top, 4 bottom, 6 start and 7 end. A target id of 0
      // means the parent.
      constraintSet.connect(IdRes.mobile_forms_field_label, 3, 0, 3);
      constraintSet.connect(IdRes.mobile_forms_field_label, 7, valueId, 6);
      constraintSet.connect(IdRes.mobile_forms_field_label, 6, 0, 6);
      constraintSet.setHorizontalWeight(IdRes.mobile_forms_field_label, 1.0F - valueWeight);
      constraintSet.connect(valueId, 7, 0, 7);
      constraintSet.connect(valueId, 6, IdRes.mobile_forms_field_label, 7);
      constraintSet.connect(valueId, 3, 0, 3);
      // With valueWeight 0.6, the label gets 0.4 and the value 0.6 of the row. A valueWeight above
      // 1 leaves the value's previous weight in place.
      if (valueWeight <= 1.0F) {
         constraintSet.setHorizontalWeight(valueId, valueWeight);
      }
      constraintSet.connect(IdRes.mobile_forms_field_label_error, 4, 0, 4);
      constraintSet.connect(IdRes.mobile_forms_field_label_error, 7, 0, 7);
      constraintSet.connect(IdRes.mobile_forms_field_label_error, 6, 0, 6);
      // The error text spans the full width at the bottom, with its top tied to the top of the
      // barrier view.
      constraintSet.connect(IdRes.mobile_forms_field_label_error, 3, IdRes.mobile_forms_barrier, 3);
      constraintSet.applyTo(layout);
      layout.setConstraintSet(null);
      layout.requestLayout();
   }

   public static boolean isLargeScreen(Context context) {
      // Only extra-large screens count.
      return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
   }

   /**
    * Same field copying as uploadCoinsDocumentWithComment, except linkType is 2. isSubmit again
    * comes from overwrite and remoteKey from comment.
    */
   public static String updateCoinsDocument(Identifiable requestContext, CoinsDocument document, int kco, Map<String, String> keys, String title, String description, String documentType, boolean overwrite, String comment) {
      UploadHelper.UploadRequestBuilder builder = new UploadHelper.UploadRequestBuilder(requestContext);
      AppUtilsKt.checkNotNull(document);
      builder.originalFilename = document.name;
      builder.fileExtension = document.extension;
      builder.filePath = document.path;
      builder.category = null;
      builder.description = null;
      builder.group = null;
      builder.linkType = 2;
      builder.kco = kco;
      AppUtilsKt.checkNotNull(keys);
      builder.keys = keys;
      builder.category = title;
      builder.description = description;
      builder.group = documentType;
      builder.remoteKey = comment;
      builder.isSubmit = overwrite;
      return builder.upload();
   }

   // Places the value below the label, both spanning the full width.
   public static void applyVerticalFieldLayout(ConstraintLayout layout, boolean useContainer) {
      // Stacks the value under the label and resets both horizontal weights to 0, replacing the
      // weights applyHorizontalFieldLayout sets. Baseline links (side 5) are cleared on both
      // views, so only top, start and end constraints position them.
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(layout);
      int valueId;
      if (useContainer) {
         valueId = IdRes.mobile_forms_field_value_container;
      } else {
         valueId = IdRes.mobile_forms_field_value;
      }
      constraintSet.connect(IdRes.mobile_forms_field_label, 6, 0, 6);
      constraintSet.connect(IdRes.mobile_forms_field_label, 3, 0, 3);
      constraintSet.connect(IdRes.mobile_forms_field_label, 7, 0, 7);
      constraintSet.setHorizontalWeight(IdRes.mobile_forms_field_label, 0.0F);
      constraintSet.clear(IdRes.mobile_forms_field_label, 5);
      constraintSet.connect(valueId, 3, IdRes.mobile_forms_field_label, 4);
      constraintSet.connect(valueId, 6, 0, 6);
      constraintSet.connect(valueId, 7, 0, 7);
      constraintSet.setHorizontalWeight(valueId, 0.0F);
      constraintSet.clear(valueId, 5);
      constraintSet.connect(IdRes.mobile_forms_field_label_error, 4, 0, 4);
      constraintSet.connect(IdRes.mobile_forms_field_label_error, 7, 0, 7);
      constraintSet.connect(IdRes.mobile_forms_field_label_error, 6, 0, 6);
      // Here the error text's top follows the bottom of the value rather than the barrier used in
      // the horizontal layout.
      constraintSet.connect(IdRes.mobile_forms_field_label_error, 3, valueId, 4);
      constraintSet.applyTo(layout);
      layout.setConstraintSet(null);
      layout.requestLayout();
   }

   /**
    * Skips null and empty items and puts the separator only between kept items. "/" with a, empty,
    * null and b gives a/b; with no kept items the result is an empty string.
    */
   public static String joinNonEmpty(String separator, Iterable<? extends CharSequence> values) {
      StringBuilder builder = new StringBuilder();
      boolean first = true;
      for (CharSequence value : values) {
         if (!TextUtils.isEmpty(value)) {
            if (first) {
               first = false;
            } else {
               builder.append(separator);
            }
            builder.append(value);
         }
      }
      return builder.toString();
   }

   /**
    * Adds an error only when value is strictly above max, so value == max passes. Unlike
    * checkMinValue, this check runs whether or not the field is required. The limit is passed as
    * text together with the field, section and group.
    */
   public static void checkMaxValue(ValidationResult result, int value, int max, String fieldName, int index, String section, String group, String message, long rowId) {
      if (value > max) {
         result.addErrorWithDetail(message, rowId, index, String.valueOf(max), fieldName, section, group);
      }
   }

   /**
    * The application object must be an AppConfig. Integer.MIN_VALUE for both sizes is Glide's
    * original-size marker, so the full image is fetched into the cache without being displayed.
    * When buildImageSource returns null, nothing is requested and a debug line is logged.
    */
   public static void cacheImage(Context context, String path) {
      AppConfig app = (AppConfig) context.getApplicationContext();
      RemoteImageModel source = buildImageSource(app, path);
      if (source != null) {
         Glide.with(app).load(source).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
      } else {
         Logger.debug("ImageLoadingHelper", "Fail to cache image");
      }
   }

   /**
    * Varargs counterpart of joinNonEmpty, with the same skipping and separator rules.
    */
   public static String joinNonEmptyValues(String separator, CharSequence... values) {
      StringBuilder builder = new StringBuilder();
      boolean first = true;
      for (CharSequence value : values) {
         if (!TextUtils.isEmpty(value)) {
            if (first) {
               first = false;
            } else {
               builder.append(separator);
            }
            builder.append(value);
         }
      }
      return builder.toString();
   }

   /**
    * The check applies only to required fields, and value == min passes.
    */
   public static void checkMinValue(ValidationResult result, int value, boolean required, int min, String fieldName, int index, String section, String group, String message, long rowId) {
      if (required && value < min) {
         result.addErrorWithDetail(message, rowId, index, String.valueOf(min), fieldName, section, group);
      }
   }

   public static void checkArgument(boolean condition) {
      if (!condition) {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Runs the loader on AsyncTask's thread pool rather than the default serial executor, so
    * several document images can load at once. The scale type is set before the load starts.
    */
   public static void loadDocumentImage(Context context, String path, ImageView view) {
      view.setScaleType(ImageView.ScaleType.FIT_CENTER);
      AppConfig app = (AppConfig) context.getApplicationContext();
      new DocumentImageLoader(app, path, context, view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
   }

   /**
    * Logs the message and the throwable's stack trace as two logcat entries, then forwards both to
    * the remote log with level WARN.
    */
   public static void logWarning(String tag, String message, Throwable throwable) {
      String stackTrace = Log.getStackTraceString(throwable);
      Log.e(tag, message);
      Log.e(tag, stackTrace);
      WebServiceConsumer.logMessage(tag, "WARN", message, stackTrace);
   }

   /**
    * throw null raises a NullPointerException with no message, so a null argument fails here
    * rather than later.
    */
   public static <T> T requireNonNull(T object) {
      if (object == null) {
         throw null;
      }
      return object;
   }

   /**
    * The cache key is the path plus getImageSignature. A local file rewritten at the same path
    * gets a new key from its modification time and is loaded again.
    */
   public static void loadImage(Context context, String path, ImageView view) {
      view.setScaleType(ImageView.ScaleType.FIT_CENTER);
      DrawableRequestBuilder<String> request = createStringImageRequest(context);
      request.load(path);
      request.signature(getImageSignature(path));
      request.into(view);
   }

   /**
    * With a previous session, it logs out first if logoutOnReset is set, clears all app data, then
    * drops the session in memory and persists null. Without one, nothing is cleared, and
    * sessionStarted becomes true unless needsSessionReset is set. The application object must be
    * an AppConfig.
    */
   public static void resetSession(Context context) {
      AppConfig app = (AppConfig) context.getApplicationContext();
      if (app.hasPreviousSession) {
         // The logout comes before session data is cleared, so nothing keeps running against a
         // session being torn down.
         if (app.logoutOnReset) {
            app.logout();
         }
         app.clearAllData();
         Logger.info("BaseApplication", "Reset session", null);
         app.hasPreviousSession = false;
         app.session = null;
         app.saveSession(null);
      } else if (!needsSessionReset) {
         sessionStarted = true;
      }
   }

   /**
    * The Uri.EMPTY test compares identity, so only that shared constant is refused.
    * LocalBroadcastManager delivers only to receivers registered with it in this process; the
    * intent carries the REFRESH_CONTENT action with the Uri as its data.
    */
   public static void notifyContentChanged(Context context, Uri contentUri) {
      AppUtilsKt.checkNotNull(contentUri);
      if (Uri.EMPTY == contentUri) {
         throw new IllegalArgumentException("contentUri cannot be empty");
      }
      LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.belroren.mcommons.REFRESH_CONTENT", contentUri));
   }

   // Binomial coefficient n over r, dividing as it goes to keep the product small.
   public static int binomial(int n, int r) {
      // Worked case binomial(5, 2): the denominators are 3 and 2, so after the swap the smaller is
      // 2. The loop multiplies by 5 then 4, dividing by 1 then 2, which gives 5 and then 10. Each
      // division is exact because after t steps val equals binomial(n, t). The larger denominator
      // cancels against the top factors, so only n - max factors are multiplied.
      int minDenominator = n - r;
      int maxDenominator = r;
      if (minDenominator > maxDenominator) {
         int swap = minDenominator;
         minDenominator = maxDenominator;
         maxDenominator = swap;
      }
      int val = 1;
      int j = 1;
      for (int i = n; i > maxDenominator; i--) {
         val *= i;
         if (j <= minDenominator) {
            val /= j;
            j++;
         }
      }
      while (j <= minDenominator) {
         val /= j;
         j++;
      }
      return val;
   }

   /**
    * Modes 0 and 2 wrap the file in a Base64InputStream with flag value 18, modes 1 and 3 return
    * the raw file stream, and any other mode returns null. A missing or unreadable file is logged
    * and also gives null, so callers have to handle a null stream.
    */
   public static InputStream openInputStream(int mode, String path) {
      InputStream stream = null;
      try {
         FileInputStream fileStream = new FileInputStream(new File(path));
         switch (mode) {
            case 0:
            case 2:
               stream = new Base64InputStream(fileStream, 18, true);
               break;
            case 1:
            case 3:
               return fileStream;
            default:
               return stream;
         }
      } catch (IOException e) {
         Log.e("StreamChuckedHelper", "Error opening file", e);
      }
      return stream;
   }

   /**
    * For source Client Library, code -3 gives 12, -2 gives 11, and any other code, -4 included,
    * gives 3. For the second source tested, codes 1000 and 1001 give 1, 1002 gives 12, 1003 gives
    * 11, and other codes fall through to 7. For the third, a non-empty message gives 8 and an
    * empty one gives 7. Any other source, null included, gives 9.
    */
   public static int mapErrorType(ApiException exception) {
      int code = exception.code;
      String source = exception.source;
      String message = exception.message;
      if ("Client Library".equals(source)) {
         if (code != -4) {
            if (code == -3) {
               return 12;
            }
            if (code == -2) {
               return 11;
            }
         }
         return 3;
      }
      if ("M1x".equals(source)) {
         switch (code) {
            case 1000:
            case 1001:
               return 1;
            case 1002:
               return 12;
            case 1003:
               return 11;
            default:
               break;
         }
      } else {
         if (!"Coins".equals(source)) {
            return 9;
         }
         if (!TextUtils.isEmpty(message)) {
            return 8;
         }
      }
      return 7;
   }

   // Reads one JSON element; an empty document yields the null element.
   public static JsonElement parseJson(JsonReader reader) {
      return new JsonParser().parse(reader);
   }

   /**
    * mkdirs returns false when the directories already exist, so its result is not checked; a real
    * failure surfaces when the target is opened. Any IOException is logged and turned into false.
    */
   public static boolean copyFile(File source, File target) {
      FileChannel sourceChannel = null;
      FileChannel targetChannel = null;
      try {
         target.getParentFile().mkdirs();
         sourceChannel = new RandomAccessFile(source, "r").getChannel();
         targetChannel = new RandomAccessFile(target, "rw").getChannel();
         sourceChannel.transferTo(0L, sourceChannel.size(), targetChannel);
         // Opening in rw mode keeps the existing target's bytes, so truncating to the source size
         // removes any longer tail left from a previous file.
         targetChannel.truncate(sourceChannel.size());
         return true;
      } catch (IOException e) {
         Logger.error("GenericUtils", "Fail to copy file", e);
         return false;
      } finally {
         // Close failures are swallowed, so they cannot change the true or false result already
         // chosen.
         if (sourceChannel != null) {
            try {
               sourceChannel.close();
            } catch (IOException e) {
            }
         }
         if (targetChannel != null) {
            try {
               targetChannel.close();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * Uses the same coi_ keys that applicableLocationsToJson writes, and passes an empty string as
    * the last constructor argument.
    */
   public static ApplicableLocation parseApplicableLocation(int kco, JSONObject object) throws JSONException {
      return new ApplicableLocation(-1L, kco, ArrayUtils.getStringOrEmpty(object, "coi_index1"), ArrayUtils.getStringOrEmpty(object, "coi_index2"), ArrayUtils.getStringOrEmpty(object, "coi_index3"), ArrayUtils.getStringOrEmpty(object, "coi_char__1"), object.optBoolean("coi_retired"), "");
   }

   public static CancelationReason parseCancelationReason(int kco, JSONObject object) throws JSONException {
      return new CancelationReason(-1L, kco, ArrayUtils.getStringOrEmpty(object, "cta_code"), ArrayUtils.getStringOrEmpty(object, "cta_desc"), object.optBoolean("cta_dormant"));
   }

   /**
    * WebServiceConsumer.createDocument returns null when it cannot build the document, which the
    * warning attributes to a missing session or base URL. That null is passed back to the caller,
    * and cacheImage skips the download.
    */
   public static RemoteImageModel buildImageSource(AppConfig app, String path) {
      M1xRemoteDocument document = WebServiceConsumer.createDocument(path, "Document");
      if (document != null) {
         return new RemoteImageModel(document);
      }
      Logger.warn("ImageLoadingHelper", "Not valid session or base url available to calculate the url");
      return null;
   }

   public static Category parseCategory(int kco, JSONObject object) throws JSONException {
      return new Category(-1L, kco, ArrayUtils.getStringOrEmpty(object, "cta_code"), ArrayUtils.getStringOrEmpty(object, "cta_desc"), object.optBoolean("cta_dormant"));
   }

   /**
    * Names the file prefix, then the current milliseconds, then the suffix, and loops until
    * createNewFile succeeds. createNewFile is atomic and returns false when the name already
    * exists, so two calls in the same millisecond keep retrying until the clock moves on. A null
    * suffix becomes .tmp, a prefix under three characters throws IllegalArgumentException, and a
    * missing directory makes createNewFile throw IOException.
    */
   public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
      if (prefix.length() < 3) {
         throw new IllegalArgumentException("prefix must be at least 3 characters");
      }
      if (suffix == null) {
         suffix = ".tmp";
      }
      File file;
      do {
         file = new File(directory, StringUtils.startBuilder(prefix).append(System.currentTimeMillis()).append(suffix).toString());
      } while (!file.createNewFile());
      return file;
   }

   /**
    * Each object goes through CheckList.fromJson; an entry that fails is logged and left out.
    */
   public static List<CheckList> parseChecklists(JSONArray array) {
      ArrayList<CheckList> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
         try {
            list.add(CheckList.fromJson(array.getJSONObject(i)));
         } catch (JSONException e) {
            Logger.error("MobileFormsParser", "Error in checklist parsing", e);
         }
      }
      return list;
   }

   /**
    * Connect, read and write timeouts are taken in milliseconds from BufferConfig's
    * flushMinInterval, flushMaxInterval and flushInitialDelay. UserAgentInterceptor is added as an
    * application interceptor and runs on every request.
    */
   public static OkHttpClient createHttpClient(String userAgent) {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      BufferConfig config = BufferConfig.getInstance();
      builder.connectTimeout(config.flushMinInterval, TimeUnit.MILLISECONDS);
      builder.readTimeout(config.flushMaxInterval, TimeUnit.MILLISECONDS);
      builder.writeTimeout(config.flushInitialDelay, TimeUnit.MILLISECONDS);
      UserAgentInterceptor interceptor = new UserAgentInterceptor(userAgent);
      builder.addInterceptor(interceptor);
      return builder.build();
   }

   /**
    * him_seq defaults to 0 when it is empty or not an integer. him_subject counts as true only
    * when it reads true in any letter case, so TRUE and True give true while yes and 1 give false.
    */
   public static ChecklistItem parseChecklistItem(int kco, JSONObject object) throws JSONException {
      String sequence = ArrayUtils.getStringOrEmpty(object, "him_seq");
      int sequenceNumber;
      if (!sequence.isEmpty()) {
         try {
            sequenceNumber = Integer.valueOf(sequence);
         } catch (NumberFormatException e) {
            String message = "can't parse as int value: " + e;
            sequenceNumber = 0;
         }
      } else {
         sequenceNumber = 0;
      }
      return new ChecklistItem(-1L, kco, ArrayUtils.getStringOrEmpty(object, "vlo_code"), ArrayUtils.getStringOrEmpty(object, "his_subloc"), ArrayUtils.getStringOrEmpty(object, "hih_chklist"), ArrayUtils.getStringOrEmpty(object, "him_chkitem"), ArrayUtils.getStringOrEmpty(object, "him_desc"), ArrayUtils.getStringOrEmpty(object, "him_notes"), "True".toLowerCase().equals(ArrayUtils.getStringOrEmpty(object, "him_subject").toLowerCase()), ArrayUtils.getStringOrEmpty(object, "his_category"), ArrayUtils.getStringOrEmpty(object, "his_subcat"), sequenceNumber);
   }

   /**
    * An existing ref marks an update: hsa_ref is sent and rsp_action is U. Without a ref, hsa_ref
    * is omitted and rsp_action is I. String fields that are null are omitted, because org.json's
    * put removes the name.
    */
   public static JsonBody buildTaskActionBody(Task task) throws JSONException {
      JSONObject object = new JSONObject();
      object.put("kco", task.kindCode);
      if (task.hasRef()) {
         object.put("hsa_ref", task.ref);
      }
      object.put("hev_type", task.type);
      long actionTime = task.dateTime;
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
      // dateTime is read as epoch seconds and rendered in the device's default zone. XXX prints a
      // zero offset as Z and any other as +hh:mm, so the same instant produces different text on
      // devices in different zones.
      ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochSecond(actionTime), ZoneId.systemDefault());
      AppUtilsKt.requireNotNull(formatter, "formatter");
      object.put("hsa_actdt", formatter.format(time));
      object.put("hsa_acttype", task.actionType);
      object.put("hsa_actuser", task.userId);
      object.put("hsa_desc", task.description);
      // dueDateTime is an epoch day count, read by formatDate through LocalDate.ofEpochDay, so 0
      // means 1 January 1970.
      if (task.dueDateTime != null) {
         object.put("hsa_duedate", formatDate("yyyy-MM-dd", task.dueDateTime.longValue()));
      }
      object.put("hsa_key1", task.keyPart1);
      object.put("hsa_key2", task.keyPart2);
      object.put("hsa_key3", task.keyPart3);
      object.put("hsa_priority", task.priority);
      object.put("hsa_progress", task.progressNotes);
      object.put("hsa_status", task.status);
      object.put("hsa_subject", task.subject);
      object.put("hsa_todo", task.todo);
      object.put("su-name", task.userName);
      object.put("rsp_action", task.hasRef() ? "U" : "I");
      return new JsonBody(object.toString());
   }

   /**
    * smf_code may come back null. A missing or non-numeric smg_seq or smy_seq drops that entry
    * after logging.
    */
   public static List<IndexedValue> parseElementHeaders(JSONArray array) {
      ArrayList<IndexedValue> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
         try {
            JSONObject jsonObject = array.getJSONObject(i);
            String formCode = getStringOrNull(jsonObject, "smf_code");
            int groupSequence = jsonObject.getInt("smg_seq");
            int elementSequence = jsonObject.getInt("smy_seq");
            list.add(new IndexedValue(formCode, groupSequence, elementSequence));
         } catch (JSONException e) {
            Logger.error("MobileFormsParser", "Error in element headers", e);
         }
      }
      return list;
   }

   /**
    * Each request fades in, shows the placeholder drawable while loading and the error drawable on
    * failure, and scales with fitCenter. DiskCacheStrategy.RESULT caches the transformed result
    * rather than the source data.
    */
   public static <T> DrawableRequestBuilder<T> createImageRequest(Context context, Class<T> modelClass) {
      DrawableTypeRequest<T> request = Glide.with(context).from(modelClass);
      request.animate(android.R.anim.fade_in);
      request.placeholder(ResDrawable.mcm_ic_image_placeholder);
      request.error(ResDrawable.mcm_ic_image_error);
      request.fitCenter();
      request.diskCacheStrategy(DiskCacheStrategy.RESULT);
      return request;
   }

   /**
    * Reads all five fields through getStringOrNull, so a row missing any key is kept with null in
    * that field. Only an entry that is not an object is logged and dropped.
    */
   public static List<SectionRow> parseElements(JSONArray array) {
      ArrayList<SectionRow> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
         try {
            JSONObject jsonObject = array.getJSONObject(i);
            String formCode = getStringOrNull(jsonObject, "smf_code");
            String groupSequence = getStringOrNull(jsonObject, "smg_seq");
            String elementSequence = getStringOrNull(jsonObject, "smy_seq");
            String description = getStringOrNull(jsonObject, "smy_desc");
            String elementCode = getStringOrNull(jsonObject, "smx_code");
            list.add(new SectionRow(formCode, groupSequence, elementSequence, description, elementCode));
         } catch (JSONException e) {
            Logger.error("MobileFormsParser", "Error in element", e);
         }
      }
      return list;
   }

   public static Key getImageSignature(String path) {
      if (path != null && !path.isEmpty() && (path.startsWith("/") || path.startsWith("file://"))) {
         try {
            File file = new File(path);
            Key signature;
            try {
               signature = new FileModifiedKey(file.lastModified());
            } catch (Exception e) {
               signature = EmptySignature.obtain();
            }
            return signature;
         } catch (Exception e) {
            return EmptySignature.obtain();
         }
      }
      return EmptySignature.obtain();
   }

   /**
    * smg_seq and smh_seq both go through getInt, so a missing or non-numeric value drops that
    * entry, while smf_code may come back null.
    */
   public static List<PositionedItem> parseFieldHeaders(JSONArray array) {
      ArrayList<PositionedItem> list = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
         try {
            JSONObject jsonObject = array.getJSONObject(i);
            String formCode = getStringOrNull(jsonObject, "smf_code");
            int groupSequence = jsonObject.getInt("smg_seq");
            int fieldSequence = jsonObject.getInt("smh_seq");
            list.add(new PositionedItem(formCode, groupSequence, fieldSequence));
         } catch (JSONException e) {
            Logger.error("MobileFormsParser", "Error in field headers", e);
         }
      }
      return list;
   }

   public static Intent buildCameraIntent(Context context, File file) {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // The authority is the package name plus .fileprovider and must match the app's declared
      // provider. FileProvider throws IllegalArgumentException for a file outside its configured
      // paths.
      intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, ((AppConfig) context.getApplicationContext()).getPackageName() + ".fileprovider", file));
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return intent;
   }

   /**
    * Builds one Inspection, with its Visit, items and history, from a single JSON object. Meter
    * readings, checklists, applicable locations and task issues start as empty lists, and hasItems
    * is true only when hs_insitem produced at least one item.
    */
   public static Inspection parseInspection(String json, int kco, String user) throws JSONException {
      JSONObject object = new JSONObject(json);
      String inspectionDate = ArrayUtils.getStringOrEmpty(object, "hin_insdate");
      String inspectionTime = ArrayUtils.getStringOrEmpty(object, "hin_cinstime");
      Date date;
      // With a time, the date and time are joined and parsed together; without one, the date
      // helper is used. A null date becomes visit time 0 further down.
      if (inspectionTime != null && inspectionTime.length() > 0) {
         date = InspectionUtils.parseDateTimeOrNow(inspectionDate + " " + inspectionTime);
      } else {
         date = InspectionUtils.parseDateOrNow(inspectionDate + " " + inspectionTime);
      }
      String inspectionType = ArrayUtils.getStringOrEmpty(object, "hic_instype");
      String rowId = ArrayUtils.getStringOrEmpty(object, "hs_inspectRowid");
      String visitReference = ArrayUtils.getStringOrEmpty(object, "hin_insref");
      String jobNumber = ArrayUtils.getStringOrEmpty(object, "job_num");
      String siteName = ArrayUtils.getStringOrEmpty(object, "vsi_name");
      String phase = ArrayUtils.getStringOrEmpty(object, "jph_phase");
      String plotCode = ArrayUtils.getStringOrEmpty(object, "vwb_code");
      String group = ArrayUtils.getStringOrEmpty(object, "hpg_group");
      String saleClass = ArrayUtils.getStringOrEmpty(object, "vwb_saleclass");
      String unitCode = ArrayUtils.getStringOrEmpty(object, "vud_code");
      String postcode = ArrayUtils.getStringOrEmpty(object, "vsi_pcode");
      long visitTime = date != null ? date.getTime() : 0L;
      String visitNotes = ArrayUtils.getStringOrEmpty(object, "hin_notes");
      String address1 = ArrayUtils.getStringOrEmpty(object, "vwb_add__1");
      String address2 = ArrayUtils.getStringOrEmpty(object, "vwb_add__2");
      String address3 = ArrayUtils.getStringOrEmpty(object, "vwb_add__3");
      String address4 = ArrayUtils.getStringOrEmpty(object, "vwb_add__4");
      ArrayList<Contact> contacts;
      // A missing pp_person key gives an empty contact list. Each contact gets -1L for both
      // leading ids.
      if (object.has("pp_person")) {
         JSONArray people = object.getJSONArray("pp_person");
         contacts = new ArrayList<>();
         int length = people.length();
         for (int i = 0; i < length; i++) {
            JSONObject person = people.getJSONObject(i);
            String role = ArrayUtils.getStringOrEmpty(person, "personRole");
            String fullName = ArrayUtils.getStringOrEmpty(person, "ppp_fullname");
            String mobilePhone = ArrayUtils.getStringOrEmpty(person, "ppp_mphone");
            String homePhone = ArrayUtils.getStringOrEmpty(person, "ppp_hphone");
            contacts.add(new Contact(-1L, -1L, role, fullName, mobilePhone, homePhone));
         }
      } else {
         contacts = new ArrayList<>();
      }
      ArrayList<Signature> signatures = new ArrayList<>();
      // hin_insref is read here as the visit reference and again below as the inspection
      // reference, so both carry the same value.
      Visit visit = new Visit(-1L, 0, rowId, user, kco, 1, visitReference, jobNumber, siteName, phase, plotCode, group, saleClass, unitCode, postcode, visitTime, null, null, visitNotes, address1, address2, address3, address4, 0, -1L, contacts, signatures, inspectionType);
      List<InspectionItem> items;
      if (object.has("hs_insitem")) {
         JSONArray itemArray = object.getJSONArray("hs_insitem");
         ArrayList<InspectionItem> parsedItems = new ArrayList<>();
         int length = itemArray.length();
         for (int i = 0; i < length; i++) {
            JSONObject itemObject = itemArray.getJSONObject(i);
            String locationCode = ArrayUtils.getStringOrEmpty(itemObject, "vlo_code");
            String itemCode = ArrayUtils.getStringOrEmpty(itemObject, "hii_insitem");
            String checklistItem = ArrayUtils.getStringOrEmpty(itemObject, "him_chkitem");
            String description = ArrayUtils.getStringOrEmpty(itemObject, "hii_desc");
            String subLocation = ArrayUtils.getStringOrEmpty(itemObject, "his_subloc");
            String category = ArrayUtils.getStringOrEmpty(itemObject, "his_category");
            int sequenceNumber;
            // hii_seq becomes -1 when it is absent, empty or not an integer, whereas
            // parseChecklistItem falls back to 0.
            if (itemObject.has("hii_seq")) {
               String sequence = ArrayUtils.getStringOrEmpty(itemObject, "hii_seq");
               if (!sequence.isEmpty()) {
                  try {
                     sequenceNumber = Integer.valueOf(sequence);
                  } catch (NumberFormatException e) {
                     String message = "can't parse as int value: " + e;
                     sequenceNumber = -1;
                  }
               } else {
                  sequenceNumber = -1;
               }
            } else {
               sequenceNumber = -1;
            }
            String status = ArrayUtils.getStringOrEmpty(itemObject, "hii_status");
            parsedItems.add(new InspectionItem(-1L, 0, -1L, locationCode, itemCode, checklistItem, description, null, subLocation, category, null, sequenceNumber, status, "", ""));
         }
         items = parsedItems;
      } else {
         items = new ArrayList<>();
      }
      String inspectionReference = ArrayUtils.getStringOrEmpty(object, "hin_insref");
      String salesStatus = ArrayUtils.getStringOrEmpty(object, "RO_vwb_salesStatusDesc");
      String unitCategory = ArrayUtils.getStringOrEmpty(object, "RO_vud_catDesc");
      String cmlDate = ArrayUtils.getStringOrEmpty(object, "CMLDate");
      String secondInspectionDate = ArrayUtils.getStringOrEmpty(object, "SecondInsDate");
      String firstInspectionDate = ArrayUtils.getStringOrEmpty(object, "FirstInsDate");
      String inspector = ArrayUtils.getStringOrEmpty(object, "hin_inspector");
      String inspectionStatus = ArrayUtils.getStringOrEmpty(object, "hin_status");
      ArrayList<InspectionHistory> histories;
      if (object.has("hs_inspectHistory")) {
         JSONArray historyArray = object.getJSONArray("hs_inspectHistory");
         histories = new ArrayList<>();
         int length = historyArray.length();
         for (int i = 0; i < length; i++) {
            JSONObject historyObject = historyArray.getJSONObject(i);
            JSONArray issueArray;
            if (historyObject.has("hs_issueInspectionHistory")) {
               issueArray = historyObject.getJSONArray("hs_issueInspectionHistory");
            } else {
               issueArray = new JSONArray();
            }
            ArrayList<Issue> issues = new ArrayList<>();
            int issueCount = issueArray.length();
            for (int j = 0; j < issueCount; j++) {
               JSONObject issueObject = issueArray.getJSONObject(j);
               Date raisedDate = InspectionUtils.parseDateOrNow(ArrayUtils.getStringOrEmpty(issueObject, "his_raised"));
               Date closedDate = InspectionUtils.parseDateOrNull(ArrayUtils.getStringOrEmpty(issueObject, "his_closed"));
               // Each history issue gets a fresh id from ArrayUtils.newUniqueId, so parsing the
               // same JSON twice produces different ids.
               String id = ArrayUtils.newUniqueId();
               String issueReference = ArrayUtils.getStringOrEmpty(issueObject, "his_ref");
               long raisedTime = raisedDate != null ? raisedDate.getTime() : 0L;
               String issueStatus = ArrayUtils.getStringOrEmpty(issueObject, "his_status");
               String employee = ArrayUtils.getStringOrEmpty(issueObject, "his_employee");
               String description = ArrayUtils.getStringOrEmpty(issueObject, "his_desc");
               String summary = ArrayUtils.getStringOrEmpty(issueObject, "his_abstract");
               long closedTime = closedDate != null ? closedDate.getTime() : 0L;
               String notes = ArrayUtils.getStringOrEmpty(issueObject, "his_notes");
               String time = ArrayUtils.getStringOrEmpty(issueObject, "his_time");
               String priority = ArrayUtils.getStringOrEmpty(issueObject, "his_priority");
               String locationCode = ArrayUtils.getStringOrEmpty(issueObject, "vlo_code");
               String category = ArrayUtils.getStringOrEmpty(issueObject, "his_category");
               String subCategory = ArrayUtils.getStringOrEmpty(issueObject, "his_subcat");
               String subLocation = ArrayUtils.getStringOrEmpty(issueObject, "his_subloc");
               issues.add(new Issue(-1L, 0, id, -1L, -1L, 3, issueReference, null, raisedTime, issueStatus, employee, description, summary, closedTime, notes, time, null, priority, locationCode, category, subCategory, subLocation, ""));
            }
            // Counts issues whose his_status equals CLOSED, ignoring case. With three issues of
            // which one is closed, the history gets size 3 and closedCount 1.
            int closedCount = 0;
            for (Issue issue : issues) {
               if ("CLOSED".toLowerCase().equals(issue.mStatus.toLowerCase())) {
                  closedCount++;
               }
            }
            // Unlike the other keys, a history entry's hin_insdate is read with getString, so a
            // history object without it throws JSONException out of parseInspection.
            Date historyDate = InspectionUtils.parseDateOrNow(historyObject.getString("hin_insdate"));
            String historyReference = ArrayUtils.getStringOrEmpty(historyObject, "hin_insref");
            long historyTime = historyDate != null ? historyDate.getTime() : 0L;
            String historyStatus = ArrayUtils.getStringOrEmpty(historyObject, "hin_status");
            String historyType = ArrayUtils.getStringOrEmpty(historyObject, "hic_instype");
            String historyInspector = ArrayUtils.getStringOrEmpty(historyObject, "hin_inspector");
            int size = issues.size();
            String historyNotes = ArrayUtils.getStringOrEmpty(historyObject, "hin_notes");
            histories.add(new InspectionHistory(-1L, -1L, historyReference, historyTime, historyStatus, historyType, historyInspector, size, closedCount, historyNotes, issues));
         }
      } else {
         histories = new ArrayList<>();
      }
      ArrayList<MeterReading> meterReadings = new ArrayList<>();
      ArrayList<Checklist> checklists = new ArrayList<>();
      ArrayList<ApplicableLocation> applicableLocations = new ArrayList<>();
      boolean hasItems = items.size() > 0;
      ArrayList<TaskInspectionIssue> taskIssues = new ArrayList<>();
      String drawingNumber = ArrayUtils.getStringOrEmpty(object, "hin_drawno");
      String drawingRevision = ArrayUtils.getStringOrEmpty(object, "hin_drawrev");
      return new Inspection(-1L, 0, inspectionReference, salesStatus, unitCategory, cmlDate, secondInspectionDate, firstInspectionDate, inspector, inspectionStatus, visit, inspectionType, histories, items, meterReadings, checklists, applicableLocations, hasItems, taskIssues, drawingNumber, drawingRevision);
   }

   /**
    * Returns count strings formatted from consecutive ints beginning at start: ("%02d", 8, 3)
    * gives [08, 09, 10]. A count of 0 or below gives an empty array.
    */
   public static String[] formatRange(String format, int start, int count) {
      if (count < 0) {
         return new String[0];
      }
      String[] values = new String[count];
      int end = count + start;
      int index = 0;
      while (start < end) {
         values[index] = String.format(format, Integer.valueOf(start));
         start++;
         index++;
      }
      return values;
   }

   /**
    * externalRef is read with getLong, so a non-numeric value throws. A missing or JSON null
    * hs_insitemRow yields an empty list.
    */
   public static List<InspectionItem.KeyValuePair> parseInspectionItemRows(JSONObject object) throws JSONException {
      ArrayList<InspectionItem.KeyValuePair> list = new ArrayList<>();
      if (object.has("hs_insitemRow") && !object.isNull("hs_insitemRow")) {
         JSONArray jsonArray = object.getJSONArray("hs_insitemRow");
         for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            list.add(new InspectionItem.KeyValuePair(Long.valueOf(jsonObject.getLong("externalRef")), jsonObject.getString("hii_insitem")));
         }
      }
      return list;
   }

   public static DrawableRequestBuilder<String> createStringImageRequest(Context context) {
      return createImageRequest(context, String.class);
   }

   /**
    * hic_signreq is false when the key is missing or JSON null. Otherwise getBoolean is used; it
    * accepts true or false as booleans or strings and throws on anything else.
    */
   public static InspectionType parseInspectionType(JSONObject object) throws JSONException {
      InspectionType type;
      type = new InspectionType(-1L, -1, ArrayUtils.getStringOrEmpty(object, "hic_instype"), ArrayUtils.getStringOrEmpty(object, "hic_desc"), object.has("hic_signreq") && object.get("hic_signreq") != null && !object.isNull("hic_signreq") ? object.getBoolean("hic_signreq") : false, ArrayUtils.getStringOrEmpty(object, "hic_signwho"));
      return type;
   }

   /**
    * Sends the message to the remote log only, with level DEBUG and empty details; nothing goes to
    * logcat.
    */
   public static void logDebug(String tag, String message) {
      WebServiceConsumer.logMessage(tag, "DEBUG", message, "");
   }

   /**
    * Unlike the other lookup parsers, it has no leading -1L argument and no retired flag.
    */
   public static InspectionTypeToChecklist parseInspectionTypeToChecklist(int kco, JSONObject object) throws JSONException {
      return new InspectionTypeToChecklist(kco, ArrayUtils.getStringOrEmpty(object, "hic_instype"), ArrayUtils.getStringOrEmpty(object, "hih_chklist"), ArrayUtils.getStringOrEmpty(object, "hil_saleclass"), ArrayUtils.getStringOrEmpty(object, "smf_code"));
   }

   /**
    * Splits on File.pathSeparator, which is ':' on Android, and deletes each non-empty entry; the
    * results of the deletes are ignored.
    */
   public static void deleteFilesInPath(String paths) {
      for (String path : TextUtils.split(paths, File.pathSeparator)) {
         if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
         }
      }
   }

   public static Location parseLocation(int kco, JSONObject object) throws JSONException {
      return new Location(-1L, kco, ArrayUtils.getStringOrEmpty(object, "vlo_code"), ArrayUtils.getStringOrEmpty(object, "vlo_desc"), object.optBoolean("vlo_retired"));
   }

   /**
    * Returns false for a null or empty path, for a file that could not be deleted, and when a
    * SecurityException is caught and logged. File.delete also removes an empty directory.
    */
   public static boolean deleteFile(String path) {
      if (!TextUtils.isEmpty(path)) {
         try {
            return new File(path).delete();
         } catch (SecurityException e) {
            Logger.warn("GenericUtils", "Fail to delete the '" + path + "' for security manager check fails");
         }
      }
      return false;
   }

   public static Priority parsePriority(int kco, JSONObject object) throws JSONException {
      return new Priority(-1L, kco, ArrayUtils.getStringOrEmpty(object, "cta_code"), ArrayUtils.getStringOrEmpty(object, "cta_desc"), object.optBoolean("cta_dormant"));
   }

   /**
    * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2. The int cast
    * truncates toward zero, which is why negative values subtract 0.5.
    */
   public static int round(float value) {
      return (int) (value + (value < 0.0F ? -0.5F : 0.5F));
   }
}
