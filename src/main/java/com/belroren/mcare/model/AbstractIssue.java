/*
 * Abstract McareContent subtype whose constructor only forwards an id and a processing status.
 */
package com.belroren.mcare.model;

public abstract class AbstractIssue extends McareContent {

	public AbstractIssue(long id, int processingStatus) {
		super(id, processingStatus);
	}
}
