package com.belroren.mcommons.mforms.content;

import androidx.core.content.FileProvider;

/**
 * <p>
 * Wraps a FileProvider.
 * </p>
 *
 */
public class DocumentsProvider extends FileProvider {
}
