/*
 * Uploads the area 3 photos of one issue, found by parsing reference as its numeric id, to the
 * hs_issue record reference2. An issue that already has a reference is skipped entirely, so
 * nothing is uploaded for it.
 */
package app.inspection.submission;

import app.forms.util.MobileFormsUtils;
import app.inspection.util.InspectionUtils;
import app.sync.CommunicationHelper;
import app.sync.VisitDatabase;

import com.belroren.mcare.model.Issue;
import com.belroren.mcommons.model.CoinsDocument;
import com.belroren.mcommons.model.Photo;

import java.util.Date;
import java.util.List;

public class TaskSubmitter extends IssueSubmitter {

    public TaskSubmitter(String transactionId, String reference, String reference2, String jobNumber, String pin) {
        super(transactionId, reference, reference2, jobNumber, pin);
    }

    @Override
    public void submit(int kco, VisitDatabase visitDatabase, CommunicationHelper communicationHelper) {
        long issueId;
        try {
            issueId = Long.parseLong(reference);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            issueId = -1;
        }

        Issue issue = visitDatabase.getIssueById(issueId);
        if (issue.hasReference()) {
            return;
        } else {
            issue.mReference = reference2;
        }

        String uuid = issue.mUuid;
        visitDatabase.ensureInitialized();
        List<Photo> photos = visitDatabase.loadPhotos(kco, uuid, 3);

        for (Photo photo : photos) {
            CoinsDocument doc = new CoinsDocument(photo.localPath, photo.name, photo.extension, "", new Date(photo.creationDate));
            // Names put the photo tag after the reference: reference R1, tag Before, location Hall
            // and category Damp give R1-Before-Hall-Damp, with the description appended when
            // present.
            String name = InspectionUtils.buildIssueDocNameWithTag(photo.description, photo.tag, issue);

            MobileFormsUtils.uploadCoinsDocumentWithComment(communicationHelper, doc, kco, InspectionUtils.buildReferenceParams(kco, "hs_issue", reference2, null, null, null), "hs_issue", name, "", true, "SubmitTask");
        }
    }
}
