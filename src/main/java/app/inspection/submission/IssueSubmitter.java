/*
 * Base for submitters that attach a local issue's photos to a server record in submit; only the
 * second and third constructor arguments are kept, as reference and reference2.
 */
package app.inspection.submission;

import app.sync.CommunicationHelper;
import app.sync.VisitDatabase;

public abstract class IssueSubmitter {
    public final String reference;
    public final String reference2;

    public IssueSubmitter(String transactionId, String reference, String reference2, String jobNumber, String pin) {
        this.reference = reference;
        this.reference2 = reference2;
    }

    public abstract void submit(int kco, VisitDatabase visitDatabase, CommunicationHelper communicationHelper);
}
