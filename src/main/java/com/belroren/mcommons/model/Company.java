package com.belroren.mcommons.model;

/**
 * A company identified by its numeric code (kco), listed
 * by its code as a zero-padded three-digit string.
 */
public class Company extends AbstractItem {
  public static final long serialVersionUID = 2L;

  public int kco;

  public Company(int code, String description) {
    // Pads the code to at least three digits. For example, 7 is listed as "007" and 1234 stays
    // "1234".
    super(String.format("%03d", code), description);
    kco = code;
  }
}
