/*
 * Holds the setup and paging position of one search: the fields used for grouping, sorting and
 * multi-filter conditions, each with labels given as string resource ids or as plain strings, plus
 * a name, two flags and page counters. Callers fill a fresh instance through the Builder's public
 * state field and then call build. build adds a default sort field, gives an empty label array to
 * any list that has no labels of either kind, and checks that each list's label count matches its
 * field count. The label getters resolve resource ids against a Context each time they are called.
 * Instances pass between components as Parcelables, and equals and hashCode cover the same sixteen
 * fields.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.resources.Strings;

import app.logging.Logger;

import app.support.AppUtilsKt;

import com.belroren.mcommons.model.SearchConditionEntry;

import java.util.Arrays;

/**
 * Allows to control search result pagination.
 */
@SuppressWarnings("unused")
public final class SearchStateInfo implements Parcelable {

	/**
	 * A zero-length array has no elements to change, so this one instance is shared as the
	 * starting value of defaultSortFields; build replaces it with a new array rather than writing
	 * into it.
	 */
	public static final String[] EMPTY = {};

	public String[] groupFields;
	/**
	 * Label resource ids for {@link #groupFields}. When set they take precedence over {@link #groupLabels}.
	 */
	public int[] groupLabelIds;
	/**
	 * Group labels used when {@link #groupLabelIds} is not set.
	 */
	public String[] groupLabels;
	public String[] sortFields;
	/**
	 * See {@link #groupLabelIds}.
	 */
	public int[] sortLabelIds;
	/**
	 * Sort labels used when {@link #sortLabelIds} is not set.
	 */
	public String[] sortLabels;
	/**
	 * Set by the builder to the first sort field when empty and sort fields are defined.
	 */
	public String[] defaultSortFields;
	public SearchCondition[] multiFilters;

	/**
	 * See {@link #groupLabelIds}.
	 */
	public int[] multiFilterLabelIds;
	/**
	 * See {@link #groupLabels}.
	 */
	public String[] multiFilterLabels;

	public String name;
	public boolean enabled;
	public boolean expanded;

	public int pageSize;
	public int pageIndex;
	public int totalCount;

	/**
	 * Field arrays start empty while the label arrays stay null, so build can tell lists that
	 * never got labels from those that did; name starts as an empty string because equals and
	 * hashCode call methods on it.
	 */
	public SearchStateInfo() {
		defaultSortFields = EMPTY;
		groupFields = new String[0];
		sortFields = new String[0];
		multiFilters = new SearchCondition[0];
		name = "";
	}

	/**
	 * @return The group labels for the provided context or {@code null} if no labels were defined.
	 */
	public String[] getGroupLabels(Context context) {
		if (groupLabelIds != null) {
			final String[] labels = resolveStrings(context, groupLabelIds);
			return labels;
		}
		return groupLabels == null ? null : groupLabels.clone();
	}

