package com.belroren.mcare.model;

/**
 * Links an inspection type to a checklist.
 */
public class InspectionTypeToChecklist extends McareContent {

	/**
	 * Kco identifier.
	 */
	public final int kco;

	/**
	 * Inspection type code.
	 */
	public final String inspectionType;

	/**
	 * Checklist code.
	 */
	public final String checklistCode;

	/**
	 * Sales class.
	 */
	public final String salesClass;

	/**
	 * Form code.
	 */
	public final String formCode;

	/**
	 * InspectionTypeToChecklist constructor.
	 *
	 * @param kco  Kco identifier.
	 * @param inspectionType  Inspection type code.
	 * @param checklistCode  Checklist code.
	 * @param salesClass  Sales class.
	 * @param formCode  Form code.
	 */
	public InspectionTypeToChecklist(
			int kco,
			String inspectionType,
			String checklistCode,
			String salesClass,
			String formCode) {
		// Every instance gets id -1 and processing status 0, so the id never tells one link from
		// another. The other fields are kept exactly as given.
		super(-1, 0);

		this.kco = kco;
		this.inspectionType = inspectionType;
		this.checklistCode = checklistCode;
		this.salesClass = salesClass;
		this.formCode = formCode;
	}

}
