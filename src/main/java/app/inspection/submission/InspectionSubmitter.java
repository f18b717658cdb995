/*
 * Uploads the photos of one inspection issue to the server record reference2. submit parses
 * reference as the numeric issue id, loads that issue and sets its reference to reference2. It
 * then gathers the photos from area 1 followed by area 7 and uploads each one as a document tied
 * to the hs_issue record.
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

public class InspectionSubmitter extends IssueSubmitter {

    public InspectionSubmitter(String extTransId, String iid, String pin, String jobNumber, String error) {
        super(extTransId, iid, pin, jobNumber, error);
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
        issue.mReference = reference2;

        String uuid = issue.mUuid;

        visitDatabase.ensureInitialized();
        List<Photo> photos = visitDatabase.loadPhotos(kco, uuid, 1);

        uuid = issue.mUuid;
        visitDatabase.ensureInitialized();
        List<Photo> offerPhotos = visitDatabase.loadPhotos(kco, uuid, 7);

        // Area 7 photos are appended after the area 1 ones, so they upload in that order.
        photos.addAll(offerPhotos);

        for (Photo photo : photos) {
            // Each document takes the photo's file path, name, extension and creation time, and is
            // named from the issue and the photo description.
            CoinsDocument doc = new CoinsDocument(photo.localPath, photo.name, photo.extension, "", new Date(photo.creationDate));
            String name = InspectionUtils.buildIssueDocName(photo.description, issue);

            MobileFormsUtils.uploadCoinsDocumentWithComment(communicationHelper, doc, kco, InspectionUtils.buildReferenceParams(kco, "hs_issue", reference2, null, null, null), "hs_issue", name, "", true, "SubmitInspection");
        }
    }
}
