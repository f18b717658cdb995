/*
 * Describes one drawer entry built through Builder. Builder requires a tag, a title and a target
 * class, and defaults the subtitle to the title. The target is set once, as either an activity or
 * a fragment, and its class name becomes the tag unless a tag was set first. Entries compare and
 * hash by tag alone, which lets DrawerController.addItem replace an entry that has the same tag.
 */
package app.base.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

public class DrawerItem {

    public static final class Builder {

        public final Context context;

        public String  targetClass;
        public String  title;
        public String  subtitle;
        public String  tag;
        public boolean isFragment;
        public Bundle  arguments;

        /**
         * Defaults to true, so an activity entry finishes the launching activity unless this is
         * cleared before build.
         */
        public boolean finishOnLaunch = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Throws IllegalArgumentException for an empty tag or title or a null target. A null or
         * empty subtitle becomes the title; for example, title "Home" with no subtitle gives
         * subtitle "Home".
         */
        public DrawerItem build() {
            if (TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("Tag cannot be empty");
            }
            if (TextUtils.isEmpty(title)) {
                throw new IllegalArgumentException("Entry title cannot be empty");
            }
            if (targetClass == null) {
                throw new IllegalArgumentException("Target class cannot be null");
            }

            // Set defaults
            if (TextUtils.isEmpty(subtitle)) {
                subtitle = title;
            }
            return new DrawerItem(this);
        }

        public Builder setTargetActivity(Class<? extends Activity> targetClass) {
            // A second target call throws, so an entry cannot be both an activity and a fragment.
            if (this.targetClass != null) {
                throw new IllegalStateException("The target is already defined");
            }
            this.targetClass = targetClass.getName();
            // The class name is used only if the tag is still null. An explicit tag set before
            // this call wins; one set afterwards overwrites it.
            if (tag == null) {
                tag = targetClass.getName();
            }
            this.isFragment = false;
            return this;
        }

        public Builder setArguments(Bundle arguments) {
            // Stored as a Bundle.clone shallow copy, so later puts into the caller's bundle do not
            // reach the entry; a null bundle throws NullPointerException.
            this.arguments = (Bundle) arguments.clone();
            return this;
        }

        public Builder setTargetFragment(Class<? extends Fragment> targetClass) {
            if (this.targetClass != null) {
                throw new IllegalStateException("The target is already defined");
            }
            this.targetClass = targetClass.getName();
            if (tag == null) {
                tag = targetClass.getName();
            }
            isFragment = true;
            return this;
        }

        /**
         * The string resource is resolved immediately with the builder's context.
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setSubtitle(int subtitle) {
            this.subtitle = context.getString(subtitle);
            return this;
        }
    }

    public final String  className;
    public final String  title;
    public final String  subtitle;
    public final String  description;
    public final String  tag;
    public final Bundle  arguments;
    /**
     * icon, description and checked are fixed at null, null and false, so drawer rows get no icon
     * or check and the action bar subtitle gets null.
     */
    public final Drawable icon    = null;
    public final boolean checked;
    public final boolean fragment;

    public final boolean finishOnLaunch;

    public DrawerItem(Builder builder) {
        this.className     = builder.targetClass;
        this.title         = builder.title;
        this.subtitle      = builder.subtitle;
        this.description   = null;
        this.tag           = builder.tag;
        this.arguments     = builder.arguments;
        this.fragment      = builder.isFragment;
        this.checked       = false;
        this.finishOnLaunch = builder.finishOnLaunch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null) {
            Class<?> otherClass = o.getClass();
            if (DrawerItem.class == otherClass) {
                DrawerItem other = (DrawerItem) o;
                return tag.equals(other.tag);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
