/*
 * Holds the document reference for a thumbnail attached to an issue. The only constructor sets
 * processing status 0 and leaves the file URL null.
 */
package com.belroren.mcare.model;

public class TaskThumbnail extends McareContent {
    public final long mIssueId;
    public final String mDocId;
    public final String mDocDesc;
    public final String mFileUrl;
    public final String mDm_pagelistRowid;
    public final String mExtension;

    public TaskThumbnail(long id, long issueId, String docId, String docDesc, String dm_pagerlistRowid, String extension) {
        super(id, 0);

        mIssueId = issueId;
        mDocId = docId;
        mDocDesc = docDesc;
        mFileUrl = null;
        mDm_pagelistRowid = dm_pagerlistRowid;
        mExtension = extension;
    }
}
