package app.model;

/**
 * An item shown in a list: a code that identifies it and a description that is displayed.
 */
public interface ListItem {

    String getCode();

    String getDescription();
}
