/*
 * Groups static helpers that share no state of their own: overflow-checked int and long arithmetic
 * with floor division and modulo, null and empty argument checks, a JSON-to-SQLite questionnaire
 * import, bytecode emission through ASM visitors and byte vectors, last-known location selection,
 * creation of photo and signature files under app folders, and posting work to the lazily created
 * SaveDataExecutor singleton. Most methods stand alone. getLastKnownBestLocation defers to
 * isBetterLocation, and createPhotoFileOrDefault falls back from createPhotoFile to
 * createPhotoFileWithName. The element checks end in checkNotNull, and importQuestionnaires leaves
 * through rethrowUnchecked on any failure.
 */
package app.support;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.logging.Logger;
import questionnaire.db.QuestionnaireDao;
import app.comm.session.ContextTask;
import app.comm.session.SaveDataExecutor;
import app.base.ui.SessionExecutionManager;
import app.m1x.submit.ApiResponseBody;
import app.forms.util.MobileFormsUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import androidx.core.content.ContextCompat;

import okhttp3.HttpUrl;

import org.objectweb.asm.ByteVector;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.temporal.TemporalAdjuster;
import org.threeten.bp.temporal.TemporalAdjusters;

import com.belroren.mcommons.model.AbstractItem;
import com.belroren.mcommons.others.ObjectsUtils;
import com.belroren.mcommons.questionnaire.model.Question;
import com.belroren.mcommons.questionnaire.model.QuestionOption;
import com.belroren.mcommons.questionnaire.model.Questionnaire;

