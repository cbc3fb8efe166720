/*
 * Exposes app files for sharing through the androidx FileProvider, unchanged.
 */
package com.brarato.musca.chess.puzzle.providers;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
