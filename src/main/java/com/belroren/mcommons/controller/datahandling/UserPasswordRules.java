/*
 * Serializable password settings (whether strength is checked and a minimum length), plus the
 * error kinds a password check can report and a static regex test. Instances are immutable once
 * built.
 */
package com.belroren.mcommons.controller.datahandling;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.regex.Pattern;

public class UserPasswordRules implements Serializable {
    public static final long serialVersionUID = 1;
    public final boolean checkStrength;
    public final int minLength;

    /**
     * Each error kind carries a short code that is stored in the public code field.
     */
    public enum PasswordError {
        PASSWORD_VALIDATION_MIN_SIX_LENGHT("6"),
        PASSWORD_VALIDATION_AT_LEAST_LOWER_CASE("l"),
        PASSWORD_VALIDATION_AT_LEAST_UPPER_CASE("u"),
        PASSWORD_VALIDATION_AT_LEAST_DIGIT("d"),
        PASSWORD_VALIDATION_AT_LEAST_SPECIAL("s"),
        PASSWORD_VALIDATION_REPEATED_DO_NOT_MATCH("m"),
        PASSWORD_VALIDATION_AT_LEAST_NUM_CHARS_MATCH("n"),
        PASSWORD_VALIDATION_ANOTHER_PROBLEM("");
        
        public String code;

        @Override
        public String toString() {
            StringBuilder builder = StringUtils.startBuilder("PasswordError{code='");
            // For example, the first constant prints as PasswordError{code='6'}, with the code, a
            // quote and a closing brace appended after the prefix.
            return StringUtils.appendAllToString(builder, this.code, '\'', '}');
        }

        private PasswordError(String code) {
            this.code = code;
        }
    }

    public UserPasswordRules() {
        this.checkStrength = false;
        // With no arguments, strength checking is off and the minimum length is 0.
        this.minLength = 0;
    }

    /**
     * The pattern is compiled again on every call, and find succeeds if any part of the input
     * matches, not only the whole of it: matches("[0-9]", "abc1") is true. A malformed regex
     * throws PatternSyntaxException.
     */
    public static boolean matches(String regex, CharSequence input) {
        return Pattern.compile(regex).matcher(input).find();
    }

    @Override
    public String toString() {
        StringBuilder builder = StringUtils.startBuilder("Rules{checkStrength=");
        builder.append(this.checkStrength);
        builder.append(", minLength=");
        builder.append(this.minLength);
        builder.append('}');
        return builder.toString();
    }

    public UserPasswordRules(boolean checkStrength, int minLength) {
        this.checkStrength = checkStrength;
        this.minLength = minLength;
    }
}