	/**
	 * @return The sort labels for the provided context or {@code null} if no labels were defined.
	 */
	public String[] getSortLabels(Context context) {
		// Same precedence and copying as getGroupLabels.
		if (sortLabelIds != null) {
			final String[] labels = resolveStrings(context, sortLabelIds);
			return labels;
		}
		return sortLabels == null ? null : sortLabels.clone();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SearchStateInfo)) {
			return false;
		}

		final SearchStateInfo that = (SearchStateInfo) o;

		if (this.pageSize != that.pageSize) {
			return false;
		}
		if (this.pageIndex != that.pageIndex) {
			return false;
		}
		if (this.expanded != that.expanded) {
			return false;
		}
		if (this.totalCount != that.totalCount) {
			return false;
		}
		if (!Arrays.equals(this.groupFields, that.groupFields)) {
			return false;
		}
		if (!Arrays.equals(this.sortFields, that.sortFields)) {
			return false;
		}
		if (!Arrays.equals(this.groupLabels, that.groupLabels)) {
			return false;
		}
		if (!Arrays.equals(this.sortLabels, that.sortLabels)) {
			return false;
		}
		if (!Arrays.equals(this.groupLabelIds, that.groupLabelIds)) {
			return false;
		}
		if (!Arrays.equals(this.sortLabelIds, that.sortLabelIds)) {
			return false;
		}
		if (!Arrays.equals(this.multiFilterLabelIds, that.multiFilterLabelIds)) {
			return false;
		}
		if (!Arrays.equals(this.multiFilterLabels, that.multiFilterLabels)) {
			return false;
		}
		if (!Arrays.equals(this.multiFilters, that.multiFilters)) {
			return false;
		}
		if (!this.name.equals(that.name)) {
			return false;
		}
		if (this.enabled != that.enabled) {
			return false;
		}
		if (!Arrays.equals(this.defaultSortFields, that.defaultSortFields)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(this.groupFields);
		result = 31 * result + Arrays.hashCode(this.sortFields);
		result = 31 * result + Arrays.hashCode(this.groupLabels);
		result = 31 * result + Arrays.hashCode(this.sortLabels);
		result = 31 * result + Arrays.hashCode(this.groupLabelIds);
		result = 31 * result + Arrays.hashCode(this.sortLabelIds);
		result = 31 * result + this.pageSize;
		result = 31 * result + this.pageIndex;
		result = 31 * result + (this.expanded ? 1 : 0);
		result = 31 * result + this.totalCount;
		result = 31 * result + this.name.hashCode();
		result = 31 * result + Arrays.hashCode(this.defaultSortFields);
		result = 31 * result + Arrays.hashCode(this.multiFilters);
		result = 31 * result + Arrays.hashCode(this.multiFilterLabelIds);
		result = 31 * result + Arrays.hashCode(this.multiFilterLabels);
		result = 31 * result + (this.enabled ? 1 : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Looks up each id through the Context in order, so the result lines up index by index with
	 * ids; ids must not be null, which the label getters check before calling.
	 */
	public final String[] resolveStrings(final Context context, final int[] ids) {
		String[] localized = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			localized[i] = context.getString(ids[i]);
		}
		return localized;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeStringArray(this.groupFields);
		dest.writeIntArray(this.groupLabelIds);
		dest.writeStringArray(this.groupLabels);
		dest.writeStringArray(this.sortFields);
		dest.writeIntArray(this.sortLabelIds);
		dest.writeStringArray(this.sortLabels);
		dest.writeString(this.name);
		dest.writeStringArray(this.defaultSortFields);
		dest.writeInt(this.expanded ? 1 : 0);
		dest.writeInt(this.pageSize);
		dest.writeInt(this.pageIndex);
		dest.writeInt(this.totalCount);
		dest.writeTypedArray(this.multiFilters, flags);
		dest.writeIntArray(this.multiFilterLabelIds);
		dest.writeStringArray(this.multiFilterLabels);
		dest.writeByte((byte) (this.enabled ? 1 : 0));
	}

	public static final Parcelable.Creator<SearchStateInfo> CREATOR = new Parcelable.Creator<SearchStateInfo>() {
		@Override
		public SearchStateInfo createFromParcel(Parcel source) {
			return new SearchStateInfo(source);
		}

		@Override
		public SearchStateInfo[] newArray(int size) {
			return new SearchStateInfo[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; arrays written as null come back
	 * null.
	 */
	public SearchStateInfo(Parcel in) {
		this.groupFields = in.createStringArray();
		this.groupLabelIds = in.createIntArray();
		this.groupLabels = in.createStringArray();
		this.sortFields = in.createStringArray();
		this.sortLabelIds = in.createIntArray();
		this.sortLabels = in.createStringArray();
		this.name = in.readString();
		this.defaultSortFields = in.createStringArray();
		this.expanded = in.readInt() != 0;
		this.pageSize = in.readInt();
		this.pageIndex = in.readInt();
		this.totalCount = in.readInt();
		this.multiFilters = in.createTypedArray(SearchCondition.CREATOR);
		this.multiFilterLabelIds = in.createIntArray();
		this.multiFilterLabels = in.createStringArray();
		this.enabled = in.readByte() != 0;
	}

	/**
	 * Callers configure the public state instance directly, then call build to complete and check
	 * it.
	 */
	public static final class Builder {

		/**
		 * build returns this same object rather than a copy, so later changes made through state
		 * also change the built result.
		 */
		public final SearchStateInfo state;
		public boolean initialized = false;

		public boolean additionalEnabled = false;
		public String defaultCondition;

		public Builder() {
			state = new SearchStateInfo();
		}

		public SearchStateInfo build() {
			if (additionalEnabled) {
				// No additional condition fields are configured, so only the default value is checked
				final String[] fields = new String[0];
				final int[] labelIds = new int[0];
				if (fields.length != 0) {
					if (fields.length != labelIds.length) {
						throw new IllegalStateException("Number of additional conditions fields and labels do not match");
					}
					final SearchCondition condition = SearchCondition.ADDITIONAL;
					for (int i = 0; i < fields.length; i++) {
						final String field = fields[i];
						AppUtilsKt.validateField(field);
						condition.entries.add(new SearchConditionEntry(field, labelIds[i]));
						condition.modified = true;
					}
					if (defaultCondition != null) {
						condition.defaultValue = defaultCondition;
					}
					state.multiFilters = new SearchCondition[]{condition};
					state.multiFilterLabelIds = new int[]{Strings.category};
				} else if (!TextUtils.isEmpty(defaultCondition)) {
					throw new IllegalStateException("Defined defaultAdditionalCondition without conditions");
				}
			}

			// Example: sortFields {"date", "title"} with no default gives defaultSortFields
			// {"date"}; with no sort fields this step is skipped.
			if (state.sortFields.length > 0 && state.defaultSortFields.length == 0) {
				Logger.warn("SearchStateInfo", "Default sort field not defined, using the first field");
				state.defaultSortFields = new String[]{state.sortFields[0]};
			}

			// A list that got neither ids nor plain labels receives an empty label array, so the
			// count checks below then require that list to have zero fields.
			if (state.sortLabelIds != null || state.sortLabels != null) {
				// OK
			} else {
				state.sortLabels = new String[0];
			}

			if (state.groupLabelIds != null || state.groupLabels != null) {
				// OK
			} else {
				state.groupLabels = new String[0];
			}

			if (state.multiFilterLabelIds != null || state.multiFilterLabels != null) {
				// OK
			} else {
				state.multiFilterLabels = new String[0];
			}

			// Any label array that is set must match its field list in length, and when both ids
			// and labels are set both are checked. Example: two sort fields with no labels leave
			// sortLabels at length 0, and 2 != 0 throws.
			if (state.sortLabelIds != null && state.sortFields.length != state.sortLabelIds.length
				|| state.sortLabels != null && state.sortFields.length != state.sortLabels.length) {
				throw new IllegalStateException("Number of sort fields and labels do not match");
			}

			if (state.groupLabelIds != null && state.groupFields.length != state.groupLabelIds.length
				|| state.groupLabels != null && state.groupFields.length != state.groupLabels.length) {
				throw new IllegalStateException("Number of group fields and labels do not match");
			}

			// The same rule for multi filters: unless labels were configured, the empty default
			// labels require zero conditions.
			if (state.multiFilterLabelIds != null && state.multiFilters.length != state.multiFilterLabelIds.length
				|| state.multiFilterLabels != null && state.multiFilters.length != state.multiFilterLabels.length) {
				throw new IllegalStateException("Number of multi filter conditions and their labels do not match");
			}


			return state;
		}

	}
}
