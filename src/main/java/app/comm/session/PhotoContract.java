package app.comm.session;

import android.content.Context;
import android.net.Uri;

public abstract class PhotoContract extends BaseModel {
    /**
     * The photo id is aliased to Photo__id, so readers must look up that name rather than _id.
     */
    public static final String[] photoColumns = {
            "Photo._id AS Photo__id",
            "parent_id",
            "type",
            "path",
            "creation_date",
            "description",
            "tag",
            "is_tag_required",
            "dm_pagelistRowid",
            "switcher",
            "text_info"
    };

    public static Uri getContentUri(Context context) {
        return Uri.parse(app.util.StringUtils.newBuilder("content://")
                .append(context.getPackageName())
                .append("/photos")
                .toString());
    }
}
