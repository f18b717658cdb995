/*
 * Extends the web-service user with a company code, the list of available companies, personnel
 * data, security details and password rules. The constructor and deserialization replace null
 * values with shared EMPTY placeholders or an empty list, so getDisplayName can read personnelData
 * without a null check. The name field is never set by the constructor.
 */
package com.belroren.mcommons.model;

import android.text.TextUtils;

import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mcommons.controller.datahandling.UserPasswordRules;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;

public class User extends M1xWebServiceUser {
  public static final long serialVersionUID = 3L;

  public String name;
  public int kco;
  public List<Company> kcos;
  public int defaultKco;
  public PersonnelData personnelData;
  public SecurityDetails securityDetails;
  public UserPasswordRules userPasswordRules;

  public User(int kco, String userId, String password, String domain, String sessionKey, String authToken, String sessionEndDT, List<Company> kcos, int defaultKco, PersonnelData personnelData, SecurityDetails securityDetails) {
    super(userId, password, domain, "", sessionKey, authToken, sessionEndDT);
    this.kco = kco;
    this.kcos = Collections.emptyList();
    this.personnelData = PersonnelData.EMPTY;
    this.securityDetails = SecurityDetails.EMPTY;
    // A null list becomes an immutable empty list. A non-null list is kept as the same reference,
    // not copied.
    this.kcos = kcos == null ? Collections.<Company>emptyList() : kcos;
    this.defaultKco = defaultKco;
    this.personnelData = personnelData == null ? PersonnelData.EMPTY : personnelData;
    this.securityDetails = securityDetails == null ? SecurityDetails.EMPTY : securityDetails;
    // Password rules start null and must be assigned separately.
    this.userPasswordRules = null;
  }

  /**
   * An object serialized without a securityDetails value comes back with SecurityDetails.EMPTY
   * instead of null.
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();

    if (securityDetails == null) {
      securityDetails = SecurityDetails.EMPTY;
    }
  }

  /**
   * Tries the name first, then the personnel number, then the inherited id. For example, a null
   * name and an empty prPersno return id.
   */
  public String getDisplayName() {
    String displayName = name;

    if (TextUtils.isEmpty(displayName)) {
      displayName = personnelData.prPersno;
    }

    if (TextUtils.isEmpty(displayName)) {
      displayName = id;
    }

    return displayName;
  }

  @Override
  public String toString() {
    // Prints only the company fields and the personnel data.
    final StringBuilder sb = new StringBuilder("User{");
    sb.append("kco=").append(kco);
    sb.append(", kcos=").append(kcos);
    sb.append(", defaultKco=").append(defaultKco);
    sb.append(", personnelData=").append(personnelData);
    sb.append('}');
    return sb.toString();
  }
}
