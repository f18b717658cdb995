package com.belroren.mcommons.model;

import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

/**
 * Mobile app-specific data on a Document uploaded by
 * or managed by the mobile app. The {@link #name} and {@link #extension}
 * are taken from the file name in {@link #localPath} and are empty when unknown.
 */
abstract public class Document implements Serializable, Parcelable {
  public static final long serialVersionUID = 1L;

  public long id;
  public final String localPath;
  public final String remoteId;
  public final String name;
  public final String extension;
  public final String parentId;
  public final long creationDate;

  public Document(long id, String parentId, String rowId, String localPath, long creationDate) {
    this.id = id;
    this.remoteId = rowId;
    // The full path is stored before the parameter is cut down to the bare file name below.
    this.localPath = localPath;

    String newName = "";
    String newExtension = "";

    // A null or empty path leaves both name and extension empty.
    if (!TextUtils.isEmpty(localPath)) {
      int slashIndex;
      if ((slashIndex = localPath.lastIndexOf(File.separatorChar)) != -1) {
        localPath = localPath.substring(slashIndex + 1);
      }

      int dotIndex;
      // Splits at the last dot. For example, "dir/b.tar.gz" gives name "b.tar" and extension "gz".
      // "b." gives an empty extension, and ".x" gives an empty name.
      if ((dotIndex = localPath.lastIndexOf('.')) != -1) {
        newExtension = localPath.substring(dotIndex + 1);
        newName = localPath.substring(0, dotIndex);
      } else {
        newName = localPath;
      }
    }

    name = newName;
    extension = newExtension;

    this.parentId = parentId;
    this.creationDate = creationDate;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Document document = (Document) o;

    // An id of -1 means no id, so ids decide equality only when both sides have one. Otherwise the
    // local path decides, and failing that the remote id.
    if (id != -1 && document.id != -1) {
      return id == document.id;
    }

    if (!isLocalPathEmpty()) {
      return localPath.equals(document.localPath);
    }

    return remoteId.equals(document.remoteId);
  }

  @Override
  public int hashCode() {
    // equals may match on id, local path or remote id, so only the class is common to all equal objects.
    return getClass().hashCode();
  }

  abstract public String getThumbnailPath();

  abstract public String getDisplayName();

  abstract public String getParentFolder();

  public String getExtension() {
    return extension;
  }

  public String getName() {
    return name;
  }

  public boolean isLocalPathEmpty() {
    return TextUtils.isEmpty(localPath);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("Document{");
    sb.append("id=").append(id);
    sb.append(", localPath='").append(localPath).append('\'');
    sb.append(", remoteId='").append(remoteId).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
