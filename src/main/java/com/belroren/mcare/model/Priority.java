/*
 * A CodeValue whose type is fixed to "HSPRTY"; every other argument is passed through unchanged.
 */
package com.belroren.mcare.model;

public class Priority extends CodeValue {

  public static final String[] priorityColumns = new String[]{
          "Priority._id", "Priority.kco", "Priority.cta_code",
          "Priority.cta_desc", "Priority.dormant"};

  public Priority(long id, int kco, String code, String description, boolean dormant) {
    super(id, kco, "HSPRTY", code, description, dormant);
  }
}
