package app.photo.remote;

import com.belroren.comms.M1xRemoteDocument;

/**
 * Image model of a document held on the server. Two models of the same document are equal, so
 * the image cache finds a document already loaded.
 */
public class RemoteImageModel {
    public final M1xRemoteDocument document;

    public RemoteImageModel(M1xRemoteDocument document) {
        this.document = document;
    }

    /** Cache key of the document. */
    public String getId() {
        return String.valueOf(document.getUri());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoteImageModel)) return false;
        return getId().equals(((RemoteImageModel) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
