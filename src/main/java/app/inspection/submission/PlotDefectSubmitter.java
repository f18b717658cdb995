/*
 * Uploads the photos stored in area 5 of one issue to the hs_issue record given by reference2,
 * then deletes the local issue. The constructor's visitCycle argument becomes reference, which is
 * used as the issue uuid, and requestId becomes reference2.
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

public class PlotDefectSubmitter extends IssueSubmitter {
    public PlotDefectSubmitter(String visitCycle, String requestId, String pin) {
        super(null, visitCycle, requestId, null, pin);
    }

    @Override
    public void submit(int kco, VisitDatabase visitDatabase, CommunicationHelper communicationHelper) {
        Issue issue = visitDatabase.getIssueByUuid(reference);
        // The reference is set on the loaded Issue before the upload loop, so the document names
        // built from the issue use it.
        issue.mReference = reference2;

        String issueId = issue.mUuid;

        visitDatabase.ensureInitialized();
        List<Photo> photos = visitDatabase.loadPhotos(kco, issueId, 5);

        for (Photo photo : photos) {
            CoinsDocument doc = new CoinsDocument(photo.localPath, photo.name, photo.extension, "", new Date(photo.creationDate));

            String name = InspectionUtils.buildIssueDocName(photo.description, issue);

            MobileFormsUtils.uploadCoinsDocumentWithComment(communicationHelper, doc, kco, InspectionUtils.buildReferenceParams(kco, "hs_issue", reference2, null, null, null), "hs_issue", name, "", true, "SubmitPlotDefects");
        }

        // delete the issue
        visitDatabase.deleteIssueByUuid(reference);
    }
}
