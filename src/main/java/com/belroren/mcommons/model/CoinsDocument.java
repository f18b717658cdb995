package com.belroren.mcommons.model;

import java.io.Serializable;
import java.util.Date;

/**
 * POJO containing the following data about a document:
 * <ul>
 *     <li>{@link #path}: Full path of the file</li>
 *     <li>{@link #name}: Actual file name</li>
 *     <li>{@link #extension}: JPG, PNG, etc.</li>
 *     <li>{@link #referenceNumber}: Reference number of the file</li>
 *     <li>{@link #creationDateTime}: Creation date and time; a copy of the given date is kept</li>
 * </ul>
 */
@Deprecated
public class CoinsDocument implements Serializable {
  public static final long serialVersionUID = 1L;

  public String path;
  public String name;
  public String extension;
  public String referenceNumber;
  public Date creationDateTime;

  public CoinsDocument(String path, String name, String extension,
                       String referenceNumber, Date creationDateTime) {
    this.path = path;
    this.name = name;
    this.extension = extension;
    this.referenceNumber = referenceNumber;
    // Keeps a copy, so later changes to the caller's Date do not alter this document. A null date
    // stays null.
    this.creationDateTime = creationDateTime == null ? null : (Date) creationDateTime.clone();
  }
}
