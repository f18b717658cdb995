/*
 * Wraps a list of response images as a Collection that can cross Android component boundaries as a
 * Parcelable. Every Collection method forwards to the wrapped list. Changes made through the
 * wrapper therefore change the list passed to the constructor, and changes to that list show
 * through the wrapper.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belroren.mcommons.mforms.model.ResponseImage;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ResponseImageList implements Collection<ResponseImage>, Parcelable {
  public final List<ResponseImage> images;

  public ResponseImageList(List<ResponseImage> images) {
    this.images = images;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Writes each image in its own Parcelable form. The Parcel constructor reads them back with
    // ResponseImage.CREATOR, so the two must stay paired.
    dest.writeTypedList(this.images);
  }

  public static final Creator<ResponseImageList> CREATOR = new Creator<ResponseImageList>() {
    @Override public ResponseImageList createFromParcel(Parcel source) {
      return new ResponseImageList(source);
    }

    @Override public ResponseImageList[] newArray(int size) {
      return new ResponseImageList[size];
    }
  };

  public ResponseImageList(Parcel in) {
    // After unparceling, the wrapped list is a new list created from the parcel, not the instance
    // that was written.
    this.images = in.createTypedArrayList(ResponseImage.CREATOR);
  }

  @Override public boolean add(ResponseImage image) {
    return images.add(image);
  }

  @Override public boolean addAll(Collection<? extends ResponseImage> c) {
    return images.addAll(c);
  }

  @Override public void clear() {
    images.clear();
  }

  @Override public boolean contains(Object o) {
    return images.contains(o);
  }

  @Override public boolean containsAll(Collection<?> c) {
    return images.containsAll(c);
  }

  @Override public boolean isEmpty() {
    return images.isEmpty();
  }

  @Override public Iterator<ResponseImage> iterator() {
    return images.iterator();
  }

  @Override public boolean remove(Object o) {
    return images.remove(o);
  }

  @Override public boolean removeAll(Collection<?> c) {
    return images.removeAll(c);
  }

  @Override public boolean retainAll(Collection<?> c) {
    return images.retainAll(c);
  }

  @Override public int size() {
    return images.size();
  }

  @Override public Object[] toArray() {
    return images.toArray();
  }

  /**
   * Follows the usual toArray contract: the given array is filled if it is large enough, and
   * otherwise a new array of its type is returned.
   */
  @Override public <T> T[] toArray(T[] array) {
    //noinspection SuspiciousToArrayCall
    return images.toArray(array);
  }
}
