/*
 * Collects validation messages and keeps separate running counts of errors and warnings as each
 * message is added. Each message carries a string resource id, optional format arguments or raw
 * text, a warning flag, and the field and object id it concerns; add methods that take no field
 * use the result's own source and sourceId. merge folds another result into this one, getText and
 * joinMessages turn messages into display text through a Context, and both classes pass between
 * components as Parcelables. Equality looks only at the set of message resource ids, not at
 * counts, order or sources.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Result of a validation. It can be used to indicate both errors and warnings.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ValidationResult implements Parcelable, Iterable<ValidationResult.ValidationMessage> {

	// Kept in insertion order; getMessages hands out a read-only view of this list.
	public final ArrayList<ValidationMessage> messages;
	// Updated by the add methods and merge rather than recomputed from messages; hasErrors reads
	// this count alone.
	public int errorCount = 0;
	public int warningCount = 0;
	/**
	 * Field or object the validation is assigned to, or {@code null} for a generic instance.
	 */
	public final String source;
	public final long sourceId;

	/**
	 * Creates instance that not associated with particular field (generic instance).
	 */
	public ValidationResult() {
		this.messages = new ArrayList<>();
		this.source = null;
		this.sourceId = -1;
	}

	/**
	 * Creates instance associated with particular field semantics.
	 *
	 * @param source   Field or object the validation is assigned to.
	 * @param sourceId Id of the object this validation is created for.
	 */
	public ValidationResult(final String source, final long sourceId) {
		this.messages = new ArrayList<>();
		this.source = source;
		this.sourceId = sourceId;
	}

	// Reads in the order writeToParcel writes: messages, the two counts, source, then sourceId.
	public ValidationResult(final Parcel parcel) {

		this.messages = parcel.createTypedArrayList(ValidationMessage.CREATOR);
		this.errorCount = parcel.readInt();
		this.warningCount = parcel.readInt();
		this.source = parcel.readString();
		this.sourceId = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeTypedList(this.messages);
		dest.writeInt(this.errorCount);
		dest.writeInt(this.warningCount);
		dest.writeString(this.source);
		dest.writeLong(this.sourceId);
	}

	public List<ValidationMessage> getMessages() {
		return Collections.unmodifiableList(this.messages);
	}

	public boolean hasErrors() {
		return this.errorCount > 0;
	}

	// Puts prefix before every message and the system line separator between messages, but not
	// after the last. Example: texts "A" and "B" with prefix "- " give "- A", a separator, then "-
	// B"; an empty list gives an empty string.
	public static String joinMessages(final Context context, final List<ValidationMessage> messages, final String prefix) {
		final StringBuilder sb = new StringBuilder();
		final String delimeter = System.getProperty("line.separator");
		for (int i = 0, count = messages.size(); i < count; i++) {
			ValidationMessage message = messages.get(i);
			sb.append(prefix).append(message.getText(context));
			if (i != count - 1) {
				sb.append(delimeter);
			}
		}
		return sb.toString();
	}

	/**
	 * Merges this instance with the specified one.
	 *
	 * @param result To be merged with this.
	 */
	public void merge(final ValidationResult result) {
		// Merging a result into itself is rejected, since it would double that result's messages
		// and counts.
		if (result == this) {
			throw new IllegalArgumentException("Not self applicable");
		}
		// Appends the other result's messages after this one's and adds up the counts; the other
		// result is left unchanged.
		this.messages.addAll(result.messages);
		this.errorCount += result.errorCount;
		this.warningCount += result.warningCount;
	}

	public void addError(int errorMessageId) {
		// Tags the message with this result's own source and sourceId.
		this.messages.add(new ValidationMessage(errorMessageId, source, sourceId, false));
		++this.errorCount;
	}

	public void addErrorFor(String field, long docId, int errorMessageId) {
		this.messages.add(new ValidationMessage(errorMessageId, field, docId, false));
		++this.errorCount;
	}

	public void addErrorWithArgs(String field, long docId, int errorMessageId, final String... args) {
		this.messages.add(new ValidationMessage(errorMessageId, field, docId, false, args));
		++this.errorCount;
	}

	public void addErrorMessage(int messageResId, String code) {
		// code is stored in the message field, which getText does not read; the message has no
		// format args and no raw text.
		this.messages.add(new ValidationMessage(messageResId, source, sourceId, false, code, null, null));
		++this.errorCount;
	}

	public void addErrorWithDetail(String field, long docId, int messageId, String text, final String... args) {
		// text goes into message rather than rawMessage, so getText still shows the resource
		// string formatted with args.
		this.messages.add(new ValidationMessage(messageId, field, docId, false, text, args));
		++this.errorCount;
	}

	public void addWarning(String field, long docId, int warningMessageId) {
		// Warnings raise only warningCount, so hasErrors stays false for a result that holds only
		// warnings.
		this.messages.add(new ValidationMessage(warningMessageId, field, docId, true));
		++this.warningCount;
	}

	public void addWarningWithArgs(String field, long docId, int warningMessageId, final String... args) {
		this.messages.add(new ValidationMessage(warningMessageId, field, docId, true, args));
		++this.warningCount;
	}

	public boolean isEmpty() {
		// Checks the list itself, so a result with only warnings is not empty even though
		// hasErrors is false.
		return this.messages.isEmpty();
	}

	public static final Parcelable.Creator<ValidationResult> CREATOR = new Parcelable.Creator<ValidationResult>() {
		@Override
		public ValidationResult createFromParcel(Parcel source) {
			return new ValidationResult(source);
		}

		@Override
		public ValidationResult[] newArray(int size) {
			return new ValidationResult[size];
		}
	};

	@Override
	public Iterator<ValidationMessage> iterator() {
		return this.messages.iterator();
	}

	@Override
	public String toString() {
		// Example: two errors and one warning print as ValidationResult {2E 1W}.
		return new StringBuilder("ValidationResult {").append(errorCount).append("E ").append(warningCount).append("W").append('}').toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ValidationResult)) {
			return false;
		}

		// Both message lists become sets, so order and duplicates are ignored, and since messages
		// compare by resource id alone, two results match when they hold the same ids. Counts,
		// source and sourceId are not compared, and hashCode hashes the same set so the two stay
		// consistent.
		final ValidationResult result = (ValidationResult) o;
		androidx.collection.ArraySet<ValidationMessage> fromThis = new androidx.collection.ArraySet<>(this.messages);
		androidx.collection.ArraySet<ValidationMessage> fromOther = new androidx.collection.ArraySet<>(result.messages);
		return fromThis.equals(fromOther);
	}

	@Override
	public int hashCode() {
		return new androidx.collection.ArraySet<>(this.messages).hashCode();
	}

	public static class ValidationMessage implements Parcelable {
		public final int messageResId;
		public final String message;
		public final String[] formatArgs;
		/**
		 * When assigned the arguments are ignored.
		 */
		public final String rawMessage;
		public final boolean warning;
		public final String source;
		public final long sourceId;

		public ValidationMessage(final int messageResId, final String source, final long sourceId, final boolean warning) {
			this(messageResId, source, sourceId, warning, (String[]) null);
		}

		public ValidationMessage(final int messageResId, final String field, final long docId, final boolean warning, final String[] formatArgs) {
			// message defaults to an empty string here.
			this(messageResId, field, docId, warning, "", formatArgs);
		}

		public ValidationMessage(final int messageResId, final String field, final long docId, final boolean warning, final String message, final String[] formatArgs) {
			this(messageResId, field, docId, warning, message, formatArgs, null);
		}

		public ValidationMessage(int messageResId, final String field, final long docId, boolean warning, String message, String[] formatArgs, String rawMessage) {
			this.messageResId = messageResId;
			this.warning = warning;
			this.message = message;
			this.source = field;
			this.sourceId = docId;
			this.formatArgs = formatArgs;
			this.rawMessage = rawMessage;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof ValidationMessage)) {
				return false;
			}

			final ValidationMessage entry = (ValidationMessage) o;

			// Only messageResId is compared, so two messages with the same id but different
			// arguments, source or warning flag are equal; hashCode returns that id to match.
			return this.messageResId == entry.messageResId;

		}

		@Override
		public int hashCode() {
			return messageResId;
		}

		public String getText(final Context context) {
			// Non-empty raw text is returned as is; otherwise the resource string is looked up and
			// formatted only when there is at least one argument.
			if (!TextUtils.isEmpty(rawMessage)) {
				return rawMessage;
			}

			return formatArgs == null || formatArgs.length == 0 ? context.getString(messageResId) : context.getString(messageResId, (Object[]) formatArgs);
		}

		@Override
		public String toString() {
			// Shows the resource id in hex; for example, 255 prints as ff.
			return new StringBuilder("Entry{").append("messageResId=")
				.append(Integer.toHexString(messageResId))
				.append('}')
				.toString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			// Field order here must match the reads in CREATOR, and warning is written as a single
			// byte.
			dest.writeString(this.message);
			dest.writeInt(this.messageResId);
			dest.writeStringArray(this.formatArgs);
			dest.writeString(this.rawMessage);
			dest.writeByte(this.warning ? (byte) 1 : (byte) 0);
			dest.writeString(this.source);
			dest.writeLong(this.sourceId);
		}

		public static final Creator<ValidationMessage> CREATOR = new Creator<ValidationMessage>() {
			@Override
			public ValidationMessage createFromParcel(Parcel in) {
				final String message = in.readString();
				final int messageResId = in.readInt();
				final String[] formatArgs = in.createStringArray();
				final String rawMessage = in.readString();
				final boolean warning = in.readByte() != 0;
				final String source = in.readString();
				final long sourceId = in.readLong();
				// Puts the values, read in parcel order, into the constructor's parameter order,
				// which differs from it.
				return new ValidationMessage(messageResId, source, sourceId, warning, message, formatArgs, rawMessage);
			}

			@Override
			public ValidationMessage[] newArray(int size) {
				return new ValidationMessage[size];
			}
		};
	}
}