public final class AppUtilsKt {
    /**
     * Narrows a long to int, throwing instead of wrapping; for example 2147483648L
     * (Integer.MAX_VALUE + 1) throws, while -2147483648L passes.
     */
    public static final int toIntExact(long value) {
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            throw new ArithmeticException("Calculation overflows an int: " + value);
        }
        return (int) value;
    }

    /**
     * Handles the factors -1, 0 and 1 without multiplying. For any other factor the product is
     * divided back by the factor, and a mismatch means bits were lost. Example: Long.MAX_VALUE * 2
     * wraps to -2, and -2 / 2 = -1 is not Long.MAX_VALUE, so it throws.
     */
    public static final long safeMultiplyLongInt(long value, int factor) {
        if (factor != -1) {
            if (factor != 0) {
                if (factor != 1) {
                    long longFactor = factor;
                    long product = value * longFactor;
                    // The division test is sound here because -1, the one divisor whose quotient
                    // can itself overflow, was handled before this point.
                    if (product / longFactor == value) {
                        return product;
                    }
                    throw new ArithmeticException("Multiplication overflows a long: " + value + " * " + factor);
                }
                return value;
            }
            return 0L;
        } else if (value != Long.MIN_VALUE) {
            return -value;
        } else {
            // Negating Long.MIN_VALUE yields Long.MIN_VALUE again, so -1 times it cannot be
            // represented and must throw rather than return a wrong value.
            throw new ArithmeticException("Multiplication overflows a long: " + value + " * " + factor);
        }
    }

    /**
     * Returns an immutable one-element list; add, remove or set on it throws
     * UnsupportedOperationException.
     */
    public static final <T> List<T> singletonList(T element) {
        List<T> singletonList = Collections.singletonList(element);
        return singletonList;
    }

    public static final boolean charEqualsIgnoreCase(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        // Both the upper and lower case mappings are compared, because some characters match in
        // only one of the two directions.
        return Character.toUpperCase(first) == Character.toUpperCase(second) || Character.toLowerCase(first) == Character.toLowerCase(second);
    }

    /**
     * Returns -1, 0 or 1 by comparison rather than subtraction, which could overflow, as with
     * Integer.MIN_VALUE - 1.
     */
    public static final int compareInts(int first, int second) {
        if (first < second) {
            return -1;
        }
        return first > second ? 1 : 0;
    }

    /**
     * With no cause, a failure from close() propagates normally. With a cause, a failure from
     * close() is added to the cause as a suppressed exception and is not thrown here, so the
     * first exception is the one that surfaces.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException, IllegalAccessException, InvocationTargetException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so
            // close() rethrowing the same object is not added.
            if (cause != closeError) {
                cause.addSuppressed(closeError);
            }
        }
    }

    /**
     * 2xx and 4xx give 0. 3xx and every other code, including 5xx and codes below 200, give 1.
     * Example: 404 gives 0 and 503 gives 1.
     */
    public static final int httpStatusCategory(int statusCode) {
        if (200 <= statusCode && 299 >= statusCode) {
            return 0;
        }
        if (300 <= statusCode && 399 >= statusCode) {
            return 1;
        }
        return 400 <= statusCode && 499 >= statusCode ? 0 : 1;
    }

    /**
     * Replaces the activity content with the shared toolbar dialog layout, installs its toolbar as
     * the action bar, then inflates layoutId into the content container. setContentView must come
     * first, because both findViewById lookups search the layout it sets. Passing a root with no
     * attach flag attaches the inflated views to that container.
     */
    public static final void setupDialogWithToolbar(AppCompatActivity activity, int layoutId) {
        activity.setContentView(LayoutRes.mcm_base_dialog_with_toolbar);
        activity.setSupportActionBar((Toolbar) activity.findViewById(IdRes.mcm_activity_toolbar));
        LayoutInflater.from(activity).inflate(layoutId, (ViewGroup) activity.findViewById(IdRes.mcm_activity_content));
    }

    public static int safeAddInt(int first, int second) {
        int sum = first + second;
        // Overflow happens only when both operands share a sign and the sum's sign differs.
        // Example: Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE, first ^ sum is negative and
        // first ^ second is non-negative, so it throws.
        if ((first ^ sum) < 0 && (first ^ second) >= 0) {
            throw new ArithmeticException("Addition overflows an int: " + first + " + " + second);
        }
        return sum;
    }

    /**
     * Applies a questionnaire sync payload for one kco. The result counts each deleted
     * questionnaire row plus each received questionnaire whose insert or update yields a
     * non-negative row id. The JSON must hold both the "deletedQuestionnaires" array of codes and
     * the "questionnaires" array, or getJSONArray throws. Any exception, checked JSON errors
     * included, escapes undeclared through rethrowUnchecked.
     */
    public static int importQuestionnaires(int kco, String json, SQLiteDatabase database) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray deletedQuestionnaires = root.getJSONArray("deletedQuestionnaires");
            JSONArray questionnaires = root.getJSONArray("questionnaires");
            QuestionnaireDao questionnaireDao = new QuestionnaireDao(database);
            int deletedCount = deletedQuestionnaires.length();
            int changed = 0;
            // Remove deleted questionnaires together with their questions
            for (int i = 0; i < deletedCount; i++) {
                String code = deletedQuestionnaires.getString(i);
                SQLiteDatabase daoDatabase = questionnaireDao.db;
                Questionnaire existing = questionnaireDao.findQuestionnaire(kco, code);
                int deleted;
                // A code with no stored questionnaire counts as zero and touches nothing.
                if (existing == null) {
                    deleted = 0;
                } else {
                    // Questions that reference the questionnaire id are deleted before the
                    // questionnaire row. Only the questionnaire delete adds to the count.
                    daoDatabase.delete("Questions", "Questions.questionnaire_id=?",
                            new String[]{String.valueOf(existing.id)});
                    deleted = questionnaireDao.db.delete("Questionnaires", "Questionnaires.kco=? AND Questionnaires.hqd_code=?",
                            new String[]{String.valueOf(kco), code});
                }
                changed += deleted;
            }
            // Insert or update the received questionnaires and replace their questions
            int questionnaireCount = questionnaires.length();
            for (int i = 0; i < questionnaireCount; i++) {
                JSONObject questionnaireJson = new JSONObject(questionnaires.get(i).toString());
                ArrayList<Question> questionList = new ArrayList<>();
                // A missing or null "questions" key leaves the list empty. An empty list skips the
                // question replacement below and keeps the stored questions.
                if (questionnaireJson.has("questions") && !questionnaireJson.isNull("questions")) {
                    JSONArray questionsJson = questionnaireJson.getJSONArray("questions");
                    int questionCount = questionsJson.length();
                    for (int j = 0; j < questionCount; j++) {
                        JSONObject questionJson = questionsJson.getJSONObject(j);
                        questionList.add(new Question(questionJson));
                    }
                }
                Questionnaire questionnaire = new Questionnaire(kco, questionnaireJson.optString("hqd_code"),
                        questionnaireJson.optString("hqd_desc"), questionList);
                ContentValues values = new ContentValues();
                // _id is written only when the parsed questionnaire already carries a non-negative
                // id.
                if (questionnaire.id >= 0L) {
                    values.put("_id", Long.valueOf(questionnaire.id));
                }
                values.put("kco", Integer.valueOf(questionnaire.kco));
                values.put("hqd_code", questionnaire.code);
                values.put("hqd_desc", questionnaire.description);
                // A match on kco and hqd_code decides between insert and update. An update keeps
                // the stored row id.
                Questionnaire stored = questionnaireDao.findQuestionnaire(questionnaire.kco, questionnaire.code);
                long rowId;
                if (stored == null) {
                    rowId = questionnaireDao.db.insert("Questionnaires", null, values);
                } else {
                    questionnaireDao.db.update("Questionnaires", values, "Questionnaires.kco=? AND Questionnaires.hqd_code=?",
                            new String[]{String.valueOf(questionnaire.kco), questionnaire.code});
                    rowId = stored.id;
                }
                // SQLiteDatabase.insert returns -1 on failure, so a failed insert is not counted.
                if (rowId >= 0L) {
                    changed++;
                }
                questionnaire.id = rowId;
                List<Question> questions = questionnaire.questions;
                // Received questions replace the stored set wholesale: every row for the
                // questionnaire id is deleted, then each question is inserted.
                if (questions != null && questions.size() != 0) {
                    long questionnaireId = questionnaire.id;
                    database.delete("Questions", "Questions.questionnaire_id=?", new String[]{String.valueOf(questionnaireId)});
                    for (Question question : questionnaire.questions) {
                        ContentValues questionValues = new ContentValues();
                        if (question.id >= 0L) {
                            questionValues.put("_id", Long.valueOf(question.id));
                        }
                        questionValues.put("questionnaire_id", Long.valueOf(question.questionnaireId));
                        questionValues.put("hqq_num", Integer.valueOf(question.number));
                        questionValues.put("hqq_text", question.text);
                        questionValues.put("hqq_type", question.type);
                        questionValues.put("hqq_format", question.format);
                        questionValues.put("hqq_multiple", Integer.valueOf(question.multipleResponse ? 1 : 0));
                        questionValues.put("hqq_blank", Integer.valueOf(question.skippable ? 1 : 0));
                        questionValues.put("RW_min_val", Double.valueOf(question.minVal));
                        questionValues.put("RW_max_val", Double.valueOf(question.maxVal));
                        questionValues.put("hqq_help", question.help);
                        questionValues.put("RW_ignore_zeros", Integer.valueOf(question.ignoreZeros ? 1 : 0));
                        questionValues.put("hqq_param", question.param);
                        questionValues.put("hqq_removed", Integer.valueOf(question.removed ? 1 : 0));
                        questionValues.put("hqq_seq", Integer.valueOf(question.sequence));
                        // Options are stored as "code,description" pairs separated by ';'
                        List<QuestionOption> options = question.options;
                        String optionsValue;
                        // Options are joined in list order. For example, codes A and B with
                        // descriptions Yes and No give "A,Yes;B,No".
                        if (options != null && !options.isEmpty()) {
                            StringBuilder builder = new StringBuilder();
                            Iterator<QuestionOption> iterator = options.iterator();
                            boolean first = true;
                            while (iterator.hasNext()) {
                                AbstractItem option = iterator.next();
                                if (first) {
                                    first = false;
                                } else {
                                    builder.append(";");
                                }
                                builder.append(option.code + "," + option.description);
                            }
                            optionsValue = builder.toString();
                        } else {
                            optionsValue = "";
                        }
                        questionValues.put("options", optionsValue);
                        // Putting questionnaire_id again replaces the value copied from the
                        // question, so each inserted row links to the row id just stored or found.
                        questionValues.put("questionnaire_id", Long.valueOf(questionnaireId));
                        database.insert("Questions", null, questionValues);
                    }
                }
            }
            return changed;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Returns -1, 0 or 1 by comparison rather than subtraction, which for longs could overflow.
     */
    public static int compareLongs(long first, long second) {
        if (first < second) {
            return -1;
        }
        return first > second ? 1 : 0;
    }

    public static long safeSubtractLong(long first, long second) {
        long difference = first - second;
        // Subtraction overflows only when the operands differ in sign and the result's sign
        // differs from first. Example: Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE, both XOR tests
        // are negative, so it throws.
        if ((first ^ difference) < 0 && (first ^ second) < 0) {
            throw new ArithmeticException("Subtraction overflows a long: " + first + " - " + second);
        }
        return difference;
    }

    public static long safeAddLong(long first, long second) {
        long sum = first + second;
        // Applies the sign test from safeAddInt to longs: Long.MAX_VALUE + 1 wraps negative and
        // throws.
        if ((first ^ sum) < 0 && (first ^ second) >= 0) {
            throw new ArithmeticException("Addition overflows a long: " + first + " + " + second);
        }
        return sum;
    }

    /**
     * Throws NullPointerException with exactly the given message, whereas requireNotNull appends "
     * must not be null".
     */
    public static final <T> T requireNonNullWithMessage(T value, String str) {
        if (value == null) {
            throw new NullPointerException(str);
        }
        return value;
    }

    // Emits the static valueOf call that boxes a primitive of the given sort
    public static void boxPrimitive(MethodVisitor visitor, Type type) {
        int sort = type.getSort();
        // Sorts 1 to 8 map to the eight wrappers named in the descriptors. Any other sort,
        // including 12, which is first mapped to 10, emits no instruction.
        switch (sort == 12 ? 10 : sort) {
            case 1:
                visitor.visitMethodInsn(184, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;");
                break;
            case 2:
                visitor.visitMethodInsn(184, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;");
                break;
            case 3:
                visitor.visitMethodInsn(184, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;");
                break;
            case 4:
                visitor.visitMethodInsn(184, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;");
                break;
            case 5:
                visitor.visitMethodInsn(184, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;");
                break;
            case 6:
                visitor.visitMethodInsn(184, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;");
                break;
            case 7:
                visitor.visitMethodInsn(184, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;");
                break;
            case 8:
                visitor.visitMethodInsn(184, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
                break;
            default:
                break;
        }
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("The value cannot be null");
        }
    }

    /**
     * Accepts only a non-null response whose body string is non-null and non-empty. Every other
     * case throws EmptyResponseBodyException.
     */
    public static void requireResponseBody(ApiResponseBody responseBody) {
        if (responseBody != null) {
            String body = responseBody.body;
            if (body != null && body.length() != 0) {
                return;
            }
        }
        throw new ObjectsUtils.EmptyResponseBodyException();
    }

    /**
     * Null and empty are rejected alike, with the same message.
     */
    public static void checkStringNotEmpty(String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("The value cannot be null or empty");
        }
    }

    /**
     * Applies the rule of checkStringNotEmpty to array length.
     */
    public static void checkArrayNotEmpty(Object[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("The value cannot be null or empty");
        }
    }

    /**
     * Writes targetInfo into the vector in one of four layouts, chosen by its top byte.
     */
    public static void writeFrameElement(int targetInfo, ByteVector output) {
        // The high byte selects how the value is written
        int sort = targetInfo >>> 24;
        if (sort == 0 || sort == 1 || sort == 22) {
            // targetInfo >>> 16 is the top byte followed by the next byte, written as one short.
            // Example: 0x01020000 writes 0x0102.
            output.putShort(targetInfo >>> 16);
        } else {
            switch (sort) {
                case 16:
                case 17:
                case 18:
                case 23:
                    break;
                default:
                    // Every branch of this inner switch returns or throws, so control never falls
                    // into the cases after it.
                    switch (sort) {
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                            // The mask 16776960 (0xFFFF00) keeps bits 8 to 23, and the shift moves
                            // them down, so the short holds the two bytes after the sort byte.
                            // Example: 0x42123400 writes 0x42, then 0x1234.
                            output.putByte(sort).putShort((16776960 & targetInfo) >> 8);
                            return;
                        case 71:
                        case 72:
                        case 73:
                        case 74:
                        case 75:
                            output.putInt(targetInfo);
                            return;
                        default:
                            throw new IllegalArgumentException();
                    }
                // Sorts 19 to 21 write only the sort byte.
                case 19:
                case 20:
                case 21:
                    output.putByte(sort);
                    return;
            }
            // Reached only by sorts 16, 17, 18 and 23 after their break.
            output.putByte(sort).putShort((16776960 & targetInfo) >> 8);
        }
    }

    /**
     * Throws for a null array and for any null element.
     */
    public static void requireNoNullElements(Object[] values) {
        checkNotNull(values);
        for (Object value : values) {
            if (value == null) {
                throw new NullPointerException("The array cannot contain null values");
            }
        }
    }

    /**
     * Delegates unchanged to requireNoNullElements.
     */
    public static void requireNonNullElements(Object[] values) {
        requireNoNullElements(values);
    }

    /**
     * A field name goes into SQL text, so only a plain or table-qualified column name is accepted,
     * such as "hii_desc" or "InspectionItems.hii_desc".
     */
    public static void validateField(String field) {
        // At most one dot is allowed, so "a.b.c", a leading digit, or any space, quote or dash
        // fails the match.
        if (field == null || !field.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?")) {
            throw new IllegalArgumentException("Invalid field name: " + field);
        }
    }

    /**
     * Runs the task on the shared background save thread with the application context, as
     * BaseActivity.sendMessage does.
     */
    public static void dispatch(Context context, ContextTask task) {
        // The singleton is created lazily under the SaveDataExecutor class lock, so callers on
        // several threads share one executor.
        SaveDataExecutor executor;
        synchronized (SaveDataExecutor.class) {
            if (SaveDataExecutor.instance == null) {
                SaveDataExecutor.instance = new SaveDataExecutor();
            }
            executor = SaveDataExecutor.instance;
        }
        // SaveRunnable ends the session when the task is done.
        SessionExecutionManager.beginSession();
        // beginSession runs before posting, so the session is open before the runnable can run and
        // end it. The runnable receives the application context, not the caller's context.
        executor.handler.post(new SaveDataExecutor.SaveRunnable(context.getApplicationContext(), task));
    }

    /**
     * An empty array gives an immutable empty list and a one-element array an immutable singleton,
     * but longer arrays give a mutable ArrayList copy. Callers cannot rely on the list being
     * mutable or immutable.
     */
    public static final <T> List<T> arrayToList(T[] array) {
        int length = array.length;
        if (length == 0) {
            return Collections.emptyList();
        }
        if (length != 1) {
            return new ArrayList<>(Arrays.asList(array));
        }
        return singletonList(array[0]);
    }

    public static boolean isEqualNullSafe(Object obj, Object obj2) {
        // Null equals only null; otherwise obj.equals(obj2) decides.
        return obj == null ? obj2 == null : obj2 != null && obj.equals(obj2);
    }

    /**
     * Fills every slot with its own new Label, since new Label[size] alone holds only nulls.
     */
    public static Label[] newLabelArray(int size) {
        Label[] labels = new Label[size];
        for (int i = 0; i < size; i++) {
            labels[i] = new Label();
        }
        return labels;
    }

    public static TemporalAdjuster dayOfWeekAdjuster(DayOfWeek dayOfWeek) {
        // nextOrSame leaves a date already on that day unchanged and otherwise moves forward.
        // Example: a Wednesday adjusted to MONDAY becomes the following Monday, five days later.
        return TemporalAdjusters.nextOrSame(dayOfWeek);
    }

    public static final boolean isWhitespaceChar(char ch) {
        // isSpaceChar adds Unicode space separators such as the no-break space U+00A0, which
        // isWhitespace excludes.
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    public static final <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int defaultSize) {
        // Returns the exact size for a Collection, and defaultSize for any other iterable without
        // iterating it.
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }

    public static boolean isSameOrEqual(Object obj, Object obj2) {
        // True for the same reference, including two nulls, or when obj is non-null and equals
        // obj2. It gives the same answers as isEqualNullSafe but skips equals for identical
        // references.
        return obj == obj2 || !(obj == null || !obj.equals(obj2));
    }

    public static int safeSubtractInt(int first, int second) {
        int difference = first - second;
        // Applies the sign rule from safeSubtractLong: Integer.MIN_VALUE - 1 wraps to
        // Integer.MAX_VALUE and throws.
        if ((first ^ difference) < 0 && (first ^ second) < 0) {
            throw new ArithmeticException("Subtraction overflows an int: " + first + " - " + second);
        }
        return difference;
    }

    /**
     * Gives floor division for a positive divisor, where Java's / truncates toward zero. Example:
     * -7 becomes (-6 / 2) - 1 = -4, which is floor(-3.5), while plain -7 / 2 gives -3.
     */
    public static long floorDivLong(long dividend, long divisor) {
        return dividend >= 0 ? dividend / divisor : ((dividend + 1) / divisor) - 1;
    }

    /**
     * Adding the divisor lifts a negative remainder into range, and the second % brings positive
     * ones back down. Example: -7 mod 3 gives -7 % 3 = -1, then -1 + 3 = 2, then 2 % 3 = 2.
     */
    public static int floorModInt(int value, int divisor) {
        return ((value % divisor) + divisor) % divisor;
    }

    /**
     * Computes the same formula in long, then narrows it. For a positive divisor the result lies
     * in [0, divisor), so it fits an int.
     */
    public static final int floorModLongToInt(long value, int divisor) {
        return (int) (((value % divisor) + divisor) % divisor);
    }

    /**
     * Example: 10 mod 4 gives (2 + 4) % 4 = 2, and -10 mod 4 gives (-2 + 4) % 4 = 2.
     */
    public static long floorModLong(long value, long divisor) {
        return ((value % divisor) + divisor) % divisor;
    }

    /**
     * Adds the divisor only when the remainder is negative, so one % suffices. Example: -7 and 3
     * give -1, then 2.
     */
    public static final int modPositive(int value, int divisor) {
        int remainder = value % divisor;
        return remainder < 0 ? remainder + divisor : remainder;
    }

    public static long safeMultiplyLongs(long first, long second) {
        if (second == 1) {
            return first;
        }
        if (first == 1) {
            return second;
        }
        if (first == 0 || second == 0) {
            return 0L;
        }
        long product = first * second;
        // Long.MIN_VALUE * -1 wraps to Long.MIN_VALUE, and Long.MIN_VALUE / -1 also gives
        // Long.MIN_VALUE, so the division test alone would pass. The explicit pair checks reject
        // that product in either argument order.
        if (product / second == first && ((first != Long.MIN_VALUE || second != -1) && (second != Long.MIN_VALUE || first != -1))) {
            return product;
        }
        throw new ArithmeticException("Multiplication overflows a long: " + first + " * " + second);
    }

    /**
     * Joins the still-encoded path and query with '?', for example "/a/b?x=1%202". With no query,
     * only the path is returned.
     */
    public static String toRequestPath(HttpUrl url) {
        String str;
        String path = url.encodedPath();
        String query = url.encodedQuery();
        if (query != null) {
            str = path + '?' + query;
        } else {
            str = path;
        }
        return str;
    }

    /**
     * The comparison is case-sensitive: only exactly "GET" and "HEAD" give false, while "get" or
     * "POST" give true.
     */
    public static boolean isUnsafeMethod(String str) {
        return !str.equals("GET") && !str.equals("HEAD");
    }

    /**
     * Example: a null value with "kco" throws NullPointerException with the message "kco must not
     * be null".
     */
    public static final <T> T requireNotNull(T value, String str) {
        if (value != null) {
            return value;
        }
        throw new NullPointerException(str + " must not be null");
    }

    /**
     * Decides whether a new fix should replace the current best. With no current best, the new fix
     * is accepted. A fix more than two minutes (120000 ms) newer always wins, and one more than
     * two minutes older always loses. Within that window, a more accurate fix wins, and a newer
     * one wins if it is not less accurate, or if it is at most 200 worse and from the same
     * provider. Example: 30 s newer, accuracy 150 vs 50, same provider: the delta is 100, so it
     * wins.
     */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (currentBest == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBest.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // A larger getAccuracy radius is worse. The difference is truncated to int, so a gap below
        // 1 counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBest.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        String provider1 = location.getProvider();
        String provider2 = currentBest.getProvider();
        boolean isFromSameProvider;
        // Two null providers count as the same provider.
        if (provider1 == null) {
            isFromSameProvider = provider2 == null;
        } else {
            isFromSameProvider = provider1.equals(provider2);
        }

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Creates a file with prefix photo_ and suffix .jpg in a "photos" folder under the external
     * files directory, making the folder first when it is missing. After logging, it returns null
     * if the folder cannot be made or file creation throws IOException.
     */
    public static File createPhotoFile(Context context) {
        try {
            // Photo folder
            File photos = new File(context.getExternalFilesDir(null), "photos");
            // exists() is checked first because mkdirs() returns false for a folder that already
            // exists.
            if ((photos.exists() || photos.mkdirs())) {
                // File name
                String prefix = "photo_";
                String suffix = ".jpg";
                File result = MobileFormsUtils.createTempFile(prefix, suffix, photos);

                Logger.debug();
                return result;
            } else {
                Logger.warn("PhotoUtils", "Failed to create photo folder - " + photos);
            }
        } catch (IOException ex) {
            Logger.error("PhotoUtils", "Failed to generate photo file", ex);
        }
        return null;
    }

    /**
     * Follows the steps of createPhotoFile, but under internal getFilesDir() and with a
     * caller-given prefix and suffix.
     */
    public static File createPhotoFileWithName(Context context, String name, String ext) {
        try {
            // Photo folder
            File photos = new File(context.getFilesDir(), "photos");
            if ((photos.exists() || photos.mkdirs())) {
                // File name
                File result = MobileFormsUtils.createTempFile(name, ext, photos);

                Logger.debug();
                return result;
            } else {
                Logger.warn("PhotoUtils", "Failed to create photo folder - " + photos);
            }
        } catch (IOException ex) {
            Logger.error("PhotoUtils", "Failed to generate photo file", ex);
        }
        return null;
    }

    /**
     * Tries external storage first, then internal storage with the same prefix and suffix. It
     * returns null if both fail.
     */
    public static File createPhotoFileOrDefault(Context context) {
        File result = null;
        if ((result = createPhotoFile(context)) == null) {
            result = createPhotoFileWithName(context, "photo_", ".jpg");
        }
        return result;
    }



    /**
     * Follows the same pattern in an internal "signatures" folder with prefix signature_ and
     * suffix .png, returning null on failure.
     */
    public static File createSignatureFile(Context context) {
        try {
            // Signatures folder
            File signatures = new File(context.getFilesDir(), "signatures");
            boolean directoryExists = signatures.exists() || signatures.mkdirs();
            if (directoryExists) {
                // Create File Name
                String prefix = "signature_";
                String suffix = ".png";
                File result = MobileFormsUtils.createTempFile(prefix, suffix, signatures);

                Logger.debug();
                return result;
            } else {
                Logger.warn("SignatureUtils", "Failed to create signatures folder - " + signatures);
            }
        } catch (IOException ex) {
            Logger.error("SignatureUtils", "Failed to generate signature file", ex);
        }
        return null;
    }

    /**
     * Prefixes "get" and upper-cases an ASCII lowercase first letter. Example: "name" gives
     * "getName", while "URL" gives "getURL" unchanged. An empty name throws from charAt(0).
     */
    public static String toGetterName(String name) {
        int len = name.length();
        char[] chars = new char[len + 3];
        chars[0] = 'g';
        chars[1] = 'e';
        chars[2] = 't';
        char ch = name.charAt(0);
        // Subtracting 0x20 turns an ASCII lowercase letter into its uppercase form. Any other
        // first character is copied as it is.
        chars[3] = (ch >= 'a' && ch <= 'z') ? (char) (ch - 0x20) : ch ;
        for (int i = 1; i < len; i++) {
            ch = name.charAt(i);
            chars[i+3] = ch;
        }
        return new String(chars);
    }


    /**
     * Reads the last known fix of each enabled provider and keeps the newer of GPS and network.
     * That fix is returned only if isBetterLocation prefers it over currentLocation; otherwise
     * currentLocation is returned, which may be null. A null currentLocation lets any provider fix
     * win. getLastKnownLocation throws SecurityException without location permission, which
     * hasLocationPermission checks.
     */
    public static Location getLastKnownBestLocation(LocationManager mLocationManager, Location currentLocation) {
        Location gpsLocation = null;
        Location networkLocation = null;
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsEnabled)
            gpsLocation = mLocationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (networkEnabled)
            networkLocation = mLocationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        Location providerLocation = null;
        if (gpsLocation != null && networkLocation != null) {
            // Newer means a larger getTime(); on equal times the GPS fix is kept.
            providerLocation = gpsLocation.getTime() < networkLocation.getTime() ? networkLocation : gpsLocation;
        } else if (gpsLocation == null) {
            if (networkLocation != null) {
                providerLocation = networkLocation;
            }
        } else {
            providerLocation = gpsLocation;
        }

        if (providerLocation != null && isBetterLocation(providerLocation, currentLocation)) {
            return providerLocation;
        } else {
            return currentLocation;
        }
    }

    public static boolean hasLocationPermission(Context context) {
        // Either coarse or fine location permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Rethrows any Throwable, checked or not, without declaring it. The cast to T is erased at
     * runtime, so it cannot fail and the original exception is thrown. The RuntimeException return
     * type only lets callers write throw rethrowUnchecked(th); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw ((T) th);
    }
}
