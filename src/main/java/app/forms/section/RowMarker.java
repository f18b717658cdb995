package app.forms.section;

/**
 * Gives the extra rows (section images, workflows) the id of the row group they belong to; 0 means
 * the section's own row.
 */
public interface RowMarker {
    int getSectionId();
}
