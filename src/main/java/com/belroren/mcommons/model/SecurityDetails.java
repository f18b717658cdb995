/*
 * Holds a user's security level, primary group and all the groups they belong to, built directly
 * or parsed from a JSON object. Groups are kept in a case-insensitive sorted set, which also
 * includes the primary group when it is non-empty. Equality and hash depend only on the primary
 * group, ignoring case, and on the security level; the group set plays no part.
 */
package com.belroren.mcommons.model;

import android.text.TextUtils;

import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.support.AppUtilsKt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityDetails implements Serializable {
    public static final long serialVersionUID = 3L;
    /**
     * Placeholder with an empty primary group, no groups and level -1. User substitutes it for
     * missing details.
     */
    public static final SecurityDetails EMPTY = new SecurityDetails("", Collections.<String>emptyList(), -1);

    // Main group.
    public final String primeGroup;

    // User may be part of multiple groups.
    public final Set<String> groups;
    public final int securityLevel;

    public SecurityDetails(String primeGroup, List<String> groups, int securityLevel) {
        AppUtilsKt.checkNotNull(primeGroup);
        AppUtilsKt.checkNotNull(groups);

        this.primeGroup = primeGroup;
        // CASE_INSENSITIVE_ORDER merges "Admin" and "admin" into one entry, keeping whichever was
        // added first. The caller's list is copied element by element, so later changes to that
        // list do not show here.
        this.groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        this.securityLevel = securityLevel;

        this.groups.addAll(groups);

        // An empty primary group is not added to the set.
        if (!TextUtils.isEmpty(primeGroup)) {
            this.groups.add(primeGroup);
        }
    }

    /**
     * Reads "sur_primegroup", the int "su-security" and the optional array "su-group". On a
     * JSONException it logs the error and builds from whatever was assigned before the failure.
     * For example, a missing "su-security" leaves the level at -1 and the groups empty.
     */
    public static SecurityDetails fromJson(JSONObject jsonObject) {
        String primeGroup = "";
        List<String> groups = new ArrayList<>();
        int securityLevel = -1;

        try {
            primeGroup = MobileFormsUtils.getStringNullAsEmpty(jsonObject, "sur_primegroup");
            securityLevel = jsonObject.getInt("su-security");
            JSONArray groupsArray = jsonObject.optJSONArray("su-group");

            String[] groupArray;

            // A missing or empty array gives no groups.
            if (groupsArray == null || groupsArray.length() == 0) {
                groupArray = new String[0];
            } else {
                groupArray = new String[groupsArray.length()];

                for (int i = 0; i < groupArray.length; i++) {
                    groupArray[i] = groupsArray.getString(i);
                }
            }

            // Groups are added only after every element has been read, so a failure at any element
            // leaves the list empty.
            groups.addAll(Arrays.asList(groupArray));
        } catch (JSONException ex) {
            Logger.d("SecurityDetails", "Error parsing ", ex);
        }

        return new SecurityDetails(primeGroup, groups, securityLevel);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SecurityDetails)) return false;

        SecurityDetails that = (SecurityDetails) o;

        if (securityLevel != that.securityLevel) return false;
        return primeGroup.equalsIgnoreCase(that.primeGroup);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Folds each character the same way equalsIgnoreCase compares them, so primary groups that
        // differ only in case hash alike.
        for (int i = 0; i < primeGroup.length(); i++) {
            result = 31 * result + Character.toLowerCase(Character.toUpperCase(primeGroup.charAt(i)));
        }
        result = 31 * result + securityLevel;
        return result;
    }

    @Override
    public String toString() {
        // Prints only the primary group and the level; the group set is left out.
        final StringBuilder sb = new StringBuilder("SecurityDetails{");
        sb.append("primeGroup='").append(primeGroup).append('\'');
        sb.append(", securityLevel=").append(securityLevel);
        sb.append('}');
        return sb.toString();
    }
}
