package app.form.model;

import android.content.Context;

import java.io.File;

import java.util.Objects;

/**
 * This file contains functions that define PDF files naming/location conventions.
 */
public final class PdfFilesKt {

    /**
     * @param context context
     * @param docId document id
     * @return the complete file (considering its directory and name, but making no I/O operations
     * and not caring about file existance)
     */
    public static final File getPdfFile(Context context, long docId, String prefix) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(prefix, "prefix");
        // For example, prefix "inv_" and docId 42 give "inv_42.pdf" inside the pdf_documents
        // directory.
        return new File(getPdfDirectory(context), prefix + docId + ".pdf");
    }

    /**
     * @param context context to obtain the base directory
     * @return the directory without caring if it exists.
     */
    public static final File getPdfDirectory(Context context) {
        Objects.requireNonNull(context, "context");
        // getExternalFilesDir can return null when external storage is unavailable. The File then
        // has no parent and resolves to a relative "pdf_documents" path.
        return new File(context.getExternalFilesDir(null), "pdf_documents");
    }
}
