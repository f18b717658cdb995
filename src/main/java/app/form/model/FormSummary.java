package app.form.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.forms.util.MobileFormsUtils;

public final class FormSummary {
  public final String formCode;
  public final String description;
  public final List<String> types;
  public final String groups;
  public final String formName;
  public final boolean isLive;
  public final boolean isRetired;

  public FormSummary(
      String formCode,
      String description,
      List<String> types,
      String groups,
      String formName,
      boolean isLive,
      boolean isRetired) {
    this.formCode = formCode;
    this.description = description;
    this.types = types;
    this.groups = groups;
    this.formName = formName;
    this.isLive = isLive;
    this.isRetired = isRetired;
  }

  /**
   * smf_code, smf_desc and smf_groups must be present or a JSONException is thrown. A null
   * smf_type reaches splitAndTrim as null, and a missing sfs_form becomes an empty string.
   * smf_live defaults to true and smf_retired to false.
   */
  public static FormSummary fromJson(JSONObject jsonForm) throws JSONException {
    final String formCode = jsonForm.getString("smf_code");
    final String description = jsonForm.getString("smf_desc");
    final List<String> formTypes = MobileFormsUtils.splitAndTrim(jsonForm.isNull("smf_type") ? null : jsonForm.getString("smf_type"), ',');
    final String groupCodes = jsonForm.getString("smf_groups");
    final String formName = jsonForm.optString("sfs_form");
    final boolean isLive = jsonForm.optBoolean("smf_live", true);
    final boolean isRetired = jsonForm.optBoolean("smf_retired", false);
    return new FormSummary(formCode, description, formTypes, groupCodes, formName, isLive, isRetired);
  }
}
